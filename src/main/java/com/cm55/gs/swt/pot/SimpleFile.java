/*
 * Parses file number 6 into SimpleRow objects. Its 32-byte records carry only deleted(1),
 * date(10), time(8) and janCode(13), which together fill each record exactly. The grid shows just
 * the processed flag, date and time, JAN code and recognized goods name, and there is no header or
 * footer.
 */
package com.cm55.gs.swt.pot;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.cm55.grid.GridControl.Column;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;

@SuppressWarnings("serial")
public class SimpleFile extends RecordFile<SimpleFile.SimpleRow, Object> {

  private static final Log log = LogFactory.getLog(SimpleFile.class);
  
  protected SimpleFile(Session session) {
    super(session, 6, 32, SimpleRow.class, new FieldDef[] { 
      new FieldDef("deleted", 1), 
      new FieldDef("date", 10), 
      new FieldDef("time", 8), 
      new FieldDef("janCode", 13)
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
        goodsNameColumn
      )
    );
  }
  
  @Override
  public SimpleRow createRow() {
    return new SimpleRow(this);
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
  static public class SimpleRow extends PotRecord {
    
    /**
     * Adds no members, so the setters RecordFile resolves by reflection must be public methods
     * inherited from PotRecord.
     */
    protected SimpleRow(RecordFile data) {
      super(data);
    }

  }
  
}
