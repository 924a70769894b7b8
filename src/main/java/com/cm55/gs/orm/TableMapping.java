/*
 * Builds and caches, for each record class, a table definition taken from its Table2 annotation
 * and the Column annotations on its fields, then turns it into SQL that runs through a Session.
 * setMappingClasses must be called first. It fixes the set of allowed classes, numbers each table
 * by its array position, and links tables both ways through their foreign-key dependencies.
 * getMapping refuses any class outside that set. Mappings live in static maps shared by all
 * callers, and each is built once on first request. Instance methods produce create and drop
 * statements for tables and indexes, and changeFieldNames moves existing columns to the mapped
 * names.
 */
package com.cm55.gs.orm;

import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * テーブルに関連する定義を保持するクラス。 単一テーブルとそれに関連する項目、依存テーブル、参照先テーブルなどを保持する。
 *<br>
 */
public class TableMapping {

  private static final Logger log = LoggerFactory.getLogger(TableMapping.class);

  public String getAbbr() {
    return abbr;
  }

  public boolean isCacheable() {
    return cacheable;
  }

  public CacheMode getPolicy() {
    return policy;
  }


  /** テーブル番号。マッピングクラス配列中の位置 */
  protected int tableNumber;

  /**
   * テーブルに対応するクラス。インスタンスのクラスに対応。
   */
  protected Class<? extends Record2> recordClass;

  /**
   * テーブル名。
   */
  protected String tableName;

  /** テーブルエイリアス */
  protected String tableAlias;

  /** 略称、キャッシュ可能かどうか、キャッシュポリシー */
  private String abbr;
  private boolean cacheable;
  private CacheMode policy;

  /** レコードストアのクラス */
  protected Class<? extends RecordStore> recordStoreClass;

  /**
   * テーブルを構成するフィールド。
   */
  protected FieldMapping[] fields;

  public FieldMapping[] getFields() {
    return fields;
  }

  /**
   * 当該レコードクラスが外部キーで依存するレコードクラス群。
   */
  protected Set<Class<? extends Record>> dependencies = new HashSet<>();

  /**
   * このテーブルが参照しているテーブル群。
   */
  protected Set<TableMapping> references = new HashSet<>();

  /**
   * このテーブルを参照しているテーブル群。
   */
  protected Set<TableMapping> referredFrom = new HashSet<>();

  /**
   * インデクス定義
   */
  protected List<IndexDef> indexes = new ArrayList<>();

  /**
   * 項目マップ
   */
  protected Map<String, FieldMapping> fieldMap;


  // 読み込み
  //////////////////////////////////////////////////////////////////////

  public int getTableNumber() {return tableNumber;}

  public String getTableName() {return tableName;}
  public String getTableAlias() {return tableAlias;}
  public Class<? extends Record2> getRecordClass() {return recordClass;}
  public Class<? extends RecordStore> getRecordStoreClass() {return recordStoreClass;}

  /**
   * Built lazily on first use, keyed by column name, so fields must already be set by mapFields in
   * the constructor. If two fields share a column name, the later one wins. The map is never
   * rebuilt, so later changes to fields would not show here.
   */
  private Map<String, FieldMapping> getFieldMap() {
    if (fieldMap != null)
      return fieldMap;
    fieldMap = new HashMap<>();
    for (FieldMapping dbField : fields)
      fieldMap.put(dbField.columnName, dbField);
    return fieldMap;
  }

  public FieldMapping getField(String name) {
    return getFieldMap().get(name);
  }

  /**
   * This is the key-set view of the cached map, so removing from it would delete field entries.
   * changeFieldNames therefore copies it before consuming names.
   */
  public Set<String> getFieldNames() {
    return getFieldMap().keySet();
  }

  /**
   * Returns a copy, so callers cannot change the link set that setMappingClasses builds.
   */
  public Set<TableMapping> getReferredFrom() {
    return new HashSet<>(referredFrom);
  }



  // 初期化
  //////////////////////////////////////////////////////////////////////

