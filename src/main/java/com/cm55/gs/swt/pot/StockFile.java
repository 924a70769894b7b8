/*
 * Parses stock records, file number 3, into StockRow objects. Each 37-byte record splits into
 * deleted(1), date(10), time(8), janCode(13), quantity(4) and depot(1), exactly 37 bytes.
 */
package com.cm55.gs.swt.pot;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

@SuppressWarnings("serial")
public class StockFile extends RecordFile.DepotRecordFile<StockFile.StockRow, Object> {

  private static final Log log = LogFactory.getLog(StockFile.class);

  protected StockFile(Session session) {
    // Through DepotRecordFile the grid shows the four shared columns, then quantity, then depot.
    // The base constructor looks up setQuantity and setDepot on StockRow by reflection.
    super(session, 3, 37, StockRow.class, new FieldDef[] { new FieldDef("deleted", 1), new FieldDef("date", 10),
      new FieldDef("time", 8), new FieldDef("janCode", 13), new FieldDef("quantity", 4), new FieldDef("depot", 1) });
    if (log.isTraceEnabled())
      log.trace("constructing");
  }

  @Override
  public StockRow createRow() {
    return new StockRow(this);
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
  static public class StockRow extends PotRecord.QuantityDepotRecord {

    protected StockRow(RecordFile data) {
      super(data);
    }

  }

}
