/*
 * The program's table definitions for the DB table screen: one DbTable per mapped record class, in
 * table-number order, with the table's comment from its Table2 annotation, its fields with their
 * descriptions, and stats that count the table's rows through the session on first request.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.TableMapping.FieldMapping;

import java.util.ArrayList;
import java.util.List;

/**
 * DBテーブル定義
 */
public class DbSchema {

  private final DbTable[] tables;

  public DbSchema(Session session) {
    List<DbTable> list = new ArrayList<>();
    for (TableMapping mapping: TableMapping.getAllMappings()) {
      list.add(new DbTable(session, mapping));
    }
    tables = list.toArray(new DbTable[0]);
  }

  public int getTableCount() {
    return tables.length;
  }

  public DbTable getTable(int index) {
    return tables[index];
  }

  /** テーブル */
  public static class DbTable {
    public final String tableName;
    public final String description;
    public final DbField[] fields;
    public final TableStats stats;

    DbTable(Session session, TableMapping mapping) {
      tableName = mapping.getTableName();
      Table2 ann = mapping.getRecordClass().getAnnotation(Table2.class);
      description = ann == null ? "" : ann.comment();
      FieldMapping[] maps = mapping.getFields();
      fields = new DbField[maps.length];
      for (int i = 0; i < maps.length; i++) fields[i] = new DbField(maps[i]);
      stats = new TableStats(session, tableName);
    }
  }

  /** フィールド */
  public static class DbField {
    public final String fieldName;
    public final String fieldDescription;

    DbField(FieldMapping mapping) {
      fieldName = mapping.getColumnName();
      fieldDescription = mapping.getDescription() == null ? "" : mapping.getDescription();
    }
  }

  /** テーブルの統計。レコード数は最初の問い合わせ時に数える */
  public static class TableStats {
    private final Session session;
    private final String tableName;
    private Integer rowCount;

    TableStats(Session session, String tableName) {
      this.session = session;
      this.tableName = tableName;
    }

    public int getRowCount() {
      if (rowCount == null) rowCount = session.queryInt("select count(*) from " + tableName);
      return rowCount;
    }
  }
}
