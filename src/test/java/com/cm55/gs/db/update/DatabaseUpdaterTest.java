/*
 * Runs the database version steps on a Firebird database that the test creates (the server from
 * scripts/firebird.sh): a database left at version 539 with the tables those steps alter is
 * brought to the program's version, each step's column appears, and the stored version is the
 * program's afterwards. The tables that get a not-null column stay empty: Firebird 3 refuses such a
 * column on a table with rows, which the steps (written for an older server) don't provide for.
 */
package com.cm55.gs.db.update;

import static org.junit.Assert.*;

import com.cm55.gs.db.DbConnector;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.firebird.FirebirdDatabase;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseUpdaterTest {

  private static File file;
  private static Database database;

  @BeforeClass
  public static void createDatabase() throws Exception {
    file = new File(System.getProperty("java.io.tmpdir"), "update-test-" + System.nanoTime() + ".fdb");
    FirebirdDatabase.createDatabase("localhost", file.getPath(), "sysdba", "masterkey");
    database = DbConnector.createDatabase("localhost", file.getPath(), "sysdba", "masterkey");
    Session session = database.openSession(null);
    try {
      for (String sql: new String[] {
          "create table identity(idt_key integer not null primary key, idt_db_version integer not null)",
          "create table gs_preference(f_id numeric(18) not null primary key, f_rec_version integer not null,"
            + " prf_key varchar(200) not null, prf_value blob)",
          "create table gs_goods(f_id numeric(18) not null primary key)",
          "create table gs_inv_underflow(f_id numeric(18) not null primary key)",
          "create table gs_goods_group(f_id numeric(18) not null primary key)"}) {
        session.execute(sql);
        session.commit(null);
      }
      session.execute("insert into identity values(0, ?)", 539);
      session.execute("insert into gs_goods values(1)");
      session.commit(null);
    } finally {
      session.close();
    }
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void stepsBringAnOlderDatabaseToTheProgramsVersion() {
    DatabaseUpdater updater = new DatabaseUpdater(database);
    assertEquals(539, updater.getDatabaseVersion());
    assertEquals(DatabaseUpdater.CODE_VERSION - 539, updater.getVersionDifference());

    updater.runUpdate(null);

    Session session = database.openSession(null);
    try {
      assertEquals(DatabaseUpdater.CODE_VERSION,
          ((Number)session.queryOne("select idt_db_version from identity where idt_key=0")).intValue());
      // 540, 541, 542: the new columns are there
      assertEquals((Object)0L, session.queryOne("select count(*) from gs_inv_underflow where iuf_checked=0"));
      assertNull(session.queryOne("select gds_remarks from gs_goods"));
      assertEquals((Object)0L, session.queryOne("select count(*) from gs_goods_group where ggr_flags=0"));
    } finally {
      session.close();
    }
    assertEquals(0, new DatabaseUpdater(database).getVersionDifference());
  }

  @Test
  public void aDatabaseWithoutPreferenceTableIsReadFromIdentity() throws Exception {
    File old = new File(System.getProperty("java.io.tmpdir"), "update-test-" + System.nanoTime() + ".fdb");
    FirebirdDatabase.createDatabase("localhost", old.getPath(), "sysdba", "masterkey");
    Database db = DbConnector.createDatabase("localhost", old.getPath(), "sysdba", "masterkey");
    try {
      Session session = db.openSession(null);
      try {
        session.execute("create table identity(idt_key integer not null primary key, idt_db_version integer not null)");
        session.commit(null);
        session.execute("insert into identity values(0, ?)", 539);
        session.commit(null);
      } finally {
        session.close();
      }
      DatabaseUpdater updater = new DatabaseUpdater(db);
      assertEquals(539, updater.getDatabaseVersion());
    } finally {
      db.close();
      old.delete();
    }
  }
}
