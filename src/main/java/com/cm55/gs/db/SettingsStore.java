/*
 * Keeps one settings object per terminal and key, stored as bytes in gs_term_pref. The static
 * helpers fetch the TerminalPrefStore from a Session and pass the call on. Store methods that take
 * no terminal id use Terminal.getCurrentId(), then call findValue to read or storeValue to insert
 * or update. The class-based variants use the fully qualified class name as the key, so
 * put(object) and get(clazz) meet on the same row.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.server.Terminal;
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

import java.lang.reflect.Constructor;

/**
 * 端末に応じた設定保存
 *
 */
@Table2(tableName="gs_term_pref", entityType=SettingsStore.TerminalPrefStore.class,
  primaryKey="0:tpf_terminal_id,tpf_key", sequence="tpf")
public class SettingsStore extends Record {

  private static final Logger log = LoggerFactory.getLogger(SettingsStore.class);

  /**
   * Used as the column size of tpf_key. Class-based keys are full class names, so they count
   * against this limit.
   */
  public static final int MAX_KEY_LENGTH=80;

  @Column(fKey=Terminal.class)
  public Long tpf_terminal_id;
  @Column(size=MAX_KEY_LENGTH, comment="設定キー")
  public String tpf_key;
  @Column(comment="データ")
  public byte[]tpf_value;


  /**
   * Unchecked cast: the caller picks T. If a different type is stored under the key, the
   * ClassCastException shows up at the caller's assignment, not here.
   */
  @SuppressWarnings("unchecked")
  public <T> T getValue() {
    return (T)ByteCodec.deserialize(tpf_value);
  }

  /**
   * The value is written with MapCodec but getValue reads it with ByteCodec, so the two codecs
   * must agree on the byte format.
   */
  public void setValue(Object object) {
    tpf_value=MapCodec.serializeToBytes(object);
  }

  /**
   * 端末ごとの設定保存のバックエンド
   *
   */
  public static class TerminalPrefStore extends Store<SettingsStore> {

    public TerminalPrefStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    /**
     * 現在の端末に対応する設定オブジェクトを取得
     * 取得できないときはデフォルトコンストラクタで生成して返す
     */
    public <T> T get(Class<T> clazz) {
      // The result depends on which terminal Terminal.getCurrentId() reports for the calling
      // context.
      Long terminalId = Terminal.getCurrentId();
      return getOrCreate(terminalId, clazz);
    }

    /**
     * A missing row, or one that decodes to null, yields a new instance from the public no-arg
     * constructor. That instance is returned but not stored, so it is saved only by a later put.
     */
    public <T> T getOrCreate(Long terminalid, Class<T> clazz) {
      String key = clazz.getName();
      T value = findValue(terminalid, key);
      if (value != null) return value;
      try {
        Constructor<T> cons = clazz.getConstructor();
        return cons.newInstance();
      } catch (Exception ex) {
        System.err.println(clazz + "");
        ex.printStackTrace();
        assert false;
      }
      return null;
    }

    /**
     * 現在の端末に対応する設定オブジェクトを取得
     * 取得できないときは単純にnullを返す
     */
    public <T> T get(String key) {
      Long terminalId = Terminal.getCurrentId();
      return findValue(terminalId, key);
    }

    /**
     * Returns null both when no row matches and when the stored bytes decode to null. Callers
     * cannot tell these two cases apart.
     */
    public <T> T findValue(Long terminalId, String key) {
      // The terminal id is written into the condition text, while the key is bound as a parameter.
      SettingsStore rec = findOne("tpf_terminal_id=" + terminalId + " and tpf_key=?", key);
      T value = null;
      if (rec != null) value = rec.getValue();
      if (value != null) return value;
      return null;
    }

    /**
     * セッション端末にひもづいているユーザ設定オブジェクトを登録する
     */
    public <T> void put(T object) {
      Long terminalId = Terminal.getCurrentId();
      putByClass(terminalId, object);
    }

    /**
     * The key is the object's runtime class name. A subclass instance is therefore found only by
     * get with that exact subclass, and a null object throws NullPointerException here.
     */
    public <T> void putByClass(Long terminalId, T object) {
      @SuppressWarnings("unchecked")
      Class<T> clazz = (Class<T>)object.getClass();
      String key = clazz.getName();
      storeValue(terminalId, key, object);
    }

    public <T> void put(String key, T object) {
      Long terminalId = Terminal.getCurrentId();
      storeValue(terminalId, key, object);
    }

    /**
     * Insert or update: reuses the row for (terminalId, key) if one exists, otherwise creates it.
     * In both cases it overwrites the value and writes the row.
     */
    public <T> void storeValue(Long terminalId, String key, T object) {
      if (log.isTraceEnabled()) log.trace("put " + terminalId + ", " + key);
      SettingsStore rec = findOne(" tpf_terminal_id=" + terminalId + " and tpf_key=?", key);
      // Terminal and key are set only on new rows. An existing row keeps them, and only its value
      // changes.
      if (rec == null) {
        rec = newRecord();
        rec.tpf_terminal_id=terminalId;
        rec.tpf_key=key;
      }
      rec.setValue(object);
      rec.write(null);
    }

    /**
     * Reads only f_id for each of the terminal's rows, then deletes each row through its record.
     */
    public void deleteForTerminal(Terminal rec) {
      for (SettingsStore pref:
          getRecordsBySql(null, "select f_id from gs_term_pref where tpf_terminal_id=" + rec.f_id)) {
        pref.delete(null);
      }
    }
  }

  public static <T> T getForTerminal(Session session, Long terminalId, Class<T> clazz) {
    TerminalPrefStore store = (TerminalPrefStore)session.getRelated(SettingsStore.class);
    return store.getOrCreate(terminalId, clazz);
  }

  public static <T> T getByClass(Session session, Class<T> clazz) {
    TerminalPrefStore store = (TerminalPrefStore)session.getRelated(SettingsStore.class);
    return store.get(clazz);
  }

  public static <T> T getByKey(Session session, String key) {
    TerminalPrefStore store = (TerminalPrefStore)session.getRelated(SettingsStore.class);
    return store.get(key);
  }

  public static <T> void putObject(Session session, T object) {
    // putByClass needs the object's class to build the key, hence the non-null assertion.
    assert object!=null;
    TerminalPrefStore store = (TerminalPrefStore)session.getRelated(SettingsStore.class);
    store.put(object);
  }

  public static <T> void putForTerminal(Session session, Long terminalId, T object) {
    assert object!=null;
    TerminalPrefStore store = (TerminalPrefStore)session.getRelated(SettingsStore.class);
    store.putByClass(terminalId, object);
  }

  public static <T> void putByKey(Session session, String key, T object) {
    TerminalPrefStore store = (TerminalPrefStore)session.getRelated(SettingsStore.class);
    store.put(key, object);
  }

}
