/*
 * Holds the database's identity row, the one with idt_key 0. It carries a random identifier, a
 * database version and the highest primary-side transaction id accepted so far. getIdentity finds
 * that row or inserts it. setServerIdent opens its own session, sets the identifier, calls save
 * and closes the session. The primary transaction id is read and written by direct SQL, not
 * through the record.
 */
package com.cm55.gs.db;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

import java.util.Random;

/**
 * このデータベースの認識子
 *
 */
@Table2(tableName="identity", entityType=IdentityKeys.Store.class,
  sequence="idt"
)
public class IdentityKeys extends Record2 {

  /**
   * レコード識別キー
   */
  @Column(primaryKey=true, comment="レコード識別キー")
  public int   idt_key;

  /**
   * 本データベースの認識子。
   */
  @Column(comment="このデータベースの識別子")
  public int idt_ident_key;

  /**
   * 最新のデータベース自体のバージョン
   */
  @Column(comment="データベースバージョン")
  public int idt_db_version;

  /**
   * プライマリ側トランザクションのうち、受け入れ済みの最大のID
   */
  @Column(comment="プライマリ側トランザクション受け入れ済みMaxID", nullable=true)
  public Long idt_primary_trx_id;

  /** 正のランダムなidentKeyを生成 */
  public static int generateIdentKey() {
    // Draws until a value greater than zero comes up, discarding zero and negatives. About half of
    // all draws qualify, so the loop ends quickly.
    Random random = new Random();
    for (;;) {
      int value = random.nextInt();
      if (value > 0) return value;
    }
  }

  /**
   * このデータベースの認識データを保存するのに使用される
   */
  public static final class Store extends RecordStore<IdentityKeys> {

    public Store(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    public IdentityKeys findIdentity() {
      // idt_key is the primary key, so at most one row matches.
      IdentityKeys[] recs = getWhere(null, "idt_key=0");
      if (recs.length > 0) return recs[0];
      return null;
    }

  }

  /**
   * IDレコードを取得する。存在しない場合は生成する。
   */
  public static IdentityKeys getIdentity(Session session) {
    Store store = (Store)session.getRelated(IdentityKeys.class);
    IdentityKeys rec = store.findIdentity();
    // When no row exists, a new record is inserted and returned.
    if (rec == null) {
      rec = store.newRecord();
      rec.insert(null);
    }
    return rec;
  }

  /**
   * IDレコードを保存する。
   * @param rec
   */
  public static void save(Session s, IdentityKeys rec) {
    rec.updateWhere(null, "idt_key=0");
  }

  public static Long getPrimaryTrxId(Session session) {
    // The column is nullable, so this can return null before any id has been set.
    return (Long) session.queryOne("select idt_primary_trx_id from identity where idt_key=0");
  }

  public static void setPrimaryTrxId(Session session, Long id) {
    // The statement has no WHERE clause, so it sets the column on every row of identity. The id is
    // written into the text, and a null id becomes SQL NULL.
    session.queryInt("update identity set idt_primary_trx_id=" + id);
  }

  public static void setServerIdent(int serverIdent) {
    // The session comes from AppContext.database and is closed in the finally block even if a step
    // throws.
    Session session = AppContext.database.createSession();
    try {
      IdentityKeys rec = getIdentity(session);
      rec.idt_ident_key = serverIdent;
      save(session, rec);
      session.commit(null);
    } finally {
      session.close();
    }
  }
}
