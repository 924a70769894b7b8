/*
 * Scans every mapped record class for non-nullable columns that actually hold nulls, and can
 * rewrite the affected records. check() asks findNullTarget for each mapping and keeps only tables
 * with at least one null, so targets holds the per-column null counts. purgeNullRecords() iterates
 * those targets, so check() must run first. For each table, purgeTarget selects the f_id of every
 * row matching the same "any non-nullable column is null" condition, loads each record through the
 * table's store, writes it back, and commits once per table.
 */
package com.cm55.gs.orm.cleanup;

import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class NullFieldCleaner {

  private static final Logger log = LoggerFactory.getLogger(NullFieldCleaner.class);

  protected Session session;

  /**
   * Null until check() runs; each check() replaces it with a new list rather than appending to the
   * old one.
   */
  public ArrayList<CleanupTarget> targets;

  public NullFieldCleaner(Session session) {
    this.session = session;
  }

  public void check() {
    targets = new ArrayList<NullFieldCleaner.CleanupTarget>();
    for (Class<? extends Record2> clazz : TableMapping.getMappingClasses()) {
      // Null entries in the mapping class list are skipped rather than looked up.
      if (clazz == null) continue;
      TableMapping mapping = TableMapping.getMapping(clazz);
      CleanupTarget target = findNullTarget(mapping);
      // A null result means the table has no non-nullable columns, or none of them held a null.
      if (target == null) continue;
      targets.add(target);
    }
  }

  /**
   * Holds one table's findings in two parallel lists: index i of nullColumns names a column and
   * index i of nullCounts is how many of its rows were null.
   */
  public static class CleanupTarget {

    public TableMapping table;
    public ArrayList<String> nullColumns;
    public ArrayList<Integer> nullCounts;

    /**
     * Private, so only the enclosing cleaner creates targets and fills the lists.
     */
    private CleanupTarget(TableMapping table) {
      this.table = table;
      nullColumns = new ArrayList<String>();
      nullCounts = new ArrayList<Integer>();
      assert nullColumns.size() == nullCounts.size();
    }

    public String toString() {
      StringBuilder buf = new StringBuilder();

      buf.append("TABLE " + table.getTableName() + "\n");

      // Prints one indented line per column, for example "  f_code ... 3" under the "TABLE name"
      // header.
      for (int i = 0; i < nullColumns.size(); i++) {
        buf.append("  " + nullColumns.get(i) + " ... " + nullCounts.get(i) + "\n");
      }
      return buf.toString();
    }
  }

  /**
   * Builds a single query over the non-nullable columns. For columns a and b on table T it runs
   * "select a,b from T where a is null or b is null", then counts nulls per column across the
   * returned rows.
   */
  protected CleanupTarget findNullTarget(TableMapping mapping) {

    // non-nullableフィールドが対象
    boolean first = true;
    StringBuilder fieldStr = new StringBuilder();
    StringBuilder whereStr = new StringBuilder();

    ArrayList<String> fieldNameList = new ArrayList<String>();

    for (TableMapping.FieldMapping fieldDef : mapping.getFields()) {
      if (fieldDef.isNullable()) continue;
      if (!first) {
        fieldStr.append(",");
        whereStr.append(" or ");
      }
      first = false;
      fieldStr.append(fieldDef.getColumnName());
      whereStr.append(fieldDef.getColumnName() + " is null");

      // 対象フィールド名を覚えておく
      fieldNameList.add(fieldDef.getColumnName());
    }
    // No non-nullable column was seen, so no query is issued.
    if (first) return null;

    // 対象テーブルに対し、nullチェックをする。
    QueryResult qr = session.queryResult("select " + fieldStr + " from " + mapping.getTableName() + " where " + whereStr.toString());

    {
      // Result column i lines up with fieldNameList entry i, because both were appended in the
      // same loop order.
      int fieldCount = fieldNameList.size();

      // 項目の名前
      String[] fields = fieldNameList.toArray(new String[0]);

      // nullの個数
      int nullCounts[] = new int[fieldCount];

      boolean foundNull = false;
      try {
        for (;;) {
          if (!qr.next()) break;

          for (int i = 0; i < fieldCount; i++) {
            if (qr.getObject(i) == null) {
              nullCounts[i]++;
              foundNull = true;
            }
          }
        }

        // Returning here still closes the query result through the finally block.
        if (!foundNull) return null;

        CleanupTarget target = new CleanupTarget(mapping);
        for (int i = 0; i < fieldCount; i++) {
          // Columns with a zero count are left out, so the target lists only hold columns that
          // really had nulls.
          if (nullCounts[i] == 0) continue;
          target.nullColumns.add(fields[i]);
          target.nullCounts.add(nullCounts[i]);
        }
        return target;

      } finally {
        qr.close();
      }
    }
  }

  /**
   * Produces the same OR-joined "is null" condition as findNullTarget. It would be empty for a
   * table without non-nullable columns, but such tables never become targets.
   */
  protected String buildWhereClause(TableMapping mapping) {
    boolean first = true;
    StringBuilder whereStr = new StringBuilder();
    for (TableMapping.FieldMapping fieldDef : mapping.getFields()) {
      if (fieldDef.isNullable()) continue;
      if (!first) {
        whereStr.append(" or ");
      }
      first = false;
      whereStr.append(fieldDef.getColumnName() + " is null");
    }
    return whereStr.toString();
  }

  public void purgeNullRecords() {
    for (CleanupTarget target : targets) {
      purgeTarget(target);
    }
  }

  // 該当レコードを読み込んで書き直し、最後にコミットする
  protected void purgeTarget(CleanupTarget target) {
    String where = buildWhereClause(target.table);

    // The f_id values are cast to Long and collected in a set, so a row is handled only once.
    QueryResult qr = session.queryResult("select f_id from " + target.table.getTableName() + " where " + where);
    Set<Long> idSet = new HashSet<Long>();
    try {
      for (;;) {
        if (!qr.next()) break;
        idSet.add((Long) qr.getObject(0));
      }
    } finally {
      qr.close();
    }

    Store store = (Store) session.getStore(target.table.getRecordClass());
    int counter = 0;
    for (Long id : idSet) {
      counter++;
      // Progress goes to standard output as "table counter/total", for example "T 3/10".
      System.out.println(target.table.getTableName() + " " + counter + "/" + idSet.size());
      Record rec = store.getRecord(id);
      rec.write(null);
    }
    // One commit covers all the rewrites of this table.
    session.commit(null);
  }

  /**
   * Concatenates each target's report; targets must already be filled by check().
   */
  public String toString() {
    StringBuilder buf = new StringBuilder();
    for (CleanupTarget target : targets) {
      buf.append(target.toString());
    }
    return buf.toString();
  }

}
