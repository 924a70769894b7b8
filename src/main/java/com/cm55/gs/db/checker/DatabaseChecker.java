/*
 * Makes a new, empty database file for the program when none is found at start: the Firebird
 * file itself, the id generator, every table and index that RootIds names, and the identity row
 * marked with the current database version, so that DatabaseUpdater finds nothing to do.
 */
package com.cm55.gs.db.checker;

import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.IdentityKeys;
import com.cm55.gs.db.update.DatabaseUpdater;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.firebird.FirebirdDatabase;
import com.cm55.util.ProgressInfo;

/**
 * データベースの存在確認と新規作成
 */
public class DatabaseChecker {

  private final String path;
  private final String userName;
  private final String password;

  public DatabaseChecker(String path, String userName, String password) {
    this.path = path;
    this.userName = userName;
    this.password = password;
  }

  /**
   * データベースファイルを作成し、全テーブルとインデクスを作る。
   * RootIds.initialize()によりマッピングクラスが設定済みであること。
   * @return 作成できたらtrue
   */
  public boolean createDatabase(ProgressInfo progRoot) throws Exception {
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo steps = progRoot.addChild(null, 3);
    FirebirdDatabase.createDatabase("localhost", path, userName, password);
    steps.inc();
    Database database = DbConnector.createDatabase("localhost", path, userName, password);
    try {
      Session session = database.openSession(null);
      try {
        // 接続と同じUNICODE_FSSを既定にし、varchar(n)をバイトでなくn文字にする
        session.execute("alter database set default character set unicode_fss");
        session.execute("create generator gen_general_id");
        session.commit(null);
        TableMapping.createAllTables(steps.addChild(null, 1), session);
        TableMapping.createAllIndices(steps.addChild(null, 1), session);
        session.executeUpdate(
          "insert into identity (idt_key, idt_ident_key, idt_db_version) values (0, ?, ?)",
          IdentityKeys.generateIdentKey(), DatabaseUpdater.CODE_VERSION);
        session.commit(null);
      } finally {
        session.close();
      }
    } finally {
      database.close();
    }
    progRoot.done();
    return true;
  }
}
