/*
 * Tests whether a record may be changed by calling update(null) on it and treating a
 * DatabaseException as not updatable.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.orm.DatabaseException;
import com.cm55.gs.orm.Record;

public class RecordUpdateChecker {
  public static boolean isUpdatable(Record rec) {
    try {
      rec.update(null);
    } catch (DatabaseException ex) {
      return false;
    }
    return true;
  }
}
