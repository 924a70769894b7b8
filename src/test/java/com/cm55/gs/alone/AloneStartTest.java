/*
 * Takes the standalone start's database steps in AloneMain's order against a fresh Firebird
 * database in a new data folder (the server from scripts/firebird.sh): the database is created
 * with its tables, is at the code's version, and holds the price list, depot, terminal and system
 * login; a second start on the same data finds and keeps them as they are.
 */
package com.cm55.gs.alone;

import static org.junit.Assert.*;

import com.cm55.gs.DataFiles;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.checker.DatabaseChecker;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.update.DatabaseUpdater;
import com.cm55.gs.orm.Session;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class AloneStartTest {

  private static Number count(String table) {
    Session s = AppContext.database.openSession(null);
    try {
      return s.queryOne("select count(*) from " + table);
    } finally {
      s.close();
    }
  }

  /** AloneMainの起動時と同じ順で、価格リスト・店舗・端末・システムログインを保証する */
  private static Long ensureStartData() {
    Session s = AppContext.database.getSession();
    try {
      PriceClass.ensureAList(s);
      s.commit(null);
    } finally {
      s.close();
    }
    Long terminalId = Terminal.ensureTerminal(Depot.ensureDepot());
    Staff.ensureStaff();
    return terminalId;
  }

  @Test
  public void firstStartCreatesTheDatabaseAndASecondStartReusesIt() throws Exception {
    // Firebirdサーバ（ユーザfirebird）が書けるデータフォルダ
    File dir = Files.createTempDirectory("alone-start").toFile();
    dir.setWritable(true, false);
    dir.setExecutable(true, false);
    AppContext.appDir = dir;
    AppContext.mode = AppContext.AppMode.STANDALONE;
    RootIds.initialize();

    String path = DataFiles.getDatabaseFile().toString();
    AppContext.database = DbConnector.createDatabase("localhost", path, "sysdba", "masterkey");
    assertTrue(new DatabaseChecker(path, "sysdba", "masterkey").createDatabase(null));
    assertTrue(DataFiles.getDatabaseFile().exists());
    assertEquals(0, new DatabaseUpdater(AppContext.database).getVersionDifference());

    Long terminalId = ensureStartData();
    assertEquals(terminalId, Terminal.getCurrentId());
    assertEquals(1, count("gs_depot").intValue());
    assertEquals(1, count("gs_terminal").intValue());
    assertEquals(1, count("gs_staff").intValue());

    // 二度目の起動：既存のデータベースをそのまま使う（新しいプロセスと同じく現在の端末は未設定）
    AppContext.database.close();
    Terminal.setCurrentUnchecked(null);
    AppContext.database = DbConnector.createDatabase("localhost", path, "sysdba", "masterkey");
    assertEquals(0, new DatabaseUpdater(AppContext.database).getVersionDifference());
    assertEquals(terminalId, ensureStartData());
    assertEquals(1, count("gs_depot").intValue());
    assertEquals(1, count("gs_terminal").intValue());
    assertEquals(1, count("gs_staff").intValue());
    AppContext.database.close();
  }
}
