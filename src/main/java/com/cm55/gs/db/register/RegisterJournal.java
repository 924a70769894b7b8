/*
 * Record of the table gs_regi_journal (レジジャーナル). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its レジセッション only, and takes
 * the default store.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レジジャーナル
 */
@Table2(tableName="gs_regi_journal", sequence="rjn", comment="レジジャーナル")
public class RegisterJournal extends Record {

  /** レジセッションID */
  @Column(references=RegisterSession.class, comment="レジセッションID", indexed=true)
  public Long rjn_register_session_id;
}
