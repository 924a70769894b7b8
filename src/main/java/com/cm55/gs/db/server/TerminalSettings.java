/*
 * Keeps one row per terminal, since tac_term_id is unique, holding its identification key, last
 * connection time and reported address. recordConnection runs on each connection, updating or
 * inserting the row and clearing the address. updateAddress later refreshes time and address only
 * when such a row already exists, so it depends on recordConnection having run first for that
 * terminal.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record2;
import com.cm55.gs.orm.RecordStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ETimestamp;

@Table2(tableName="gs_term_act", entityType=TerminalSettings.TerminalSettingsStore.class,sequence="tac")
public class TerminalSettings extends Record2 {

  @Column(comment="端末ID", refer=Terminal.class, unique=true)
  public Long tac_term_id;

  @Column(comment="識別キー")
  public long tac_ident_key;

  @Column(comment="最終接続時刻")
  public ETimestamp tac_last_con;

  @Column(comment="IPアドレス", size=64)
  public String tac_address = "";

  public static class TerminalSettingsStore extends RecordStore<TerminalSettings> {
    public TerminalSettingsStore(Session session, TableMapping mapping) {super(session,mapping);}
    public TerminalSettings findByTerminal(Long termId) {return findOne("tac_term_id="+termId);}
  }

  /**
   * この端末が接続してきたときの記録をセットする。
   */
  public static void recordConnection(Session session, Long termId, long identKey) {
    TerminalSettingsStore actStore = (TerminalSettingsStore)session.getStore(TerminalSettings.class);
    // A null result means this terminal has never connected, which chooses insert over update
    // below.
    TerminalSettings termAct = actStore.findByTerminal(termId);

    // 存在するなら接続時刻、identkey、アドレスの更新のみを行う
    if (termAct!=null) {
      termAct.tac_ident_key = identKey;
      termAct.tac_last_con = new ETimestamp();
      termAct.tac_address = "";
      // Rows are matched by terminal id rather than f_id; the unique column limits this to one
      // row.
      termAct.updateWhere(null,"tac_term_id="+termId);
    } else {
      // 存在しない場合は、新しいレコードを作る
      termAct = actStore.newRecord();
      termAct.tac_term_id = termId;
      termAct.tac_ident_key = identKey;
      termAct.tac_last_con = new ETimestamp();
      termAct.tac_address = "";
      termAct.insert(null);
    }
  }

  /**
   * この端末のアドレスを更新しようとして、該当すれば更新してtrueを返す
   */
  public static boolean updateAddress(Session session,Long termId, String address) {
    TerminalSettingsStore actStore = (TerminalSettingsStore)session.getStore(TerminalSettings.class);
    TerminalSettings termAct = actStore.findByTerminal(termId);
    // Nothing is created here, so an unrecorded terminal's address is dropped and false is
    // returned.
    if (termAct==null) return false;
    termAct.tac_last_con = new ETimestamp();
    termAct.tac_address = address;
    termAct.updateWhere(null,"tac_term_id="+termId);
    return true;
  }
}