  /**
   * クラスからマッピングを作成
   */
  private TableMapping(Class<? extends Record2> clazz) {
    // The assert only runs when assertions are enabled. Without them, a class lacking the
    // annotation fails at the first ann call with a NullPointerException.
    Table2 ann = clazz.getAnnotation(Table2.class);
    assert ann != null;
    this.recordClass = clazz;
    // Takes the first non-empty of name, tableName, table and code. If all four are empty, the
    // table name is the empty string.
    this.tableName = first(ann.name(), ann.tableName(), ann.table(), ann.code());
    this.tableAlias = ann.alias();
    // Falls back through six attributes in this order, ending with alias. It therefore equals the
    // alias when the first five are empty.
    this.abbr = first(ann.abbr(), ann.prefix(), ann.sequence(), ann.memPrefix(), ann.recVar(), ann.alias());
    this.cacheable = ann.cacheable();
    this.policy = ann.policy();
    // While policy is still NONE, each of cacheMode, strategy and cache is tried in turn, so the
    // first non-NONE value wins. Example: policy NONE, cacheMode NONE, strategy X gives X, and
    // cache is then ignored.
    for (CacheMode m : new CacheMode[] { ann.cacheMode(), ann.strategy(), ann.cache() })
      if (policy == CacheMode.NONE) policy = m;

    // Object.class marks "not found yet". The first of the six class attributes that is a
    // RecordStore subtype is chosen, and values that are not RecordStore subtypes are skipped.
    Class<?> store = Object.class;
    for (Class<?> c : new Class<?>[] { ann.recordStore(), ann.entityType(), ann.store(), ann.storeClass(), ann.mapper(), ann.finder() })
      if (store == Object.class && RecordStore.class.isAssignableFrom(c)) store = c;
    // With no explicit store, Record subclasses get Store and other Record2 classes get the plain
    // RecordStore.
    if (store == Object.class) {
      if (Record.class.isAssignableFrom(clazz))
        recordStoreClass = Store.class;
      else
        recordStoreClass = RecordStore.class;
    } else {
      recordStoreClass = store.asSubclass(RecordStore.class);
    }

    // インデクス定義
    addIndexDefs(true, ann.uniqueIndices());
    // Strings from uniqueIndices and primaryKey become unique indexes, and all the others become
    // plain ones. Each string is parsed by IndexDef, and indexes keeps the order in which they are
    // added here.
    addIndexDefs(true, ann.primaryKey());
    addIndexDefs(false, ann.uniqueKeys());
    addIndexDefs(false, ann.indices());
    addIndexDefs(false, ann.indexes());
    addIndexDefs(false, ann.index());
    addIndexDefs(false, ann.index0());
    addIndexDefs(false, ann.index1());
    addIndexDefs(false, ann.keys());
    addIndexDefs(false, ann.columns());

    // 項目マップ
    mapFields(clazz, this);

    // 構造
    if (log.isTraceEnabled())
      log.trace("class:" + clazz.getName() + ", mapping:" + this);
  }

  /** 最初の空でない文字列、なければ空文字列 */
  private static String first(String... values) {
    // Every value must be non-null, because length() is called on each one. Annotation attribute
    // values are never null in Java.
    for (String v : values)
      if (v.length() > 0) return v;
    return "";
  }

  /**
   * 設定文字列からインデクス定義を加える
   */
  private void addIndexDefs(boolean unique, String[] defs) {

    // A null or empty array adds nothing.
    if (defs == null || defs.length == 0)
      return;
    for (String def : defs)
      indexes.add(new IndexDef(unique, def));

  }

  /**
   * テーブルを作成する。既に存在する場合は何もしない。
   */
  public void createTable(Session session) {
    // Looks the table up under its lower-cased name and returns without running anything when it
    // already exists.
    TableInfo tableInfo = session.getDbInfo().getTableInfo(tableName.toLowerCase());
    if (tableInfo != null) {
      return;
    }

    for (String cmd : getCreateTableCommands(session)) {
      System.out.println("executing ... " + cmd);
      // A semicolon is appended to each statement. The first failure is printed and rethrown,
      // which stops the loop before the commit below runs.
      try {
        session.execute(cmd + ";");
      } catch (Exception e) {
        e.printStackTrace();
        System.out.println(" ...  not completed " + e.toString());
        throw new RuntimeException("create table failed: " + tableName, e);
      }
    }
    session.commit(null);
  }

  public String[] getCreateTableCommands(Session session) {
    // The list always holds exactly one statement, the one from buildCreateTableSql.
    SqlAdapter adapter = session.getDatabase().getAdapter();
    ArrayList<String> commands = new ArrayList<>();

    commands.add(buildCreateTableSql(adapter));

    return commands.toArray(new String[0]);
  }

  /**
   * テーブルを削除する。
   */
  public void dropTable(Session session) {
    // Runs without a semicolon and without checking existence, and commits straight away.
    session.execute("drop table " + tableName);
    session.commit(null);
  }

  /**
   * テーブル作成のためのSQLコマンドを作成する。
   */
  public String buildCreateTableSql(SqlAdapter adapter) {
    // Each column goes on its own line, with two spaces before the first and " ," before the rest.
    // Example: fields id and name give "create table T(\n  id ...\n ,name ...\n)".
    StringBuilder buffer = new StringBuilder();
    buffer.append("create table " + tableName + "(\n");
    for (int i = 0; i < fields.length; i++) {
      if (i > 0)
        buffer.append(" ,");
      else
        buffer.append("  ");
      FieldMapping fieldDef = fields[i];
      buffer.append(fieldDef.toColumnDefinition(tableName, adapter));
      buffer.append("\n");
    }
    buffer.append(")");
    return buffer.toString();
  }

  /**
   * インデクスを作成するためのコマンドを作成する。キーはインデクス名。
   */
  public Map<String, String> buildIndexCommands() {
    // Keyed by index name, so a second command with the same name replaces the first. Being a
    // HashMap, it has no fixed order.
    Map<String, String> commandMap = new HashMap<>();

    // まずレコード参照に係るインデックスを作成
    for (FieldMapping dbField : fields) {
      if (dbField.dependsOn.size() == 0) {
        continue;
      }
      String fieldName = dbField.getColumnName();
      // Every column with a foreign-key dependency gets a plain index named from the table number
      // and the column. Example: table number 3, column owner gives "f3$owner".
      String indexName = "f" + tableNumber + "$" + fieldName;
      commandMap.put(indexName, "create index " + indexName + " on " + tableName + "(" + fieldName + ")");
    }

    // アノテーションで定義されたインデクス
    for (IndexDef index : indexes) {
      // Annotated indexes are named after the table and the number parsed by IndexDef. Example:
      // table item, "1:code" gives "item$1". Two definitions with the same number leave only the
      // last one in the map.
      String indexName = tableName + "$" + index.number;
      StringBuilder buffer = new StringBuilder();
      if (index.unique)
        buffer.append("create unique index " + indexName);
      else
        buffer.append("create index " + indexName);
      buffer.append(" on " + tableName + "(");
      // Column names go in their parsed order, separated by commas. Example: fields code and name
      // give "(code,name)".
      for (int i = 0; i < index.fieldNames.length; i++) {
        if (i > 0)
          buffer.append(",");
        buffer.append(index.fieldNames[i]);
      }
      buffer.append(")");
      commandMap.put(indexName, buffer.toString());
    }

    return commandMap;
  }

