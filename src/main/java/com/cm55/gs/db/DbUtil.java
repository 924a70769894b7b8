/*
 * Stores application-wide values in gs_preference, one row per unique prf_key, with the value
 * serialized to bytes. BasicStoreAccess does the reads, inserts, updates and deletes, keyed either
 * by a string or by a class's fully qualified name. The static helpers get that store from a
 * Session and pass the call on. Values are written with MapCodec and read with ByteCodec.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.lang.reflect.Constructor;

/**
 * GS関連のアプリケーションデータ保存
 *
 */
@Table2(tableName="gs_preference", entityType=DbUtil.BasicStoreAccess.class,
  sequence="prf", schema="プリファレンス")
public class DbUtil extends Record {

  private static final Logger log = LoggerFactory.getLogger(DbUtil.class);
  /**
   * Every store method asserts this limit on the key when assertions are enabled.
   */
  public static final int MAX_KEY_LENGTH=80;

  @Column(size=MAX_KEY_LENGTH, comment="設定キー", unique=true)
  public String prf_key;
  @Column(comment="データ")
  public byte[]prf_value;

  public static class BasicStoreAccess extends Store<DbUtil> {

    public BasicStoreAccess(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * Class-keyed methods use the fully qualified class name as prf_key, which is the key
     * putInstance writes.
     */
    public <S> void remove(Class<S> clazz) {
      removeData(clazz.getName());
    }

    /**
     * Unchecked cast of whatever getData returns. A stored value of another type appears as a
     * ClassCastException at the caller.
     */
    public <S> S readData(Class<S> clazz) {
      return (S)getData(clazz.getName());
    }

    /**
     * 指定クラスのインスタンスを取得する
     * <p>
     * オブジェクトが存在する場合は取得し、存在しない場合は、引数で指定されていれば生成する。
     * @param clazz 生成したい/取得したいインスタンスのクラス
     * @param ensure もし存在しない場合に生成するなら、true
     * @return 取得または生成されたオブジェクト。
     */
    public <S> S getInstance(Class<S> clazz, boolean ensure) {
      if (log.isTraceEnabled()) log.trace("getInstanceOf " + clazz.getName());
      S data = readData(clazz);
      if (data != null) {
        if (log.isTraceEnabled()) log.trace("data exists" + data);
        return data;
      }
      // With ensure false, a missing value gives null. With ensure true, a new instance is built
      // from the public no-arg constructor and returned without being saved.
      if (!ensure) return null;
      if (log.isTraceEnabled()) log.trace("no data, creating one");
      try {
        Constructor<S> constructor = clazz.getConstructor();
        return constructor.newInstance();
      } catch (Exception e) {
        e.printStackTrace();
        assert false;
      }
      return null;
    }

    /**
     * クラス名をキーとしてインスタンスを登録する
     */
    public <S> void putInstance(Class<S> clazz, S value) {
      String key = clazz.getName();
      assert key.length() <= MAX_KEY_LENGTH;
      setData(clazz.getName(), value);
    }

    public Object getData(String key) {
      assert key.length() <= MAX_KEY_LENGTH;
      // prf_key is declared unique, so at most one row matches.
      DbUtil rec = findOne("prf_key=?", key);
      if (rec==null) return null;
      // A decoding failure is printed and reported as null, the same result as a missing key.
      try {
        return ByteCodec.deserialize(rec.prf_value);
      } catch (Exception ex) {
        System.err.println("exception at GsPreference.getData");
        ex.printStackTrace();
      }
      return null;
    }

    public void removeData(String key) {
      assert key.length() <= MAX_KEY_LENGTH;
      // Deletes by condition, so a key with no row removes nothing.
      deleteWhere((Object)null, "prf_key=?", key);
    }

    public void setData(String key, Object data) {
      assert key.length() <= MAX_KEY_LENGTH;
      // Insert or update on prf_key: an existing row keeps its key and gets the new bytes;
      // otherwise a new row is created first.
      DbUtil rec = findOne("prf_key=?", key);
      if (rec == null) {
        rec = newRecord();
        rec.prf_key = key;
      }
      rec.prf_value = MapCodec.serializeToBytes(data);
      rec.write(null);
    }
  }

  @Persistent
  public static class RootConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    public byte[]hashedPassword;
    public String registerPassword;
    public int releaseMinutes;
  }

  public static <T> T loadData(Session session, String key) {
    // The cast relies on the @Table2 entityType, which makes BasicStoreAccess the store that the
    // session returns for DbUtil.
    BasicStoreAccess store = (BasicStoreAccess)session.getRelated(DbUtil.class);
    return (T)store.getData(key);
  }

  /**
   * 指定クラスのインスタンスを取得
   */
  public static <T> T getInstance(Session session, Class<T> clazz, boolean ensure) {
    if (log.isTraceEnabled()) log.trace("GsPreference#get " + clazz.getName());
    BasicStoreAccess store = (BasicStoreAccess)session.getRelated(DbUtil.class);
    return store.getInstance(clazz, ensure);
  }

  /**
   * 値を保存
   */
  public static <T> void setInstance(Session session, T value) {
    if (log.isTraceEnabled()) log.trace("set " + value);
    BasicStoreAccess store = (BasicStoreAccess)session.getRelated(DbUtil.class);
    @SuppressWarnings("unchecked")
    Class<T> clazz = (Class<T>)value.getClass();
    store.putInstance(clazz, value);
  }

  public static void setData(Session session, String key, Object data) {
    BasicStoreAccess store = (BasicStoreAccess)session.getRelated(DbUtil.class);
    store.setData(key, data);
  }

}
