/*
 * Base for lists read from POT file number 4, whose 37-character records hold a code, a
 * 4-character quantity and a 1-character depot number (1+10+8+13+4+1 = 37). Rows are
 * DepotPotRecord, so a bad quantity stays null and a bad depot column becomes -1. The footer type
 * is left open as Object for subclasses.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class DepotPotList extends RecordFile.DepotRecordFile<DepotPotList.DepotPotRecord, Object> {

  private static final Log log = LogFactory.getLog(DepotPotList.class);

  @BeanMarker
  public static class DepotPotRecord extends PotRecord.QuantityDepotRecord {
    protected DepotPotRecord(RecordFile data) { super(data); }
  }

  protected DepotPotList(Session session) {
    super(session, 4, 37, DepotPotRecord.class, new RecordFile.FieldDef[]{
      new RecordFile.FieldDef("deleted", 1)
      , new RecordFile.FieldDef("date", 10)
      , new RecordFile.FieldDef("time", 8)
      , new RecordFile.FieldDef("janCode", 13)
      , new RecordFile.FieldDef("quantity", 4)
      , new RecordFile.FieldDef("depot", 1)
    });
    if (log.isTraceEnabled()) log.trace("constructing");
  }

  @Override
  public DepotPotRecord createRow() {
    return new DepotPotRecord(this);
  }

}
