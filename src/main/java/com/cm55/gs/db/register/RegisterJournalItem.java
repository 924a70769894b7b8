/*
 * Record of the table gs_regi_journal_item (レジジャーナル明細). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its レジジャーナル only, and takes
 * the default store.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * レジジャーナル明細
 */
@Table2(tableName="gs_regi_journal_item", sequence="rji", comment="レジジャーナル明細")
public class RegisterJournalItem extends Record {

  /** レジジャーナルID */
  @Column(references=RegisterJournal.class, comment="レジジャーナルID", indexed=true)
  public Long rji_register_journal_id;
}
