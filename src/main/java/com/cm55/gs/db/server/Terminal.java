/*
 * Models a terminal that reaches the database: its base, optional unique number, name, depot,
 * password, barcode printer data and a serialized map of preferences. Preferences load lazily from
 * trm_pref_map into prefCache. setPref changes only that cache; the store's insert and update call
 * savePrefs to write it back into the column before saving. Static methods keep a process-wide
 * current terminal. ensureTerminal picks the lowest-ID terminal as current, creating a default one
 * if the table is empty. setPassword finds or builds terminal number 1. Helpers generate random
 * passwords in the form XXXX-XXXX and nonzero random keys.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.BeanMarker;
import com.cm55.util.ByteCodec;
import com.cm55.util.ETimestamp;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * データベースからアクセスしている端末情報。
 */
@Table2(table="gs_terminal", store=Terminal.TerminalStore.class,comment="端末の識別データ\nどのデータがどの端末から入力されたかを知るために、各端末は一意に識別されなければならない。", prefix="trm")
public class Terminal extends Record {

  private static final Logger logger = LoggerFactory.getLogger(Terminal.class);

  @Column(comment="拠点ID", references=Base.class)
  public Long trm_base_id;

  @Column(comment="端末番号", nullable=true, unique=true)
  public Integer trm_number;

  @Column(size=50, comment="名称")
  public String trm_name;

  @Column(references=Depot.class, comment="在庫出納対象デポ", nullable=true)
  public Long trm_depot_id;

  @Column(size=64, comment="パスワード", nullable=true)
  public String trm_password;

  @Column(size=0, comment="バーコードプリンタ情報",nullable=true)
  public byte[] trm_barcode_printer;

  @Column(size=0, comment="様々な設定のマップ", nullable=true)
  public byte[] trm_pref_map;

  /**
   * Holds the decoded preference map between getPrefs and savePrefs. It stays null until getPrefs
   * is first called, and while it is null savePrefs leaves trm_pref_map untouched.
   */
  protected transient Map<String, Object> prefCache;

  static public class TerminalStore extends Store<Terminal> {
    
    public TerminalStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * 更新にあたって、キャッシュがあれば保存する
     */
    @Override
    public int update(Object sender, Terminal rec) {
      rec.savePrefs();
      return super.update(sender, rec);
    }

    /**
     * 挿入にあたって、キャッシュがあれば保存する
     */
    @Override
    public boolean insert(Object sender, Terminal rec) {
      rec.savePrefs();
      return super.insert(sender, rec);
    }
    
    /**
     * 端末番号から端末を検索
     */
    public Terminal findByNumber(int number) {
      return this.findOne("trm_number="+number);
    }
    
    /**
     * 次の端末番号。
     * 現在の端末番号の最大値に＋１する。
     */
    public int nextNumber() {
      // max() over an empty table or all-null numbers returns null, which becomes 0, so the first
      // number is 1. If the maximum is 5, the result is 6.
      Integer i = (Integer)session.queryOne("select max(trm_number) from gs_terminal");
      if (i == null) i = 0;
      return i + 1;
    }
  }
  

  public String displayName() {if ( trm_number == null) return trm_name; return trm_number + "："+trm_name;}

  public String toString() {
    return "端末："+trm_name;
  }

  public Depot getDepot() {
    return getSession().getById(trm_depot_id);
  }
  
