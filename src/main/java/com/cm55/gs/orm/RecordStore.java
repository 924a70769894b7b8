/*
 * Maps rows of one table, described by a TableMapping, to and from instances of a record class,
 * and sends every SQL statement through the Session. Reads build a select over the table name,
 * then createRecord makes each instance and loadFrom copies columns into its mapped Java fields by
 * reflection. Writes go the other way: fieldValues turns the mapped fields into bind parameters,
 * and insert and update2 build statements whose placeholders follow the mapping's field order.
 * When the session is not active, writes first check that values in referencing fields exist in
 * the referenced tables. The row count and the name-to-field map are filled on first use and then
 * kept.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.TableMapping.FieldMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventBus;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * レコードストア。
 * <p>
 * レコードの操作を行う。
 * </p>
 *
 * @param <T> レコードクラス
 */

public class RecordStore<T extends Record2> extends EventBus {

  /** ログ */
  private static final Logger log = LoggerFactory.getLogger(RecordStore.class);

  /** DB接続 **/
  protected Session session;

  /** このDAOにわりあてられた、テーブルマッピング */
  protected TableMapping mapping;
  
  /** レコード数 */
  private int recordCount;
  
  /** フィールドを名前で取得するmap */
  private Map<String, FieldMapping> fieldByName;

  /** コンストラクタ */
  public RecordStore(Session conn, TableMapping mapping) {
    // A negative recordCount marks the row count as not yet fetched, so count runs its query on
    // the first call.
    this.session = conn; this.mapping = mapping;
    recordCount = -1;
  }

  /** セッションを取得する */
  public Session getSession() {
    return session;
  }
  
  /** テーブルマッピングを返す。 */
  public TableMapping getMapping() {
    return mapping;
  }

  /** このDAOで使用しているテーブル名を返す */
  public String getTableName() {
    return mapping.tableName;
  }
  
  /** このDAOで使用しているテーブルの番号を返す */
  public int getCount() {
    // Returns the mapping's tableNumber, not a row count; count gives the row count.
    return mapping.tableNumber;
  }

  /** レコードクラスを取得する */
  public Class<? extends Record2> getRecordClass() {
    return mapping.recordClass;
  }

  /**
   * テーブルのレコード数を取得する。一度取得した値を保持する。
   * @return レコード数
   */
  public int count() {
    // Only the first call runs the count query; later calls return the stored value, so rows added
    // or removed afterwards are not reflected.
    if (recordCount < 0) {
      String sql = "select count(*) from " +getTableName();
      QueryResult qr = session.queryResult(sql);
      try {
        // A count query yields a single row, so one next positions on it and column 0 holds the
        // count.
        qr.next();
        recordCount = qr.getInt(0);
      } finally {
        qr.close();
      }
    }
    return recordCount;
  }

  /**
   * Counts rows matching a raw SQL condition placed after where; no parameters are bound, so the
   * condition must carry its own values, e.g. countWhere("f_id>10").
   */
  public int countWhere(String where) {
    String sql = "select count(*) from " +getTableName() + " where " + where;
    QueryResult qr = session.queryResult(sql);
    try {
      qr.next();
      return qr.getInt(0);
    } finally {
      qr.close();
    }
  }

  /**
   * 新しいレコードを生成する。
   * 
   * @return 生成されたレコード
   */
  public T newRecord() {
    return createRecord();
  }

  /** 新しいレコードを生成する。newRecordに同じ */
  public T create() {
    return newRecord();
  }

  /** レコードクラスのインスタンスを生成し、このストアを設定する。 */
  public final T createRecord() {
    // Instantiates through the no-argument constructor and sets the store back-reference before
    // any field is loaded, so the record can reach its store.
    try {
      @SuppressWarnings("unchecked")
      T rec = (T)getRecordClass().newInstance();
      rec.store = this;
      return rec;
    } catch (Exception e) {
      // On failure the class is printed and an assertion trips; with assertions disabled the
      // caller receives null.
      System.err.println(getRecordClass() + "");
      assert false;
      return null;
    }
  }

  /**
   * クエリ結果からレコードを生成する
   * 
   * @param qr クエリ結果
   * @return レコード
   */
  public T readRecord(QueryResult qr) {
    // Reads the row the QueryResult is currently positioned on, so the caller must already have
    // called next.
    T rec = createRecord();
    loadFrom(rec, qr);
    return rec;
  }

