/*
 * The journal of one transaction level of a session: which records it inserted, updated and
 * deleted. A session keeps one for its top level and one per save point, appends a save point's
 * journal to its parent when the save point commits, and hands the collected changes to its
 * listener at commit. TrxJournal is the implementation.
 */
package com.cm55.gs.orm;

import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.trx.TrxJournal;
import com.google.inject.ImplementedBy;

@ImplementedBy(TrxJournal.class)
public interface Transaction2 {

  /** 名前を付け、記録を空にして始める */
  public Transaction2 setTitle(String title);

  public Transaction2 recordInserted(Record rec);

  public Transaction2 recordUpdated(Record rec);

  public Transaction2 recordDeleted(Record rec);

  /** 別の記録をこの記録に加える */
  public Transaction2 append(Transaction2 other);

  /** 記録を空にする */
  public Transaction2 clear();

  /** 記録を取り出し、空の記録で続ける */
  public TrxData takeTrxData();
}
