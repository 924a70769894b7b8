/*
 * Parses price records, file number 5, into PriceRow objects and shows them in a grid. Each
 * 39-byte record is split by the base class into deleted(1), date(10), time(8), janCode(13) and
 * price(7), which sum exactly to the record length. For each slice the base class calls the
 * matching setX(String) on PriceRow. So every FieldDef name here needs such a public setter, and
 * price is served by setPrice.
 */
package com.cm55.gs.swt.pot;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

@SuppressWarnings("serial")
public class PriceFile extends RecordFile<PriceFile.PriceRow, Object> {
  
  private static final Log log = LogFactory.getLog(PriceFile.class);
  
  protected PriceFile(Session session) {
    super(session, 5, 39, PriceRow.class, new FieldDef[] { 
      new FieldDef("deleted", 1), 
      new FieldDef("date", 10), 
      new FieldDef("time", 8), 
      new FieldDef("janCode", 13), 
      new FieldDef("price", 7) 
    });
    if (log.isTraceEnabled()) log.trace("constructing");
  }

  @Override
  public ArrayList<Column> createColumns() {
    return new ArrayList<>(
      Arrays.asList(
        processedColumn,
        dateTimeColumn,
        janColumn,
        goodsNameColumn,
        priceColumn)
    );
  }

  protected NumberColumn priceColumn = new NumberColumn(
    "価格ほか", "123456789"
  ) {

    @Override
    public Number getNumber(int row) {
      PriceRow data = rows.get(row);
      return data.getPrice();
    }
  };  
  
  @Override
  public PriceRow createRow() {
    return new PriceRow(this);
  }

  @Override
  public String getHeader() {
    return null;
  }

  @Override
  public Object getFooter() {
    return null;
  }

  @BeanMarker
  static public class PriceRow extends PotRecord {
    
    protected int price;

    protected PriceRow(RecordFile data) {
      super(data);
    }

    /**
     * Trims the 7-character slice before parsing, so " 1200" gives 1200. Any parse failure is
     * swallowed and leaves price unchanged, which is 0 for a freshly created row.
     */
    public void setPrice(String value) {
      try {
        price = Integer.parseInt(value.trim());
      } catch(Exception ex) {}
    }
    
    public int getPrice() {
      return price;
    }
    
  }
  
}
