/*
 * Shows the user column values of a chosen set of records as a grid, with one Row per record id
 * and one column per definition for the record class, ordered by ucd_number. Stored values are
 * read once per column, for all ids together, and cached. Edits are held in each Row until
 * countFailedRows writes them row by row, each row inside its own transaction.
 */
package com.cm55.gs.bl.u;

import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefinitionTable {
  private static final Logger log = LoggerFactory.getLogger(DefinitionTable.class);

  private Session session;
  
  private Class<? extends Record> recordClass;
  
  private Long[] ids;

  private Set<Long> idSet;

  private UserColDefTable[] records;

  private Map<Long, String> values[];

  private Row[] rows;

  public DefinitionTable(Session session, Class<? extends Record> recordClass, Long[] ids) {
    this.session = session;
    this.recordClass = recordClass;
    this.ids = ids;
    // The set lets a whole column's values be fetched for all shown ids in one call.
    this.idSet = new HashSet<>(Arrays.asList(ids));

    UserColDefTable.UserColumnDefStore store
        = (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);

    records = store.findAllForTable(recordClass);
    Arrays.sort(records, new Comparator<UserColDefTable>() {

      @Override
      public int compare(UserColDefTable first, UserColDefTable second) {

        return first.ucd_number - second.ucd_number;
      }
    });

    rows = new Converter<Long, Row>(Row.class) {

      @Override
      public Row convert(Long id) {
        return new Row(id);
      }

    }.toTypedArray(ids);
  }
  
  public Class<? extends Record> getRecordClass() {
    return recordClass;
  }

  public UserColDefTable[] getRecords() {
    return records;
  }

  public int size() {
    return rows.length;
  }

  public Row getRow(int row) {
    return rows[row];
  }

  @SuppressWarnings({"unchecked"})
  private Map<Long, String> getValueMap(int index) {

    if (values == null) {
      // The cache is made on first use, with one slot per definition index.
      values = new Map[records.length];
    }

    if (values[index] != null) return values[index];

    return values[index] = records[index].getValuesForTargets(idSet);
  }

  /**
   * Puts the same pending value into every row's column defIndex; nothing is written until
   * countFailedRows.
   */
  public void setValue(int defIndex, Object value) {

    for (int row = 0; row < size(); row++) {
      getRow(row).setValue(defIndex, value);
    }

  }

  /**
   * This is the write step: every row commits its pending edits, and each row whose write throws
   * DbException is counted. Rows with no edits count as success.
   */
  public int countFailedRows() {
    int fails = 0;

    for (Row slot : rows) {
      if (!slot.commit()) ++fails;
    }
    return fails;
  }

  public class Row {
    public final Long id;

    /**
     * Pending edits by definition index, made on the first setValue; a null entry means no edit.
     */
    private Object[] values;

    private Row(Long id) {
      this.id = id;
    }

    public Object getValue(int defIdx) {
      // A pending edit wins over the stored value; otherwise the column's cached map is read.
      if (values != null && values[defIdx] != null) return values[defIdx];
      return getValueMap(defIdx).get(id);
    }

    public void setValue(int defIdx, Object value) {
      if (values == null) values = new Object[records.length];
      values[defIdx] = value;
    }

    public boolean hasValue(int defIdx) {

      if (values == null) return false;
      if (values[defIdx] != null) return true;

      return false;
    }

    private boolean commit() {
      if (values == null) return true;

      // Each row's writes are committed together as one unit, so a failure in one row leaves the
      // other rows unaffected.
      Transaction savept = session.setSavePoint();

      try {
        for (int i = 0; i < values.length; i++) {
          if (values[i] == null) continue;
          records[i].setValueForTarget(id, values[i]);
        }
        savept.commit();
        return true;
      } catch (DbException e) {
        return false;
      } 
      finally {
        // The finally always runs rollback, also after a commit; when a DbException is thrown the
        // commit is never reached.
        savept.rollback();
      }
    }
  }
}