  /**
   * テーブルのインデクスを作成する。
   */
  public void createIndices(Session session) {
    if (log.isTraceEnabled())
      log.trace("createIndices " + recordClass.getSimpleName() + "(" + tableName + ")");
    // A failing statement is only logged, the rest still run, and the commit runs at the end
    // regardless.
    for (String cmd : getIndexCommands(session)) {
      log.info("executing ... " + cmd);
      try {
        session.execute(cmd + ";");
      } catch (Exception e) {
        log.error(" ...  not completed ", e);
      }
    }
    session.commit(null);
  }

  public String[] getIndexCommands(Session session) {
    // The order of the array follows the HashMap's iteration order, not declaration order.
    Map<String, String> commandMap = buildIndexCommands();
    return commandMap.values().toArray(new String[0]);
  }

  /**
   * テーブルのインデクスを削除する。失敗したコマンドはログに記録して続行する。
   */
  public void dropIndices(Session session) {
    if (log.isTraceEnabled())
      log.trace("dropIndices " + recordClass.getSimpleName() + "(" + tableName + ")");
    // tableInfo is fetched only so it can be logged. The statements below are built from the
    // mapping, not from the indexes the database reports.
    TableInfo tableInfo = session.getDbInfo().getTableInfo(tableName);
    List<String> commands = new ArrayList<>();

    if (log.isTraceEnabled()) {
      log.trace("TableInfo " + tableInfo);
    }

    // まずレコード参照に係るインデックスを削除
    for (FieldMapping dbField : fields) {
      if (dbField.dependsOn.size() == 0) {
        continue;
      }
      String fieldName = dbField.getColumnName();
      // Drop names come from the table number and column name for each column that has a
      // dependency.
      String indexName = "F" + tableNumber + "$" + fieldName;
      commands.add("drop index " + indexName);
    }

    // アノテーションで定義されたインデクス
    for (IndexDef index : indexes) {
      if (log.isTraceEnabled())
        log.trace(index.toString());
      // Annotated indexes are dropped under the same tableName$number names that
      // buildIndexCommands creates.
      String indexName = tableName + "$" + index.number;
      commands.add("drop index " + indexName);
    }

    // すべてのコマンドを実行
    for (String cmd : commands) {
      log.info("executing ... " + cmd);
      try {
        session.execute(cmd + ";");
      } catch (Exception e) {
        log.error(" ...  not completed ", e);
      }
    }
    session.commit(null);
  }

  /**
   * Emits the DDL as Java source lines. Each create statement becomes the prefix, then one "line"
   * + per SQL line, then "" followed by the postfix. Each index statement becomes a single
   * prefix"sql"postfix line. Example: prefix exec( and postfix ); give exec(, "create table T(" +,
   * …, "");.
   */
  public String[] toJavaSource(Session session, String prefix, String postfix) {
    List<String> tmp = new ArrayList<>();
    for (String cmd : getCreateTableCommands(session)) {
      tmp.add(prefix);
      for (String s : StringUtil.splitLines(cmd, false))
        tmp.add("\"" + s + "\" +");
      tmp.add("\"\"" + postfix);
    }
    for (String cmd : getIndexCommands(session)) {
      tmp.add(prefix + "\"" + cmd + "\"" + postfix);
    }
    return tmp.toArray(new String[0]);
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    // Multi-line dump: a header line, then one line per referenced table, one per referring table,
    // and one per field.
    buffer.append(tableNumber + ":table:" + tableName + ", recordStore:" + recordStoreClass + "\n");
    for (TableMapping m : references)
      buffer.append("  referTo:" + m.tableName + "\n");
    for (TableMapping m : referredFrom)
      buffer.append("  referredFrom:" + m.tableName + "\n");
    for (int i = 0; i < fields.length; i++) {
      buffer.append("  field:" + fields[i] + "\n");
    }
    return buffer.toString();
  }



  //////////////////////////////////////////////////////////////////////

  private static Map<Class<?>, String> sqlTypes = new HashMap<>();

  /**
   * Flat pairs of Java type and SQL type, read two entries at a time by the static block. String
   * is absent because toColumnDefinition sizes it separately.
   */
  private static Object[] sqlTypeTable = {
      Long.class, "numeric(18)",
      long.class, "numeric(18)",
      Integer.class, "integer",
      int.class, "integer",
      short.class, "smallint",
      boolean.class, "smallint",
      Boolean.class, "smallint",
      byte[].class, "blob",
      EDate.class, "date",
      ETime.class, "time",
      double.class, "double precision",
      ETimestamp.class, "timestamp",
      float.class, "float",
      Float.class, "float",
      Double.class, "double precision"
  };

