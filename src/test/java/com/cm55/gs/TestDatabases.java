/*
 * Test helper: the Firebird databases the tests create (the server from scripts/firebird.sh), either
 * a new file holding only the tables a test names, or the whole database as the standalone start
 * makes it.
 */
package com.cm55.gs;

import static org.junit.Assert.assertTrue;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.checker.DatabaseChecker;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.firebird.FirebirdDatabase;

import java.io.File;
import java.nio.file.Files;

public final class TestDatabases {

  /** 一時フォルダの新しいデータベースファイル名 */
  public static File tempFile(String prefix) {
    // The nanoTime suffix gives each call a new name, so a file from an earlier run is not reused.
    return new File(System.getProperty("java.io.tmpdir"), prefix + "-" + System.nanoTime() + ".fdb");
  }

  /** 新しいデータベースに、ID用ジェネレータと指定レコードのテーブル（その時のマッピングで）を作る */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public static Database create(File file, Class<?>... tables) throws Exception {
    // The file is first made on the server; the next line connects to it through the program's own
    // connector.
    FirebirdDatabase.createDatabase("localhost", file.getPath(), "sysdba", "masterkey");
    Database database = DbConnector.createDatabase("localhost", file.getPath(), "sysdba", "masterkey");
    Session session = database.openSession(null);
    try {
      session.execute("create generator gen_general_id");
      session.commit(null);
      // Each table comes from its record class's mapping at run time, in the order given.
      for (Class c: tables) TableMapping.getMapping(c).createTable(session);
    } finally {
      // The session is closed even when a step fails. The database is returned open, and the
      // caller closes it.
      session.close();
    }
    return database;
  }

  /** スタンドアロン起動と同じく、新しいデータフォルダに全体のデータベースを作り、価格リスト・店舗・端末・スタッフを保証する */
  public static void createStandalone(String name) throws Exception {
    // Firebirdサーバ（ユーザfirebird）が書けるデータフォルダ
    File dir = Files.createTempDirectory(name).toFile();
    // The false ownerOnly flag grants write and execute to all users, not only the owner.
    dir.setWritable(true, false);
    dir.setExecutable(true, false);
    // These are static fields, so they stay set for every later test in the same JVM until
    // changed.
    AppContext.appDir = dir;
    AppContext.mode = AppContext.AppMode.STANDALONE;
    RootIds.initialize();
    String path = DataFiles.getDatabaseFile().toString();
    AppContext.database = DbConnector.createDatabase("localhost", path, "sysdba", "masterkey");
    assertTrue(new DatabaseChecker(path, "sysdba", "masterkey").createDatabase(null));
    Session s = AppContext.database.getSession();
    try {
      // Committed before the depot, terminal and staff steps. This is the same order as
      // AloneStartTest's start data, where the terminal is made for the ensured depot.
      PriceClass.ensureAList(s);
      s.commit(null);
    } finally {
      s.close();
    }
    Terminal.ensureTerminal(Depot.ensureDepot());
    Staff.ensureStaff();
  }
}
