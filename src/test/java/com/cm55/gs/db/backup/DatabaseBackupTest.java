/*
 * Backs up a Firebird database that the test creates (the server from scripts/firebird.sh) with
 * the program's DatabaseBackup, as SA版 > バックアップ does, restores the backup to a new file as
 * システム > リストア does, and reads the stored row back from the restored database; a restore
 * from a backup file that is not there fails and leaves no database behind.
 */
package com.cm55.gs.db.backup;

import static org.junit.Assert.*;

import com.cm55.gs.db.DbConnector;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.firebird.FirebirdDatabase;

import java.io.File;

import org.junit.After;
import org.junit.Test;

public class DatabaseBackupTest {

  private final File dir = new File(System.getProperty("java.io.tmpdir"));
  private final String stem = "backup-test-" + System.nanoTime();
  private final File fdb = new File(dir, stem + ".fdb");
  private final File fbk = new File(dir, stem + ".fbk");
  private final File restored = new File(dir, stem + "-restored.fdb");

  @After
  public void deleteFiles() {
    fdb.delete();
    fbk.delete();
    restored.delete();
  }

  @Test
  public void backupRestoresIntoANewDatabase() throws Exception {
    FirebirdDatabase.createDatabase("localhost", fdb.getPath(), "sysdba", "masterkey");
    Database database = DbConnector.createDatabase("localhost", fdb.getPath(), "sysdba", "masterkey");
    try {
      Session session = database.openSession(null);
      try {
        session.execute("create table bk_item (name varchar(20))");
        session.commit(null);
        session.execute("insert into bk_item (name) values (?)", "apple juice");
        session.commit(null);
      } finally {
        session.close();
      }
      new DatabaseBackup().backup(database, fbk);
    } finally {
      database.close();
    }
    assertTrue(fbk.length() > 0);

    new DatabaseBackup().restoreFile(fbk, restored);
    Database copy = DbConnector.createDatabase("localhost", restored.getPath(), "sysdba", "masterkey");
    try {
      Session session = copy.openSession(null);
      try {
        QueryResult qr = session.queryResult("select name from bk_item");
        assertTrue(qr.next());
        assertEquals("apple juice", qr.getString(0));
        assertFalse(qr.next());
        qr.close();
      } finally {
        session.close();
      }
    } finally {
      copy.close();
    }
  }

  @Test
  public void restoreOfAMissingBackupFailsAndLeavesNoDatabase() {
    try {
      new DatabaseBackup().restoreFile(fbk, restored);
      fail("restored from a backup that is not there");
    } catch (Exception expected) {
    }
    assertFalse(restored.exists());
  }
}