  static {
    // Relies on the table alternating Class and String entries. An odd length or a swapped pair
    // would throw here during class initialisation.
    for (int i = 0; i < sqlTypeTable.length; i += 2)
      sqlTypes.put((Class<?>) sqlTypeTable[i], (String) sqlTypeTable[i + 1]);
  }


  /**
   * フィールドのマッピング定義。
   */
  public static class FieldMapping {
    /**
     * Filled by mapFields from the first non-empty of six Column description attributes.
     */
    protected String desc;

    public String getDescription() {return desc;}

    /** java上のフィールド定義 */
    protected Field javaField;

    /** データベース上のフィールド名 */
    protected String columnName;

    /** 一意キーかどうか */
    protected boolean unique;

    /** 一意キーかどうか */
    public boolean isUnique() {return unique;}

    /** 主キーかどうか */
    protected boolean primaryKey;

    /** NULLが可能かどうか */
    protected boolean nullable;

    /** NULLが可能かどうか */
    public boolean isNullable() {return nullable;}

    /** フィールド名 */
    public String getColumnName() {return columnName;}

    /** java field */
    public Field getJavaField() {return javaField;}

    /** 外部キーに伴う依存テーブルたち */
    private Set<Class<? extends Record>> dependsOn = new HashSet<>();

    /** サイズ */
    protected int size;

    /** デフォールト値 */
    protected String defaultValue;

    /** SQL型を決めるための型 */
    protected Class<?> type;

    /**
     * Both are copied from the Column annotation in mapFields and only exposed through getters.
     */
    protected boolean readOnly;
    protected boolean hidden;

    public Set<Class<? extends Record>> getDependsOn() {return dependsOn;}
    public int getSize() {return size;}
    public Class<?> type() {return type;}
    public boolean isReadOnly() {return readOnly;}
    public boolean isHidden() {return hidden;}

    /**
     * 依存する他のテーブル群を表す文字列配列を返す。
     */
    public String[] getDependsOnTableNames() {
      // Resolves each dependency through getMapping, so every class must be in mappingClassSet.
      // mapFields already checks this when it records a dependency. The order follows HashSet
      // iteration.
      if (dependsOn.size() == 0)
        return new String[0];
      List<String> list = new ArrayList<>();
      for (Class<? extends Record> f : dependsOn)
        list.add(TableMapping.getMapping(f).getTableName());
      return list.toArray(new String[0]);
    }

    /**
     * Joins the names with commas, for example "customer,item". It gives the empty string when
     * there are no dependencies.
     */
    public String getDependsOnTableNamesJoined() {
      StringBuilder buf = new StringBuilder();
      for (String name : getDependsOnTableNames()) {
        if (buf.length() > 0)
          buf.append(",");
        buf.append(name);
      }
      return buf.toString();
    }

    @Override
    public String toString() {
      return
          "fieldName:" + columnName +
          ", primaryKey:" + primaryKey +
          ", nullable:" + nullable +
          ", size:" + size +
          ", depends:" + dependsOn;
    }

    /**
     * Produces "name type [default v] [not null] [unique] [primary key] " with a trailing space.
     * Example: a non-nullable int field qty with default 0 gives "qty integer default 0 not null
     * ".
     */
    private String toColumnDefinition(String tableName, SqlAdapter adapter) {
      StringBuffer buffer = new StringBuffer();
      buffer.append(columnName + " ");

      // String fields use varchar(size) when size is positive. A size of zero or less gives the
      // unbounded text blob.
      if (javaField.getType() == String.class) {
        if (size > 0) {
          buffer.append("varchar(" + size + ") ");
        } else { // 大文字文字列
          buffer.append("blob sub_type 1 character set unicode_fss ");
        }
      } else {
        // Looks up the Java field type first and falls back to the type given in the Column
        // annotation. If neither is in sqlTypes, the process exits.
        String name = sqlTypes.get(javaField.getType());
        if (name == null) {
          name = sqlTypes.get(type());
          if (name == null) {
            System.err.println("no field type of " + javaField.getType() + " ... table " + tableName);
            System.exit(1);
          }
        }
        buffer.append(name + " ");
      }
      if (defaultValue != null)
        buffer.append("default " + defaultValue + " ");
      if (!nullable)
        buffer.append("not null ");
      if (unique)
        buffer.append("unique ");
      if (primaryKey)
        buffer.append("primary key ");
      return buffer.toString();
    }

