/*
 * Prepares a record for editing by synchronizing it with its session and reports the outcome as a
 * boolean, showing any session error as a warning over the given shell.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Shell;

public class RecordLocker {

  private static final Logger log = LoggerFactory.getLogger(RecordLocker.class);
  
  private Shell shell;
  private Record record;
  
  public RecordLocker(Shell shell, Record record) {
    this.shell = shell;
    this.record = record;
  }
  
  /**
   * 同期をとる。レコード状態によって戻る値が異なる。
   * NEWLYレコードの場合自動でtrueが返る。
   * 同期に失敗した場合は警告を表示してfalseを返す。
   * 
   * @return ロックに成功した場合true
   */
  public boolean tryLock(Object sender) {
    if (log.isTraceEnabled()) log.trace(
      "lock " + record.getClass() + ", "+record.f_id +", " + record.getEntityState()
    );
    // Deleted records must not reach this method. A NEWLY record has nothing stored yet, so it
    // passes without synchronizing.
    assert record.getEntityState() != Record.EntityStateKind.DELETED;
    if (record.getEntityState() == Record.EntityStateKind.NEWLY) return true;
    // A null error means synchronization succeeded and the result is true; any error is shown to
    // the user and the result is false.
    SessionErr err = record.synchronize(null); // 同期を取る
    if (err != null) {
      MessageDialogs.showWarning(shell, err.toString());
    }
    if (err == null) return true;
    return false; 
  }
}