  /**
   * この端末とその設定データを削除する
   */
  public void deleteCascade() {
    // The preference rows that reference this terminal are deleted before the terminal itself, and
    // both deletes are committed together at the savepoint.
    Transaction savept = getSession().setSavePoint();
    try {
      SettingsStore.TerminalPrefStore prefStore = getSession().getStore(SettingsStore.class);
      // 自分を参照しているTerminalPrefを消す
      SettingsStore[] prefs = prefStore.getRecordsBySql((ProgressInfo)null,"select f_id from gs_term_pref where tpf_terminal_id="+f_id);
      for (SettingsStore pref:prefs) pref.delete((Session)null);
      
      // 自分を消す
      delete((Session)null);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }
  
  /**
   * この端末の拠点情報を取得
   */
  public Base getBase() {
    return getSession().getRecord(trm_base_id);
  }
  
  /**
   * デフォルト拠点（拠点番号0）に属するか。
   */
  public boolean isDefaultBase() {
    // Calls getBase, which loads the base record by trm_base_id.
    if (getBase().bas_number == 0) return true;
    return false;
  }

  /**
   * この端末に対する設定情報群を取得
   */
  public Map<String, Object> getPrefs() {
    if (prefCache != null) return prefCache;
    // A null or empty result from decoding is replaced by an empty HashMap, so callers always
    // receive a map they can modify.
    prefCache = (Map<String, Object>)ByteCodec.deserialize(trm_pref_map);
    if (prefCache == null) prefCache = new HashMap<>();
    return prefCache;
  }

  /**
   * 設定情報を取得。無ければデフォルトのインスタンスを作成する。
   */
  public <S> S getPref(Class<S> clazz) {
    String key = clazz.getName();
    if (logger.isTraceEnabled()) logger.trace("getPrefWithDefault "+key);
    // A stored value is keyed by its class's full name, the same key setPref uses.
    S data = (S)getPrefs().get(clazz.getName());
    if (data != null) {
      if (logger.isTraceEnabled()) logger.trace("value:"+data);
      return data;
    }
    try {
      Constructor<S> cons = clazz.getConstructor();
      // The default instance is not put into the map, so changes to it persist only if it is
      // passed to setPref. A class without a public no-arg constructor prints a stack trace, trips
      // the assertion when assertions are on, and otherwise returns null.
      return cons.newInstance();
    } catch (Exception ex) {
      ex.printStackTrace();
      assert(false);
      return null;
    }    
  }
  
  /**
   * 設定情報を、そのクラス名をキーとして設定
   */
  public void setPref(Object object) {
    String key = object.getClass().getName();
    if (logger.isTraceEnabled()) logger.trace("setPref "+key+"="+object);
    getPrefs().put(key, object);
  }
  
  /**
   * 設定を保存
   */
  protected void savePrefs() {
    if (prefCache == null) return;
    // Must run before the record is written, because the column is the only part that is stored.
    // The store's insert and update call this method for that reason.
    trm_pref_map = MapCodec.serializeToBytes(prefCache);
  }

  /**
   * 端末設定マップを取得する
   */
  public TerminalSettings getSettings() {
    TerminalSettings.TerminalSettingsStore store = getSession().getStore(TerminalSettings.class);
    return store.findByTerminal(f_id);
  }

  public static String generatePassword() {

    class PasswordChars {
      private static final String CHARS = "2345678ABCDEFGHJKPQRSTUVWXZ";
      char nextChar(Random r) {
        int index = r.nextInt(CHARS.length());
        return CHARS.charAt(index);
      }
    }

    PasswordChars chars = new PasswordChars();

    // Builds four characters, a dash and four more characters, each drawn with SecureRandom from
    // the 27 characters in CHARS.
    StringBuilder buf = new StringBuilder();
    Random random = new SecureRandom();
    for (int i = 0; i < 4; i++) {
      buf.append(chars.nextChar(random));
    }
    buf.append("-");
    for (int i = 0; i < 4; i++) {
      buf.append(chars.nextChar(random));
    }
    return buf.toString();
  }

  public static long generateKey() {
    Random rand = new Random();
    long key;
    do {
      key = rand.nextLong();
    } while (key == 0L);
    return key;
  }

  /**
   * 現在の端末。
   */
  private static Terminal current;

  /** 現在の端末を設定する。 */
  public static void setCurrent(Terminal crt) {
    // Allows the first assignment, or a repeat with the same instance. Replacing a different
    // terminal needs setCurrentUnchecked when assertions are on.
    assert current == null || current == crt;
    current = crt;
  }
  
  /** 現在の端末を設定する。ただし、アサーションを実施しない。 */
  public static void setCurrentUnchecked(Terminal crt) {
    current = crt;
  }

  /** 現在の端末を取得する */
  public static Terminal getCurrent() {
    return current;
  }
  
  public static Long getCurrentId() {
    // A current terminal must be set first; otherwise current is null and this line throws a
    // NullPointerException.
    return current.f_id;
  }
  
  /**
   * 現在の端末情報をロードしなおして取得
   */
  public static Terminal loadCurrent(Session session) {
    TerminalStore tstore = session.getStore(Terminal.class);
    // Reads the current terminal's row again through the given session, so the returned record
    // reflects changes stored since it was set.
    return tstore.findById(current.f_id);
  }

  @BeanMarker
  static public class TerminalSummary implements Serializable {
    public Long terminalId;
    public String terminalName;
    public String depotName;
    public long identKey;
    public ETimestamp lastCon;
  }

  /**
   * デフォルトのデポIDで端末が存在することを保証する。
   */
  public static void ensureDefault() {
    Long depotId = Depot.ensureDepot();
    ensureTerminal(depotId);
  }
  
  /**
   * デフォルトの端末IDを取得し、現在の端末とする。
   * なければ、指定されたデポIDで作成する。
   */
  public static Long ensureTerminal(Long depotId) {
    if (logger.isTraceEnabled()) logger.trace("ensureTerminal");

    final Long terminalId;
    // The session is opened here and always closed in finally. The returned ID is the way callers
    // learn which terminal was chosen.
    Session session = AppContext.database.openSession(null);
    try {

      Base base = Base.getOrCreateMain(session);

      // 端末IDの一覧
      Long[] ids = session.queryArray(Long.class, "select f_id from gs_terminal order by f_id");

      // 一つもなければ作成
      if (ids.length == 0) {
        // まず端末を作成
        TerminalStore store = session.getStore(Terminal.class);
        Terminal t = store.create();
        // The ID is read from the newly created record before the first write.
        terminalId = t.f_id;
        t.trm_name = "デフォルト";
        t.trm_depot_id = depotId;
        t.trm_base_id = base.f_id;
        t.write(null);
        session.commit(null);
      } 

      // あれば最初の一つから取得
      else {
        // Ordering by f_id makes the earliest-created terminal the default whenever several
        // terminals exist.
        terminalId = ids[0];
        Terminal t = session.getById(terminalId);
        t.write(null);
        session.commit(null);
      }

      setCurrent(session.getById(terminalId));
      
    } finally {session.close();}
    return terminalId;
  }

  /**
   * 端末番号1の端末にパスワードを設定する。端末が無ければ作成する。
   */
  public static void setPassword(String password) {
    assert password != null;
    Session session = AppContext.database.getSession();
    try {
      
      TerminalStore terminalStore = session.getStore(Terminal.class);
      Terminal t = terminalStore.findByNumber(1);
      // 無ければ作成
      if (t == null) {
        // A missing terminal 1 is attached to base 1 and depot 1, both created if absent. Because
        // its trm_password is still null, the check below always writes it.
        Base base = Base.getOrCreate(session, 1);
        Depot.DepotStore depotStore = (Depot.DepotStore)session.getStore(Depot.class);
        Depot depot = depotStore.getOrCreate(1, "デフォルト", true);
        
        t = terminalStore.create();
        t.trm_base_id = base.f_id;
        t.trm_name = "外部端末"+1;
        t.trm_depot_id = depot.f_id;
        t.trm_number = 1;
      }
      
      // 設定されているものと異なれば設定
      if (!password.equals(t.trm_password)) {
        t.trm_password = password;
        t.write(null);
      }
      // Commits even when the password already matched and nothing was written.
      session.commit(null);
    } finally {
      session.close();
    }
  }

}