    /**
     * A size of 0 means no limit. Otherwise the string is cut to size characters, so size 5 turns
     * "abcdefg" into "abcde".
     */
    public String truncateValue(String s) {
      if (size == 0)
        return s;
      if (s.length() <= size)
        return s;
      return s.substring(0, size);
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  static private class IndexDef {
    private final boolean unique;
    /**
     * number is used to name the index as tableName$number, so it should be unique within a table.
     */
    private final int number;
    private final String[] fieldNames;

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("Index");
      if (unique) s.append("(unique)");
      s.append(" number:" + number);
      s.append(" fields:");
      for (String name : fieldNames)
        s.append(name + " ");
      return s.toString();
    }

    /** 「番号:フィールド名, フィールド名...」形式の定義文字列を解析する */
    private IndexDef(boolean unique, String s) {
      // Parses "number:fields". Example: "2:code, name" gives number 2 and fields code and name.
      // Commas and spaces both separate tokens, so empty tokens are dropped. Without a colon, and
      // with assertions off, substring(0, -1) throws. A non-numeric prefix throws
      // NumberFormatException.
      this.unique = unique;
      int colon = s.indexOf(':');
      assert colon > 0;
      this.number = Integer.parseInt(s.substring(0, colon));
      s = s.substring(colon + 1);
      StringTokenizer tok = new StringTokenizer(s, ", ");
      ArrayList<String> list = new ArrayList<>();
      while (tok.hasMoreTokens())
        list.add(tok.nextToken());
      this.fieldNames = list.toArray(new String[0]);
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * テーブルの列名を、preMapArray（変換元と変換先の組の並び）と「f_」接頭辞の規則に従って
   * 実装上のフィールド名に変換する。
   * 変換が必要な列は新しい列を追加して内容をコピーし、古い列を削除する。インデクスは作り直す。
   */
  public void changeFieldNames(Session session, String[] preMapArray) {
    // Sequence: match table columns to mapped fields and plan renames, drop all table indexes, add
    // the new columns, copy the data, drop the old columns, and rebuild indexes from the mapping.
    // It returns before touching the database when nothing needs renaming.
    if (log.isTraceEnabled())
      log.trace("changeFieldNames of " + tableName);

    SqlAdapter adapter = session.getDatabase().getAdapter();
    DbInfo dbInfo = session.getDbInfo();
    TableInfo tableInfo = dbInfo.getTableInfo(tableName);
    System.out.println(tableName + " ... " + tableInfo);

    // The sets are working copies that the matching steps below consume. A column count that
    // differs from the mapped field count stops the method at once.
    Set<String> tableColumns = new HashSet<>(tableInfo.getColumnNames());
    Set<String> mappingFields = new HashSet<>(getFieldNames());
    Set<String> tableIndices = new HashSet<>(tableInfo.getIndexNames());
    Set<String> mappingIndices = new HashSet<>(buildIndexCommands().keySet());

    if (tableColumns.size() != mappingFields.size())
      throw new RuntimeException("Something wrong");

    // from is an existing column, and to is the mapped field it moves to. to stays null until it
    // is assigned. isChanged is false when a column already carries its final name.
    class ColumnConversion {

      String from;
      String to;

      ColumnConversion(String from) {
        this.from = from;
      }

      ColumnConversion(String from, String to) {
        this.from = from;
        this.to = to;
      }

      private boolean isChanged() {
        return !from.equals(to);
      }

    }

    /*
     * 列変換マップ。キーは「f_」を除いた列名、または「変換元-変換先」。
     */
    Map<String, ColumnConversion> conversionMap = new HashMap<>();

    // 前処理変換
    for (int i = 0; i < preMapArray.length; i += 2) {
      // preMapArray holds pairs of old column and new field, so its length must be even. Example:
      // {"code","s_code"}. If code still exists it is queued as a conversion keyed "code-s_code".
      // If only s_code exists, the pair is already migrated and both names are just consumed. If
      // neither exists, the method throws.
      String from = preMapArray[i + 0];
      String to = preMapArray[i + 1];

      // fromが列に存在する場合
      if (tableColumns.remove(from)) {
        // 両者を実装にマップさせる。
        if (!mappingFields.remove(to))
          throw new RuntimeException();
        conversionMap.put(from + "-" + to, new ColumnConversion(from, to));
        continue;
      }

      // toが既に列に存在する場合
      if (tableColumns.remove(to)) {
        if (!mappingFields.remove(to))
          throw new RuntimeException();
        continue;
      }

      throw new RuntimeException();
    }

    // 残りのテーブル列に対して処理
    for (String column : tableColumns) {

      // A column with the same name as a mapped field needs no change. Any other column must start
      // with f_ and is queued under its name without the prefix. Example: f_name is queued as
      // "name". A prefix-less column, or a key already present, throws.
      if (mappingFields.contains(column)) {
        mappingFields.remove(column);
        continue;
      }

      if (column.startsWith("f_")) {
        String mappingFieldName = column.substring(2);
        ColumnConversion conversion = conversionMap.get(mappingFieldName);
        if (conversion != null)
          throw new RuntimeException(getTableName() + ":" + column + "(" + mappingFieldName + ") already exists ... " + conversion.from);
        conversionMap.put(mappingFieldName, new ColumnConversion(column));
      } else {
        throw new RuntimeException(getTableName() + ": no f_ " + column);
      }

    }

    // 残りの実装フィールドを、最初の「_」以降の名前で変換先として割り当てる
    for (String mappingFieldName : mappingFields) {
      // Each leftover mapped field is matched by the text after its first underscore. Example:
      // s_name gives "name", which takes the pending f_name entry and sets its target. No
      // underscore, no pending entry, or an entry already targeted throws.
      int index = mappingFieldName.indexOf('_');
      if (index < 0)
        throw new RuntimeException();
      String simpleName = mappingFieldName.substring(index + 1);

      ColumnConversion cc = conversionMap.get(simpleName);
      if (cc == null || cc.to != null)
        throw new RuntimeException();

      cc.to = mappingFieldName;
    }

    // テーブルインデクスと実装インデクスの比較。数が異なる場合は警告のみ
    if (tableIndices.size() != mappingIndices.size()) {
      log.warn(getTableName() + ":Number index differs " + tableIndices.size() + "," + mappingIndices.size());
      for (String tableIndex : tableIndices)
        log.warn("  tableIndex:" + tableIndex);
      for (String mappingIndex : mappingIndices)
        log.warn("  mappingIndex:" + mappingIndex);
    }

    // f_id の列、および変更しない列については、変換の対象から消す
    Collection<ColumnConversion> conversions = conversionMap.values();
    Iterator<ColumnConversion> it = conversions.iterator();
    while (it.hasNext()) {
      ColumnConversion conv = it.next();
      if (conv.from.equals("f_id") || !conv.isChanged()) {
        it.remove();
      }
    }


    if (conversions.size() == 0) {
      if (log.isTraceEnabled())
        log.trace(" ... No Conversion");
      return;
    }

    // インデクス削除
    if (log.isTraceEnabled())
      log.trace("deleting indices ...");

    // Drops every index the database reports, under its reported name. createIndices rebuilds them
    // from the mapping at the end.
    for (String tableIndex : tableIndices) {
      String sql = "drop index " + tableIndex;
      if (log.isTraceEnabled()) {
        log.trace("  " + sql);
      }
      session.execute(sql);
    }

    // 列追加
    if (log.isTraceEnabled())
      log.trace("converting fields...");

    StringBuilder creation = new StringBuilder();
    for (ColumnConversion conv : conversions) {
      // Column definitions come from the target field. A target missing from the field map logs
      // all known names and throws.
      FieldMapping dbField = getField(conv.to);
      if (dbField == null) {
        for (String s : getFieldMap().keySet())
          log.warn(" fieldname:" + s);
        throw new NullPointerException();
      }
      creation.append(",add " + dbField.toColumnDefinition(tableName, adapter));
    }
    // A single alter table with comma-joined add clauses. substring(1) removes the leading comma,
    // for example "alter table item add s_name varchar(40) not null ".
    String sql = "alter table " + tableName + " " + creation.toString().substring(1);
    if (log.isTraceEnabled())
      log.trace("  " + sql);
    session.execute(sql);
    session.commit(null);


    // 列内容コピー
    StringBuilder sql1 = new StringBuilder();
    for (ColumnConversion conv : conversions) {
      // Copies every moved column in one update, for example "update item set s_name=f_name". The
      // old columns must still exist here, so this step must stay between the add and the drop.
      sql1.append("," + conv.to + "=" + conv.from);
    }
    String sqlStr = "update " + tableName + " set " + sql1.substring(1);
    if (log.isTraceEnabled())
      log.trace("  " + sqlStr);
    session.execute(sqlStr);

    // 列削除
    StringBuilder removal = new StringBuilder();
    for (ColumnConversion conv : conversions) {
      // Removes all old columns in one statement. The update above is committed together with this
      // drop.
      removal.append(",drop " + conv.from);
    }
    String sql2 = "alter table " + tableName + " " + removal.toString().substring(1);

    if (log.isTraceEnabled()) {
      log.trace("  " + sql2);
    }
    session.execute(sql2);
    session.commit(null);

    // インデクス追加
    if (log.isTraceEnabled())
      log.trace("creating indices...");

    // createIndices commits itself, and each failing index statement is only logged.
    createIndices(session);

    session.commit(null);

  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * 指定のRecordからMappingを得る。
   */
  public static TableMapping getMapping(Class<? extends Record2> clazz) {
    // Only classes registered through setMappingClasses are accepted; any other class throws
    // InternalError. Each mapping is built once and then reused from the shared static map.
    if (!mappingClassSet.contains(clazz))
      throw new InternalError("class " + clazz + " is not in mappingClassSet");
    TableMapping mapping = mappings.get(clazz);
    if (mapping != null)
      return mapping;
    if (log.isTraceEnabled())
      log.trace("getting Mapping of " + clazz.getName());
    mapping = new TableMapping(clazz);
    mappings.put(clazz, mapping);
    return mapping;
  }

  /**
   * クラスのフィールドからフィールドマッピングを作成し、マッピングに設定する。
   */
  private static void mapFields(Class<?> clazz, TableMapping mapping) {
    // Walks fields in superclass-first order and keeps those that are not static, final or
    // transient. Mappable fields without a Column annotation are still added, with default values
    // and a null column name. The assert requires either every mappable field to be annotated or
    // none.
    if (log.isTraceEnabled())
      log.trace("getFieldMap of " + clazz.getSimpleName());
    int mappableCount = 0;
    int mappedCount = 0;
    ArrayList<FieldMapping> dbFieldList = new ArrayList<>();
    boolean hasPrimaryKey = false;
    for (Field javaField : collectFields(clazz)) {
      Column fieldMap = javaField.getAnnotation(Column.class);
      if (!isMappable(javaField)) {
        assert fieldMap == null;
        continue;
      }
      if (log.isTraceEnabled())
        log.trace("  javaField:" + javaField.getName());
      mappableCount++;
      FieldMapping dbField = new FieldMapping();
      dbField.javaField = javaField;
      if (fieldMap != null) {
        dbField.desc = first(fieldMap.desc(), fieldMap.description(), fieldMap.comment(), fieldMap.label(),
            fieldMap.remarks(), fieldMap.schema());
        dbField.primaryKey = fieldMap.primaryKey();
        // 大きなデータ（large）は未作成の間nullで置かれる
        dbField.nullable = fieldMap.nullable() || fieldMap.optional() || fieldMap.nullableReference() || fieldMap.large();
        dbField.readOnly = fieldMap.readOnly();
        dbField.hidden = fieldMap.hidden();
        Set<Class<? extends Record>> depends = dependsOf(fieldMap);
        if (depends.size() > 0) {
          for (Class<? extends Record> f : depends)
            dbField.dependsOn.add(f);
          // Every referenced class must already be registered, or the method throws InternalError.
          // Accepted ones are added to the table's dependencies, which setMappingClasses later
          // turns into two-way links.
          for (Class<? extends Record> f : depends) {
            if (!mappingClassSet.contains(f)) {
              System.err.println("class " + clazz + ", foreign " + dbField.dependsOn);
              throw new InternalError();
            }
            mapping.dependencies.add(f);
          }
        }
        dbField.size = fieldMap.size();
        // An empty name in the annotation means the Java field name is used as the column name.
        if (fieldMap.name().length() == 0)
          dbField.columnName = javaField.getName();
        else
          dbField.columnName = fieldMap.name();
        dbField.unique = fieldMap.unique();
        // 主キーはテーブルに一つ。Recordのf_idの後のものは一意キーとする
        if (dbField.primaryKey && hasPrimaryKey) {
          dbField.primaryKey = false;
          dbField.unique = true;
        }
        hasPrimaryKey |= dbField.primaryKey;
        dbField.defaultValue = fieldMap.defaultValue();
        // An empty default is stored as null, so toColumnDefinition adds no default clause.
        if (dbField.defaultValue.length() == 0)
          dbField.defaultValue = null;
        dbField.type = fieldMap.type();
        mappedCount++;
      } else if (log.isTraceEnabled()) {
        log.trace("no fieldMap of " + javaField.getName());
      }
      dbFieldList.add(dbField);
    }
    assert mappableCount == mappedCount || mappedCount == 0;
    mapping.fields = dbFieldList.toArray(new FieldMapping[0]);
    if (log.isTraceEnabled()) {
      log.trace("mapping.fields ... ");
      for (FieldMapping def : mapping.fields)
        log.trace("  " + def);
    }
  }

  /** 列が参照するレコードクラス群。列定義はいくつかの名前で参照先を書く */
  @SuppressWarnings("unchecked")
  private static Set<Class<? extends Record>> dependsOf(Column c) {
    // Merges sixteen attributes in a fixed order. Classes that are not Record subtypes are
    // skipped, and the LinkedHashSet drops duplicates while keeping first-seen order.
    Set<Class<? extends Record>> set = new java.util.LinkedHashSet<>();
    for (Class<?>[] classes : new Class<?>[][] { c.depends(), c.references(), c.ref(), c.refClass(), c.refer(),
        c.referTo(), c.reference(), c.referenceClass(), c.referenceTo(), c.referenceType(), c.refers(),
        c.refersTo(), c.fKey(), c.fk(), c.foreign(), c.foreignClass() }) {
      for (Class<?> f : classes)
        if (Record.class.isAssignableFrom(f)) set.add((Class<? extends Record>) f);
    }
    return set;
  }

  /**
   * スーパークラスから順にフィールドを集める。同名のフィールドはサブクラスのもので置き換える。
   */
  private static Field[] collectFields(Class<?> clazz) {
    // A subclass field that has the same name as an inherited one takes the inherited field's
    // position. Example: A{id,name} and B extends A{name,qty} give id, B.name, qty.
    Map<String, Integer> fieldIndexMap = new HashMap<>();
    ArrayList<Field> fieldList = new ArrayList<>();
    new Object() {
      public void collect(Class<?> clazz) {
        // Recursion runs up to Object first, so superclass fields are listed before the subclass's
        // own fields.
        Class<?> superClass = clazz.getSuperclass();
        if (!superClass.equals(Object.class))
          collect(superClass);
        for (Field field : clazz.getDeclaredFields()) {
          Integer fieldIndex = fieldIndexMap.get(field.getName());
          if (fieldIndex != null) {
            fieldList.set(fieldIndex, field);
          } else {
            fieldIndexMap.put(field.getName(), new Integer(fieldList.size()));
            fieldList.add(field);
          }
        }
      }
    }.collect(clazz);
    Field[] fields = fieldList.toArray(new Field[0]);
    // Non-public fields are made accessible so they can be read and written by reflection.
    for (Field field : fields) {
      if ((field.getModifiers() & Modifier.PUBLIC) == 0)
        field.setAccessible(true);
    }
    return fields;
  }

  /**
   * static、final、transientでないフィールドのみマッピング対象とする。
   */
  private static boolean isMappable(Field field) {
    int modifier = field.getModifiers();
    // A field is excluded when any one of the three modifiers is present.
    if ((modifier & (Modifier.STATIC | Modifier.FINAL | Modifier.TRANSIENT)) == 0)
      return true;
    return false;
  }

  /**
   * Shared cache from record class to mapping, filled by getMapping and never cleared.
   */
  private static Map<Class<?>, TableMapping> mappings = new HashMap<>();

  /**
   * 何もしない。
   */
  public static void initClasses(Class<?>[] classes) {

  }

  /**
   * マッピング対象として初期設定された各レコードクラス群
   */
  private static Class<? extends Record2>[] mappingClasses;

  /**
   * マッピング対象設定された各レコードクラスの群 ... nullは除く
   */
  private static Set<Class<? extends Record2>> mappingClassSet;

  /**
   * マッピング対象設定された各レコードクラスの群
   */
  public static Class<? extends Record2>[] getMappingClasses() {
    return mappingClasses;
  }

  /**
   * Intended to run once, and the assert enforces that when assertions are on. The array is kept
   * as given, so getMappingClasses returns this same array. Null entries are allowed and leave
   * gaps in the numbering.
   */
  public static void setMappingClasses(Class<? extends Record2>[] mappingClasses) {
    assert TableMapping.mappingClasses == null;

    TableMapping.mappingClasses = mappingClasses;
    // mappingClassSet must be filled before any getMapping call, because getMapping and mapFields
    // check membership against it.
    mappingClassSet = new HashSet<>();
    for (Class<? extends Record2> c : mappingClasses) {
      if (c != null)
        mappingClassSet.add(c);
    }

    // テーブル番号マップを作成しておく
    mappingsByNumber = new HashMap<>();
    // A table's number is its index in the array. Example: {A, null, B} gives A number 0 and B
    // number 2. The number is set after construction because nothing in the constructor reads it.
    for (int i = 0; i < mappingClasses.length; i++) {
      Class<? extends Record2> c = mappingClasses[i];
      if (c != null) {
        TableMapping m = TableMapping.getMapping(c);
        m.tableNumber = i;
        mappingsByNumber.put(i, m);
      }
    }

    // 双方向リンクを作成しておく
    for (Class<? extends Record2> c : mappingClassSet) {
      TableMapping mapping = TableMapping.getMapping(c);
      for (Class<? extends Record2> d1 : mapping.dependencies) {
        TableMapping opposite = TableMapping.getMapping(d1);
        mapping.references.add(opposite);
        opposite.referredFrom.add(mapping);
      }
    }
  }

  /** Mapping群のintegerマップ */
  private static Map<Integer, TableMapping> mappingsByNumber;


  /**
   * テーブル群を生成する。
   */
  public static void createAllTables(ProgressInfo progRoot, Session session) {
    // A null progRoot is replaced by a fresh ProgressInfo. Tables are visited in HashSet order,
    // not in dependency order, and createTable skips any that already exist.
    if (progRoot == null)
      progRoot = new ProgressInfo();
    ProgressInfo classCounter = progRoot.addChild(null, mappingClassSet.size());

    for (Class<? extends Record2> clazz : mappingClassSet) {
      classCounter.inc();
      TableMapping mapping = TableMapping.getMapping(clazz);
      mapping.createTable(session);
    }

    progRoot.done();
  }

  /**
   * インデクス群を生成する。
   */
  public static void createAllIndices(ProgressInfo progRoot, Session session) {
    // Same visiting order as createAllTables. Per-statement failures are handled inside
    // createIndices.
    if (progRoot == null)
      progRoot = new ProgressInfo();

    ProgressInfo classCounter = progRoot.addChild(null, mappingClassSet.size());
    if (log.isTraceEnabled())
      log.trace("createIndexes");
    for (Class<? extends Record2> clazz : mappingClassSet) {
      classCounter.inc();
      if (log.isTraceEnabled())
        log.trace(" createIndex " + clazz.getSimpleName());
      TableMapping mapping = TableMapping.getMapping(clazz);
      mapping.createIndices(session);
    }

    progRoot.done();
  }

  /**
   * 全インデクスを削除する。
   */
  public static void dropAllIndices(Session session) {
    // Each table's drop failures are logged inside dropIndices, so the loop always reaches every
    // table.
    if (log.isTraceEnabled())
      log.trace("dropIndexes");
    for (Class<? extends Record2> clazz : mappingClassSet) {
      if (log.isTraceEnabled())
        log.trace(" dropIndex " + clazz.getSimpleName());
      TableMapping mapping = TableMapping.getMapping(clazz);
      mapping.dropIndices(session);
    }

  }

  /**
   * テーブル番号に対応するMappingを得る
   */
  public static TableMapping getMappingByNumber(int number) {
    // Returns null for a number left empty by a null array entry. Before setMappingClasses the map
    // itself is null.
    return TableMapping.mappingsByNumber.get(number);
  }

  public static Collection<TableMapping> getAllMappings() {
    // A live view of the static map, not a copy.
    return mappingsByNumber.values();
  }

  public static Map<TableMapping, Integer> countRecords(Session session) {
    Map<TableMapping, Integer> map = new HashMap<>();
    for (TableMapping m : getAllMappings()) {
      // Runs one count(*) query per table.
      int count = session.queryInt("select count(*) from " + m.getTableName());
      map.put(m, count);
    }
    return map;
  }

  /**
   * レコード数の多い順に並べたテーブルとレコード数の組を返す。
   */
  @SuppressWarnings("unchecked")
  public static Pair<TableMapping, Integer>[] getRecordCounts(Session session) {
    Map<TableMapping, Integer> map = countRecords(session);
    Pair<TableMapping, Integer>[] result = new Pair[map.size()];
    int i = 0;
    for (Map.Entry<TableMapping, Integer> entry : map.entrySet())
      result[i++] = new Pair<>(entry.getKey(), entry.getValue());
    // The comparator negates the count difference, so larger counts come first. Example: counts 5
    // and 12 give 12 then 5.
    Arrays.sort(result, new Comparator<Pair<TableMapping, Integer>>() {

      @Override
      public int compare(Pair<TableMapping, Integer> a, Pair<TableMapping, Integer> b) {
        return -(a.second - b.second);
      }
    });
    return result;
  }

}
