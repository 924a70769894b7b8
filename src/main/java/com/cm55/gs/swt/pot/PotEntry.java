/*
 * A record row that adds a parsed location and quantity to PotRecord, and is valid only when both
 * are usable on top of the base checks.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.BeanMarker;

@BeanMarker
public class PotEntry extends PotRecord {
	
	public DepotLocation location;
	
	public GsQuantity quantity;
	
	protected PotEntry(RecordFile<?, ?> grid) {
		super(grid);
	}
	
	public void setLocation(String s) {
		location = parseLocation(s);
	}
	
	public void setQuantity(String s) {
		try {
			// Text such as " 12 " becomes a quantity of 12.0. Text that cannot be parsed leaves
			// quantity unchanged, and a quantity never set stays null.
			quantity = new GsQuantity(Double.parseDouble(s.trim()));
		} catch (Exception e) {
		}		
	}
	
	@Override
	public boolean isValid() {
		if (!super.isValid()) return false;
		if (quantity == null) return false;
		// The location must have been set, because a null location throws NullPointerException
		// here.
		if (!location.isValid()) return false;		
		return true;
	}
	
	@Override
	public String toString() {
		return date + "," + time + "," + janCode + "," + quantity + "," + location;
	}
}