  // メタデータ関係
  /**
   * 配列を作成する
   * 
   * @return
   */
  @SuppressWarnings("unchecked")
  public T[] newArray(int count) {
    // A typed array of the record class lets toArray return T[] rather than Object[].
    return  (T[])Array.newInstance(getRecordClass(), count);
  }

  /**
   * フィールド名配列を作成
   * 
   * @return マッピングされたフィールドの名前
   */
  public String[] getFieldNames() {
    FieldMapping[] fields = mapping.fields;
    String[] result = new String[fields.length];
    for (int i = 0; i < result.length; i++) {
      // The names come from the Java fields, which loadFrom and insert also use as column names.
      result[i] = fields[i].javaField.getName();
    }
    return result;
  }

  /**
   * フィールド名をカンマで区切って作成する。
   * 
   * @param prefix 前置詞
   * @param postfix 後置詞
   * @return 連結された文字列
   */
  public String joinFieldNames(String prefix, String postfix) {
    FieldMapping[] fields = mapping.fields;
    return joinNames(fields, prefix, postfix);
  }

  /**
   * すべてのレコードを取得する。
   * 
   * @return すべてのレコード
   */
  public T[] getAll(ProgressInfo progRoot) {
    // A missing progress object is replaced so that done can always be called in the finally
    // block.
    if (progRoot == null)
      progRoot = new ProgressInfo();
    try {
      // A null condition reaches queryRecords and selects every row.
      return getWhere(progRoot, null);
    } finally {
      progRoot.done();
    }
  }

  /**
   * 該当するレコードを取得する
   * 
   * @param where 条件文字列（where以降）
   * @return
   */
  public T[] getWhere(ProgressInfo progRoot, String where) {
    if (progRoot == null)
      progRoot = new ProgressInfo();
    try {
      return queryRecords(progRoot, where, null);
    } finally {
      progRoot.done();
    }
  }

  public T[] queryRecords(ProgressInfo progRoot, String where, Object... params) {
    // Each layer substitutes its own progress object when given null, and each calls done on the
    // one it holds.
    if (progRoot == null)
      progRoot = new ProgressInfo();
    where = StringUtil.blankToNull(where);

    if (log.isTraceEnabled()) {
      log.trace("getRecords ...[" + where + "]");
      if (params != null) {
        for (int i = 0; i < params.length; i++) {
          log.trace("  param" + i + "=" + params[i]);
        }
      }
    }

    // Bind parameters default to an empty array so the session always receives an array.
    if (params == null)
      params = new Object[0];
    String sql = "select * from " +getTableName();
    if (where != null)
      sql += " where " + where;

    // The parameters bind, in order, to the ? placeholders in where.
    QueryResult qr = session.queryResult(sql, params);
    try {
      ArrayList<T> list = new ArrayList<T>();
      while (qr.next()) {
        list.add(readRecord(qr));
      }
      // The sized array from newArray keeps the result typed; no match yields a zero-length array,
      // never null.
      T[] recs = list.toArray(newArray(list.size()));
      progRoot.done();
      return recs;
    } finally {
      qr.close();
    }
  }


  /**
   * 指定フィールドの値でレコード配列をソートする
   * 
   * @param field フィールド名
   * @param recs レコード配列
   * @return ソートされた配列
   */
  public T[] sortBy(final String field, final T[] recs) {
    // Sorts the given array in place by each record's value for field and returns that same array;
    // the values must be Comparable with each other.
    Arrays.sort(recs, new Comparator<T>() {
      @SuppressWarnings("unchecked")
      public int compare(T a,T b) {
        Comparable aObj = (Comparable)a.getObject(field);
        Comparable bObj = (Comparable)b.getObject(field);
        // The comparison result is narrowed to -1, 0 or 1.
        long r = aObj.compareTo(bObj);
        if (r < 0) return -1;
        if (r > 0) return 1;
        return 0;
      }
    });
    return recs;
  }

  /**
   * 条件一致するレコードをひとつ取得する
   * @param where
   * @return 見つかったレコード。見つからなければnull。
   */
  public T findOne(String where) {
    return findOne(where, null);
  }
  
