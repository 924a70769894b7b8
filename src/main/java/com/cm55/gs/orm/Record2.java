/*
 * Base class for mapped records. Each instance is bound to a RecordStore that supplies its
 * session, table mapping and reflective Field lookup, and the persistence calls pass a source
 * object to that store. Named getters and setters find the Field through the store and turn any
 * failure into FieldAccessException. Mapping fields are read reflectively to build name/value
 * pairs and sets of Long ids. The store must be set before almost every method; only getStore
 * checks for it.
 */
package com.cm55.gs.orm;

import com.cm55.gs.orm.TableMapping.FieldMapping;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 単一のレコード。
 * 
 */
abstract public class Record2 implements Cloneable {

  private static final Logger logger = LoggerFactory.getLogger(Record2.class);
  
  /** ストア。テーブルとこのオブジェクトの関連を表す */
  transient RecordStore store;

  /** このオブジェクトのストアを取得する */
  @SuppressWarnings("unchecked")
  public <T extends RecordStore> T getStore() { 
    // Gives a clear error naming the class; methods that use store directly, such as getSession or
    // getTableName, fail with NullPointerException instead.
    if (store == null) throw new InternalError("no store of " + this.getClass());
    return (T)store;
  }
  
  public TableMapping getMapping() {
    return getStore().getMapping();
  }
  
  /** 内容を説明する */
  public String describe() { 
    return toString();
  }

  /** セッションを取得する */
  public Session getSession() {
    return store.getSession(); 
  } 
  
  /** 
   * IDにより同じSessionのDatabaseから指定レコードを取得します。
   */
  @SuppressWarnings("unchecked")
  public <T extends Record> T findById(Long id) {
    return (T)getSession().getById(id);
  }

  public String getTableName() {
    return store.getTableName(); 
  }
  
  /** レコード数を取得する */
  public int getCount() {
    return store.getCount(); 
  }
  
  public void insert(Object source) { 
    store.insert(source,this);
  }

  public void update(Object source) { 
    store.update(source,this);
  }

  public void delete(Object source) { 
    store.delete(source,this);
  }

  public void updateWhere(Object source, String where) { 
    store.update2(source,this,where, null);
  }

  public void updateWhere(Object source, String where, Object[] values) { 
    store.update2(source,this,where, values);
  }


  /** メモリ上の変更を保存する */
  public void write(Object source)  { 
    // Passes the record and source to the store's save so it can persist the changes.
    store.save(source,this); 
  } 
  
  /** actionが対応していない */
  public void unsupported() {
    // Always throws InternalError.
    throw new InternalError(); 
  }  

  /** データベースとの同期処理 */
  public SessionErr synchronize(Object source) {
    // Throws InternalError unless a subclass overrides it.
    throw new InternalError();
  } 
      
  @Override
  public Object clone() {
    try { 
      // Object.clone gives a shallow copy, and the transient store is copied too, so the clone
      // stays bound to the same store.
      return super.clone(); 
    } catch (CloneNotSupportedException e) {
      throw new InternalError();
    }
  } 

  /**
   * Returns the mapped fields' values in mapping order; primitive boolean fields become Integer 1
   * or 0, so true gives 1.
   */
  private Object[] readFieldValues(FieldMapping[] fields) {
    Object[] params = new Object[fields.length];
    
    for (int i = 0; i < fields.length; i++) {
      try {
        params[i] = fields[i].javaField.get(this);
        // The value was already read as a Boolean by get; it is replaced here with its numeric
        // form.
        if (fields[i].javaField.getType() == Boolean.TYPE) {
          if (fields[i].javaField.getBoolean(this)) {
            params[i] = new Integer(1);
          } else {
            params[i] = new Integer(0);
          }
        } 
      } catch (IllegalAccessException e) {
        throw new InternalError();        
      }
    } 
    return params;    
  }

  /** フィールド名／値のペアの配列を出力する */
  @SuppressWarnings("unchecked")
  public Pair<String,String>[] getFieldPairs() {
    ArrayList<Pair<String,String>> result = new ArrayList<Pair<String,String>>();
    FieldMapping[] dbFields = store.getMapping().fields;
    
    Object[] values = readFieldValues(dbFields);
    for (int i = 0; i < dbFields.length;i++) {
      // String concatenation turns a null value into the text null; a field count holding 5 gives
      // the pair (count, 5).
      result.add(new Pair<String,String>(dbFields[i].javaField.getName(), "" + values[i]));
    } 

    return result.toArray(new Pair[0]);
  }
  
