/*
 * Lists the error entries stored in br_system_error, each joined to its terminal's name and sorted
 * oldest first, and lets a caller read or delete them by row index. The rows are fetched lazily on
 * first use and then cached. Deleting a row drops the cache, so the next call reloads from the
 * database.
 */
package com.cm55.gs.bl.errorlog;

import com.cm55.gs.db.br.ErrorRecord;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * ジョブスレッドによって記録されたエラー一覧を管理する。
 */
public class ErrorLog {

  private static final Logger log = LoggerFactory.getLogger(ErrorLog.class);
  
  private Session session;
  
  public ErrorLog(Session session){
    this.session = session;
  }
  
  /** ジョブスレッドにより記録されたエラーのリスト */
  private SystemError[] records;
  
  public int size() {
    ensureLoaded();
    return records.length;
  }
  
  public SystemError getRow(int row) {
    ensureLoaded();
    return records[row];
  }
  
  /** もし必要なら、エラーのリストをデータベースからロードする。 */
  private void ensureLoaded() {
    if (records != null) return;
    // Runs once per cache fill. The left outer join keeps errors whose terminal id has no
    // gs_terminal row; those rows get a null terminalName.
    records = session.createQuery(SystemError.class,
      "select :id=SSE.f_id,:timestamp=sse_timestamp,:terminalName=trm_name,:version=sse_version"
      + " from br_system_error SSE"
      + " left outer join gs_terminal TRM on TRM.f_id=sse_terminal_id"
      + " order by sse_timestamp"
    ).toArray();
    // Each row needs the session so that getRecord and delete can look up its record by id.
    for (SystemError slot: records) slot.session = session;
  }
  
  public void delete(int row) {
    ensureLoaded();
    try{
      records[row].delete();
      // Clears the cache so that row indexes are renumbered by the next reload.
      records = null;
    } catch (Exception ex){
      // Logged instead of thrown, which would end the event loop; the reload still shows the row.
      log.error("Could not delete error of row " + row, ex);
      records = null;
    }
  }
  
  @BeanMarker
  public static class SystemError {
    
    Session session;
    
    public Long id;
    /** タイムスタンプ。ジョブスレッドがエラーを記録した時点 */
    public ETimestamp timestamp;
    /** 端末登録名。記録時点の値が保存されている */
    public String terminalName;
    /** クライアントバージョン。記録時点の値が保存されている */
    public String version;
    
    public ErrorRecord getRecord() {
      return (ErrorRecord)session.getById(id);
    }

    /** このエラーのレコードを削除する */
    private void delete() {
      session.getById(id).delete(null);
    }
  
  }
  
}
