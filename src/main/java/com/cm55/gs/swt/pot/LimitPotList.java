/*
 * Base for lists read from POT file number 7, whose 41-character records hold a code, an
 * 8-character limit and a 1-character depot number (1+10+8+13+8+1 = 41). Rows are LimitPotRecord,
 * which reads the limit as trimmed text and the depot through setDepot. Subclasses supply the
 * footer, which is typed String[].
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class LimitPotList extends RecordFile.DepotLimitRecordFile<LimitPotList.LimitPotRecord, String[]> {

  private static final Log log = LogFactory.getLog(LimitPotList.class);

  @BeanMarker
  public static class LimitPotRecord extends PotRecord.LimitDepotRecord {
    protected LimitPotRecord(RecordFile data) { super(data); }
  }

  protected LimitPotList(Session session) {
    super(session, 7, 41, LimitPotRecord.class, new RecordFile.FieldDef[]{
      new RecordFile.FieldDef("deleted", 1)
      , new RecordFile.FieldDef("date", 10)
      , new RecordFile.FieldDef("time", 8)
      , new RecordFile.FieldDef("janCode", 13)
      , new RecordFile.FieldDef("limit", 8)
      , new RecordFile.FieldDef("depot", 1)
    });
    if (log.isTraceEnabled()) log.trace("constructing");
  }

  @Override
  public LimitPotRecord createRow() {
    return new LimitPotRecord(this);
  }

}
