/*
 * Fixes the footer type of RecordFile to String[][] for lists whose footer is a table of strings.
 * getRows returns whatever rows2 holds, and it is not assigned in this class.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.orm.Session;

public abstract class AbstractPotList<T extends PotRecord> extends RecordFile< T, String[][] > {

  protected String[][] rows2;

  protected AbstractPotList(Session session, int fileno, int reclen,
    Class<T> rowClass, RecordFile.FieldDef[] fieldDefs)
  {
    super(session, fileno, reclen, rowClass, fieldDefs);
  }

  public String[][] getRows() {
    return rows2;
  }
}