  /**
   * 条件一致するレコードをひとつ取得する
   * @param where
   * @param params
   * @return
   */
  public T findOne(String where, Object... params) {
    // Runs without progress tracking and with the given bind parameters.
    T[]recs = queryRecords(null, where, params);
    if (recs.length == 0) return null;
    // More than one match trips the assertion; with assertions disabled the first match is
    // returned.
    assert recs.length == 1;
    return recs[0];
  }

  /**
   * 指定フィールドと一致する情報を取得する
   * 
   * @param rec
   * @param fieldNames
   * @return
   */
  public T[] queryByExample(T rec, String[] fieldNames) {

    if (log.isTraceEnabled()) {
      log.trace("queryByExample ...");
      for (int i = 0; i < fieldNames.length; i++) {
        log.trace("  fieldName:" + fieldNames[i]);
      }
    }
    // Builds a conjunction of equality tests, one placeholder per field, with values taken from
    // the example record in the same order; fields {"a","b"} give "a=? and b=?" with params {value
    // of a, value of b}.
    StringBuilder where = new StringBuilder();
    Object[] params = new Object[fieldNames.length];
    for (int i = 0; i < fieldNames.length; i++) {
      if (i > 0)
        where.append(" and ");
      where.append(fieldNames[i] + "=?");
      params[i] = rec.getObject(fieldNames[i]);
    }
    return queryRecords(null, where.toString(), params);
  }

  /**
   * 指定フィールドを取得する。見つからなければ例外を投げる。
   * 
   * @param name フィールド名
   * @return フィールド
   */
  Field getField(String name) {
    // 検索
    if (fieldByName == null) {
      // The map is built once, on the first lookup, from the mapping's fields and keyed by Java
      // field name.
      FieldMapping[] fields = mapping.fields;
      fieldByName = new HashMap<String, FieldMapping>(fields.length);
      for (int i = 0; i < fields.length; i++) {
        fieldByName.put(fields[i].javaField.getName(), fields[i]);
      }
    }
    FieldMapping field = fieldByName.get(name);
    if (field == null) {
      // An unknown name fails at once instead of returning null.
      throw new IllegalArgumentException("No field named '" + name + "' in table " + mapping.tableName);
    }
    return field.javaField;
  }

  // 変更イベント

  /**
   * レコードクラスに対するキャッシュを取得する。サブクラスで実装する。
   * 
   * @return
   */
  public RecordList<?> getCache() {
    // Always throws here; a store that offers a cache must override this.
    throw new InternalError("subclass responsibility");
  }

  // データ編集