  /** フィールド名／値のペアを指定の書式で文字列出力する */
  public String formatFields(String prefix, String suffix) {
    // Null prefix or suffix means none; with prefix "[" and suffix "]", fields a=1 and b=2 give
    // "[a:1][b:2]", with no other separator.
    if (prefix == null) prefix = "";
    if (suffix == null) suffix = "";
    StringBuilder buf = new StringBuilder();
    Pair<String,String>[] result  = getFieldPairs();
    for (int i = 0; i < result.length; i++) {
      buf.append(prefix + result[i].first + ":" + result[i].second + suffix);
    } 
    return buf.toString();          
  } 

  public static class FieldAccessException extends RuntimeException {
    private FieldAccessException(String fieldName) {
      super(fieldName + " : not found or could not access");
    }
  }
  
  /** フィールドを取得する */
  @SuppressWarnings("unchecked")
  public <T> T getObject(String fieldName) {
    // ReflectionFieldの取得 
    try {
      // The cast to T is unchecked, so a type mismatch shows up at the caller as
      // ClassCastException, not here; lookup or access failures are printed and then rethrown as
      // FieldAccessException.
      return (T)store.getField(fieldName).get(this);
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new FieldAccessException(fieldName);
    } 
  }

  /** フィールドを設定する */
  public void setObject(String fieldName, Object value) {
    try {
      store.getField(fieldName).set(this, value);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }

  public String getString(String fieldName) {
    // ReflectionFieldの取得 
    try {
      // This String cast runs inside the try, so a non-String field gives FieldAccessException.
      return (String)store.getField(fieldName).get(this);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }

  public void setString(String fieldName, String value) {
    try {
      store.getField(fieldName).set(this, value);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }

  public int getInt(String fieldName) {
    try {
      // Field.getInt also widens byte, short and char fields, but fails on long or object fields,
      // which then gives FieldAccessException.
      return store.getField(fieldName).getInt(this);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }

  public void setInt(String fieldName, int value) {
    try {
      // Field.setInt can also widen into a long, float or double field; narrower fields fail and
      // give FieldAccessException.
      store.getField(fieldName).setInt(this, value);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }
  public long getLong(String fieldName) {
    try {
      return  store.getField(fieldName).getLong(this);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }

  public void setLong(String fieldName, long value) {
    try {
      store.getField(fieldName).setLong(this, value);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  } 
      
  public void setDate(String fieldName, EDate date) {
    try {
      store.getField(fieldName).set(this, date);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }     
    
  public EDate getDate(String fieldName) {
    try {
      return (EDate) store.getField(fieldName).get(this);
    } catch (Exception e) {
      throw new FieldAccessException(fieldName);
    }
  }  
   
  /**
   * Joins names with commas, wrapping each in prefix and postfix; fields a and b with prefix "t."
   * give "t.a,t.b".
   */
  private static String joinFieldNames(Field[] fields, String prefix, String postfix) {
    if (prefix == null) prefix = "";
    if (postfix == null) postfix = "";
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) buf.append(',');
      buf.append(prefix + fields[i].getName() + postfix); 
    }
    return buf.toString();
  }

  /** このレコードが参照しているレコードのIDの集合を取得する */
  public Set<Long> getReferencedIds() {    
    Set<Long> result = new HashSet<Long>();
          
    for (FieldMapping field: getMapping().fields) {
      // Only mapping fields that report read-only are gathered; each must hold a Long, or the
      // uncaught ClassCastException escapes.
      if (field.isReadOnly()) {
        // このレコードにLong idを持っている
        try {
          Long id = (Long)field.javaField.get(this);
          // Null values are skipped and repeated ids collapse into one, so the set may be smaller
          // than the number of matching fields.
          if (id != null) result.add(id);
        } catch (IllegalAccessException e) {
          throw new InternalError(); 
        } 
      } 
    }    
    return result;
  }

  public Set<Long> getOwnedIds() {    
    Set<Long> result = new HashSet<Long>();
          
    for (FieldMapping field: getMapping().fields) {
      // Same as getReferencedIds, but it gathers hidden fields instead of read-only ones.
      if (field.isHidden()) {
        // このレコードにLong idを持っている
        try {
          Long id = (Long)field.javaField.get(this);
          if (id != null) result.add(id);
        } catch (IllegalAccessException e) {
          throw new InternalError(); 
        } 
      } 
    }    
    return result;
  }
}
