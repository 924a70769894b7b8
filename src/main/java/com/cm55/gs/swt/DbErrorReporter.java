/*
 * Shows SQL failures to the user in an SWT error dialog. Each dialog text starts with a name that
 * can be changed, then a message from the caller. handle passes only SQLException on to reportSql.
 * For a Firebird exception, the error code is looked up first in the map filled by
 * putErrorMessage, then in a fixed switch. If neither has it, the code and the driver message are
 * shown.
 */
package com.cm55.gs.swt;

import com.cm55.grid.MessageDialogs;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.firebirdsql.jdbc.FBSQLException;

public class DbErrorReporter {

  protected Shell shell;
  protected String name;
  
  public DbErrorReporter(Shell shell, String name) {
    this.shell = shell;
    this.name = name;
  }
  
  public void setName(String name) { this.name = name; }
  
  /**
   * Returns false whether or not anything was reported, because reportSql also always returns
   * false.
   */
  public boolean handle(String message, Exception e) {
    if (e instanceof SQLException) {
      return reportSql(message, (SQLException)e);
    }
    return false;
  }
  
  
  /**
   * Keyed by Firebird error code. Entries here take precedence over the built-in texts in
   * reportSql, and putting the same code again replaces the earlier text.
   */
  private Map<Integer, String> errorMessages = new HashMap<Integer, String>();
  
  public void putErrorMessage(int isc, String msg) {
    errorMessages.put(new Integer(isc), msg);
  }
  
  public boolean reportSql(String message, SQLException e) {
    e.printStackTrace();
    // A null message becomes empty, so the dialog starts with "name:" rather than "name:null".
    if (message == null) message = "";
    
    if (e instanceof FBSQLException) {
      FBSQLException fe = (FBSQLException)e;
      int errorCode = fe.getErrorCode();
      String submsg = errorMessages.get(new Integer(errorCode));
      if (submsg == null) {
        switch (errorCode) {
        case 335544345: case 335544336: 
          submsg = "他端末で更新中です。errorCode=" + errorCode;
          break;
        case 335544466: 
          submsg = "このデータは他から参照されています。errorCode=" + errorCode;
          break;
        case 335544569:
          submsg = "DSQLエラー：プログラムのバグです。errorCode=" + errorCode;
          break;
        case 335544726:
          submsg = "データベースとの接続が切れました。errorCode=" + errorCode;
          break;
        default:
          // Codes with no text, for example 123, give "エラーコード:123", a newline, then the driver
          // message.
          submsg = "エラーコード:" + errorCode + "\n" + e.getMessage();
        }
      }
      MessageDialogs.showError(shell, name + ":" + message + "\n" + submsg);
    } else {
      MessageDialogs.showError(shell, name + ":" + message + "\n" + e.getMessage());
    }
    return false;
  }
}