  /**
   * 指定フィールドの名前を前置詞・後置詞付きでカンマ区切りにつなげる。
   * 
   * @param fields フィールド群
   * @param prefix 前置詞
   * @param postfix 後置詞
   * @return 生成された文字列
   */
  private static String joinNames(FieldMapping[] fields, String prefix, String postfix) {
    // Null affixes become empty strings; fields f_id and name with prefix "t." and postfix null
    // give "t.f_id,t.name".
    if (prefix == null)
      prefix = "";
    if (postfix == null)
      postfix = "";
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0)
        buf.append(',');
      buf.append(prefix + fields[i].javaField.getName() + postfix);
    }
    return buf.toString();
  }

  // レコードからのセッティング系
  public void loadFrom(T rec, QueryResult qr) {
    if (log.isTraceEnabled()) {
      log.trace("loadFrom ... ");
    }
    FieldMapping[] fields = mapping.fields;
    for (int i = 0; i < fields.length; i++) {
      Field fld = fields[i].javaField;

      String name = fld.getName();
      Class<?> type = fld.getType();

      // Columns are found by the Java field name, so every mapped field must appear in the result
      // set under that name.
      int column = qr.getColumnIndex(name);
      if (column < 0) { 
        throw new IllegalArgumentException("No column named:" + name);
      }
      if (log.isTraceEnabled()) {
        log.trace("field:" + i + ", name:" + name + " type:" + type);
      }

      try {
        // Primitive types and the Boolean and float cases are handled first, each reading the
        // column through its own accessor, because primitives cannot hold null.
        if (type.equals(int.class))
          fld.setInt(rec, qr.getInt(column));
        else if (type.equals(long.class))
          fld.setLong(rec, qr.getLong(column));
        else if (type.equals(boolean.class)) {
          // The column is read as an int; any nonzero value means true.
          fld.setBoolean(rec, qr.getInt(column) != 0 ? true : false);
        } else if (type.equals(short.class)) {
          fld.setShort(rec, qr.getShort(column));
        } else if (type.equals(Boolean.class)) {
          // A null column leaves the Boolean null; otherwise nonzero means true.
          Number o = (Number)qr.getObject(column);
          if (o == null) {
            fld.set(rec, null);
          } else {
            fld.set(rec, new Boolean(o.intValue() != 0));
          }
        } else if (type.equals(float.class)) {
          // A null column stores 0 in the float field.
          Number o = (Number)qr.getObject(column);
          if (o == null) {
            fld.set(rec, 0);
          } else {
            fld.set(rec, o.floatValue());
          }
        } else if (qr.getObject(column) == null) {
          // Every other field type receives null when its column is null, so the branches below
          // only see non-null values.
          Object o = qr.getObject(column);
          try {
            fld.set(rec, null);
          } catch (DbException ex) {
            System.err.println("field:" + fld.getName() + " object:" + o.getClass().getSimpleName());
            throw ex;
          } catch (IllegalArgumentException ex) {
            System.err.println("field:" + fld.getName() + " object:" + o.getClass().getSimpleName());
            throw ex;
          }
        } else if (type.equals(String.class) || type.equals(Short.class) || type.equals(Integer.class) || type.equals(Long.class) || type.equals(Float.class) || type.equals(Double.class) || type.equals(EDate.class) || type.equals(ETime.class) || type.equals(ETimestamp.class) || type.isArray()) {

          Object o = qr.getObject(column);
          try {
            // A Double read for a Float field is converted to Float, since reflection will not
            // store a Double into a Float field.
            if (type.equals(Float.class) && o instanceof Double)
              o = new Float(((Double)o).doubleValue());
            fld.set(rec, o);
          } catch (DbException ex) {
            System.err.println("field:" + fld.getName() + " object:" + o.getClass().getSimpleName());
            throw ex;
          } catch (IllegalArgumentException ex) {
            System.err.println("field:" + fld.getName() + " object:" + o.getClass().getSimpleName());
            throw ex;
          }
        } else if (NumberWrapper.class.isAssignableFrom(type)) {
          Constructor<?> ctor;
          try {
            // NumberWrapper types must declare a public constructor taking a Number; the column
            // value is passed to it, and a missing constructor raises InternalError.
            ctor = type.getConstructor(Number.class);
          } catch (NoSuchMethodException e) {
            System.err.println("type:" + type + "");
            throw new InternalError();
          }
          Number n = (Number)qr.getObject(column);

          try {
            fld.set(rec, ctor.newInstance(n));
          } catch (Exception ex) {
            System.err.println("type " + type);
            ex.printStackTrace();
            throw new InternalError();
          }
        } else
          throw new InternalError();
      } catch (IllegalAccessException ex) {
        ex.printStackTrace();
        throw new InternalError();
      }
    }
  }

  /**
   * レコードを追加する。デフォルト値を持つフィールドは除外する。
   * action:insert
   * 
   * @param rec レコード
   * @return 常にtrue
   * @throws OrmException 参照先のレコードが存在しない。
   */
  boolean insert(Object sender, T rec) {
    // The record must have been created by this store.
    assert rec.store == this;
    FieldMapping[] dbFields = mapping.fields;

    // デフォルト値の設定されたフィールドを除いたものを確定する
    ArrayList<FieldMapping> targetFieldList = new ArrayList<FieldMapping>();
    // Fields with a default value are left out of the insert so that the database fills them in.
    for (int i = 0; i < dbFields.length; i++) {
      if (dbFields[i].defaultValue != null)
        continue;
      targetFieldList.add(dbFields[i]);
    }
    FieldMapping[] targetFields = targetFieldList.toArray(new FieldMapping[0]);

    // 各フィールドのデータ
    Object[] values = fieldValues(rec, targetFields).toArray(new Object[0]);

    // 追加前のチェック
    if (!session.isActive()) {
      // For each field that references other tables, a non-null value must match f_id in at least
      // one referenced table, and null is accepted only in nullable fields.
      for (int i = 0; i < targetFields.length; i++) {
        FieldMapping dbField = targetFields[i];

        // 他テーブル参照のないフィールドはスキップ
        if (dbField.getDependsOn().size() == 0)
          continue;
        if (values[i] != null) {
          // 参照先テーブルにこのIDのレコードがなければエラー
          boolean exists = false;
          // The search stops at the first referenced table for which executeUpdate on the count
          // query returns a positive value.
          for (String aTableName : dbField.getDependsOnTableNames()) {
            String sql = "select count(*) from " +aTableName + " where f_id=" +values[i];
            if (session.executeUpdate(sql) > 0) {
              exists = true;
              break;
            }
          }
          if (!exists) {
            log.error("Could not insert record " +rec.getClass() + ", foreign unsatisfied " +dbField.getDependsOnTableNamesJoined());
            System.err.println(" needful table " +dbField.getDependsOnTableNamesJoined());
            // No referenced table matched, so the insert is refused with OrmException before the
            // insert statement runs.
            throw new OrmException(session.getMetadata(), session, null);
          }
        } else {
          // null指定されていた
          if (dbField.isNullable())
            continue;
          System.err.println("field:" +dbField.columnName + "がnullのまま");
          // A null in a non-nullable referencing field is refused with NotValidException.
          throw new NotValidException(session.getMetadata(), session, null);
        }
      }
    }

    StringBuilder fieldNames = new StringBuilder();
    StringBuilder valueHolders = new StringBuilder();

    // The column list and the placeholder list are built side by side in the same field order;
    // fields f_id and name give "insert into tbl (f_id,name)values(?,?)".
    fieldNames.append("(");
    valueHolders.append("(");
    for (int i = 0; i < targetFields.length; i++) {
      if (i > 0) {
        fieldNames.append(",");
        valueHolders.append(",");
      }
      fieldNames.append(targetFields[i].getJavaField().getName());
      valueHolders.append("?");
    }
    fieldNames.append(")");
    valueHolders.append(")");
    String sql = "insert into " +getTableName() + " " +fieldNames
        + "values" +valueHolders;

    // Parameters are computed again by fieldValues over the same field list, so each value lines
    // up with its placeholder.
    Object[] params = fieldValues(rec, targetFields).toArray(new Object[0]);
    if (log.isTraceEnabled()) {
      StringBuilder s = new StringBuilder();
      for (Object o : params)
        s.append(o + ", ");
      log.trace("insert[" +sql + "] " +s);
    }
    try {
      // The statement runs through queryInt, and a DbException passes to the caller unchanged.
      session.queryInt(sql, params);
      return true;
    } catch (DbException ex) {
      throw ex;
    }
  }

  void beforeInsert(T rec) {
    assert false;
  }
  
  /**
   * レコードを削除する。
   * 
   * @param rec レコード
   */
  int update(Object sender, T rec) {
    assert false;
    return 0;
  }

  // 更新系

  /**
   * レコードを更新する
   * 
   * @param rec レコード
   * @param where 条件文字列
   * @param params 条件のパラメータ
   */
  int update2(Object sender, T rec, String where, Object[] params) {
    // Sets every non-default field; where and params select the row, and exactly one row must
    // change.
    FieldMapping[] dbFields = mapping.fields;

    // 現在の各フィールドの値を得る
    ArrayList<Object> values = fieldValues(rec, dbFields);

    // 追加前のチェック
    if (!session.isActive()) {
      // Same reference check as insert, except that default-valued fields and null values in
      // nullable fields are skipped.
      for (int i = 0; i < dbFields.length; i++) {
        FieldMapping dbField = dbFields[i];
        
        // デフォルト値がある場合はやらない
        if (dbField.defaultValue != null) continue;

        // 他テーブル参照のないフィールドはスキップ
        if (dbField.getDependsOn().size() == 0)
          continue;
        // nullAllowで、nullなら
        if (dbField.isNullable() && values.get(i) == null) {
          // ここ的にはチェックせずにスキップ
          continue;
        }

        // 参照先テーブルにこのIDのレコードがなければエラー
        boolean exists = false;
        for (String aTableName : dbField.getDependsOnTableNames()) {
          String sql = "select count(*) from " +aTableName + " where f_id=" +values.get(i);
          if (session.executeUpdate(sql) > 0) {
            exists = true;
            break;
          }
        }
        // Throws OrmException when no referenced table holds the value.
        if (!exists)
          throw new OrmException(session.getMetadata(), session, null);
      }
    }

    // UPDATE文の生成
    StringBuilder sql = new StringBuilder();
    sql.append("update " +getTableName() + " set ");
    int setStart = sql.length();
    for (int i = 0; i < dbFields.length; i++) {
      if (dbFields[i].defaultValue != null) continue;
      if (sql.length() > setStart)
        sql.append(",");
      sql.append(dbFields[i].javaField.getName() + "=?");
    }
    // defaultValueを持つものの値を削る。
    for (int i=dbFields.length-1; i>= 0; i--) {
      // Values of default-valued fields are removed from the end backwards so earlier indices stay
      // valid; with values [a,b,c] and field 1 defaulted the list becomes [a,c].
      if (dbFields[i].defaultValue != null) values.remove(i);
    }
    
    if (where != null) {
      sql.append(" where " +where);
      if (params != null) {
        // Condition parameters are appended after the set values because their placeholders come
        // later in the statement.
        for (Object param:params) values.add(param);
      }
    }
    
    int count = session.queryInt(sql.toString(), values.toArray(new Object[0]));
    // Any count other than one, including zero when no row matched, raises MissingException.
    if (count != 1) {
      System.err.println("sql:" +sql);
      System.err.println("count " + count);
      throw new MissingException(null, session, null);
    }
    return count;
  }

  /**
   * このレコードに関するDBの処理を行う
   * 
   * @param rec
   */
  int delete(Object sender, T rec) {
    assert false;
    return 0;
  }

  /**
   * 条件に一致するレコードを削除する
   * 
   * @param where
   */
  public int deleteWhere(Object sender, String where) {
    return deleteWhere(sender, where, null);
  }

  /**
   * 条件に一致するレコードを削除する
   * 
   * @param where
   * @param params
   */
  public int deleteWhere(Object sender, String where, Object... params) {
    assert false;
    return 0;
  }

  /**
   * レコード変更時の処理
   * @param rec
   */
  public boolean save(Object sender, T rec) {
    assert false;
    return false;
  }

  /**
   * Reads each listed field from the record in order and converts it to the value bound to its
   * placeholder, giving one entry per field.
   */
  private ArrayList<Object> fieldValues(T rec, FieldMapping[] fields) {
    Object object;
    // 書き込む値はここに入れる。
    ArrayList<Object> values = new ArrayList<Object>();
    for (int i = 0; i < fields.length; i++) {
      try {
        FieldMapping field = fields[i];
        Class<?> javaType = field.javaField.getType();
        object = field.javaField.get(rec);
        
        // A primitive boolean is stored as 1 or 0, the same encoding loadFrom reads back as
        // nonzero meaning true.
        if (javaType == boolean.class) {
          Boolean value = (Boolean)object;
          if (value.booleanValue()) {
            values.add(new Integer(1));
          } else {
            values.add(new Integer(0));
          }
        } else if (javaType == String.class) {
          String value = (String)object;
          // Non-null strings are passed through StringUtil.truncate whenever the field size is
          // positive.
          if (value != null && field.size > 0) value = StringUtil.truncate(value, field.size);
          values.add(value);
        } else if (object instanceof NumberWrapper) {
          NumberWrapper nw = (NumberWrapper)object;
          // A NumberWrapper is unwrapped and converted to the number kind of field.type(), e.g. an
          // int type binds number.intValue(); any other type raises InternalError.
          Class<?> type = field.type();
          Number number = nw.getNumber();
          if (log.isTraceEnabled()) {
           log.trace("field:" +field.columnName + 
              ", type:" + field.type() + ", number:" + number);
          }
          if (type == short.class || type == Short.class) {
            values.add(number.shortValue());
          } else if (type == int.class || type == Integer.class) {
            values.add(number.intValue());
          } else if (type == long.class || type == Long.class) {
            values.add(number.longValue());
          } else if (type == float.class || type == Float.class) {
            values.add(number.floatValue());
          } else if (type == double.class || type == Double.class) {
            values.add(number.doubleValue());
          } else {
            throw new InternalError("Unsupported type for field " + field.columnName + " of " + rec.getClass());
          }
          
        } else {
          // Every other value, including null, is bound as it is.
          values.add(object);
        } 
      } catch (IllegalAccessException ex) {
        throw new InternalError();
      }
    }
    return values;
  }
  
}
