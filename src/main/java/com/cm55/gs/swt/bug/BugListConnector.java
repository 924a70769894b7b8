/*
 * Reads the bug-list connection setting stored in the default database and either lets the user
 * edit it or checks that a database can be reached with it. editConnectionString loads the config
 * through the caller's session, shows an input dialog prefilled with the current string, and saves
 * only when the dialog returns text. connect loads the config through a short session it closes
 * itself, builds a separate database when the string is not blank, and test-opens a session before
 * returning a new BugListPanel; each failure shows a message and returns null.
 */
package com.cm55.gs.swt.bug;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.intf.RMIClient;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;

public class BugListConnector  {

  private static final Log log = LogFactory.getLog(BugListConnector.class);
  
  /**
   * BugListConfigのconnectionStringを変更する
   */
  public static void editConnectionString(Shell shell, Session session) {
    BugListConfig setting = BugListConfig.load(session);
    String input = InputDialogs.showInput(shell, "バグリスト接続設定", "バグリスト接続設定　host path user pass\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000", setting.connectionString);
    if (input == null) return;
    setting.connectionString = input;
    BugListConfig.save(session, setting);
  }
  
  public static BugListPanel connect(final Shell shell, RMIClient rmi) {
    
    // デフォルトデータベースへの接続セッションを作る
    Database2 db = AppContext.database;
    Session s = db.openSession(null);

    // BugListConfigをロードし、接続文字列を取得する
    BugListConfig setting;
    try {
      setting = BugListConfig.load(s);
    } finally {
      s.close();
    }
    
    // 設定が空でない そして文字列コネクタで接続できる
    if (StringUtil.blankToNull(setting.connectionString) != null) {
      // Fields are split on single spaces and taken in order as host, path, user and password;
      // anything after the fourth is ignored, and fewer than four stops with a message.
      String values[] = setting.connectionString.split(" ");
      if (values.length < 4) {
        MessageDialogs.showInfo(shell, "接続文字列に誤りがあります");
        return null;
      }
      if (log.isTraceEnabled()) {
        // パスワードはログに出さない
        log.trace("newDB " + values[0] + "," + values[1] + "," + values[2] + ",****");
      }
      db = DbConnector.createDatabase(values[0], values[1], values[2], values[3]);
    }
    // Whichever database db now holds, the default or the newly built one, is checked by opening
    // and closing a session; only a DbException counts as a failed connection.
    try {
      Session s2 = db.openSession(null);
      s2.close();
    } catch (DbException ex) {
      MessageDialogs.showInfo(shell, "接続できません：" + setting.connectionString);
      return null;
    }
    return new BugListPanel();
  }
}
