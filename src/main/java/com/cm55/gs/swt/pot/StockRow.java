/*
 * Record row holding a parsed depot location and a quantity. Such a row is valid only if the base
 * record checks pass, the quantity parsed and the location itself is valid.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.BeanMarker;

@BeanMarker
public class StockRow extends PotRecord
{
  protected StockRow(RecordFile data)
  {
    super(data);
  }

  public DepotLocation location;

  public void setLocation(String value)
  {
    location = parseLocation(value);
  }

  public GsQuantity quantity;

  public void setQuantity(String value)
  {
    try {
      // A null or non-numeric value, such as "abc", is ignored, and quantity keeps its previous
      // value.
      quantity = new GsQuantity(Double.parseDouble((value.trim())));
    } catch (Exception e) {
    }
  }
  
  @Override
  public boolean isValid() {
    if (!super.isValid()) return false;
    if (quantity == null) return false;
    if (!location.isValid()) return false;
    return true;
  }
  
  @Override
  public String toString() {
    return date + "," + time + "," + janCode + "," + quantity + "," + location;
  }  
}
