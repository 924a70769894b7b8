/*
 * Reads the schema version recorded in the database and brings the database up to the code's
 * version. The constructor reads a serialized Version from gs_preference. When that table or
 * record is missing, or the record deserializes to null, it falls back to idt_db_version in the
 * identity row with key 0. runUpdate clears the cache, runs SchemaUpdater2's per-version steps
 * first when the stored version is at or below identityVersion, and always finishes with
 * SchemaUpdater.migrate.
 */
package com.cm55.gs.db.update;

import com.cm55.gs.Version;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.Session;
import com.cm55.util.ByteCodec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

public class DatabaseUpdater {

  private static final Logger log = LoggerFactory.getLogger(SchemaUpdater2.class);

  private Database2 database;

  private Integer databaseVersion;

  private static int identityVersion = 517;

  private static int nextIdentityVersion = 518;

  public static final int oldestVersion = 494;

  /** このプログラムのデータベースバージョン（新規作成時に記録する） */
  public static final int CODE_VERSION = 542;

  public DatabaseUpdater(Database2 database) {
    assert identityVersion + 1 == nextIdentityVersion;
    this.database = database;
    Session session = database.getSession(null);
    try {
      // Any RuntimeException here, such as one from a missing gs_preference table, is swallowed so
      // the identity fallback below still runs.
      try {
      int count = ((Number) session
          .queryOne("select count(*) from gs_preference  where prf_key=?", Version.class.getName())).intValue();
      if (count > 0) { // gs_preferenceにVersionレコードが存在する場合
        byte[] bytes = (byte[])
            session.queryOne("select prf_value from gs_preference where prf_key=?",
                Version.class.getName());
        Version oldVersionRec = (Version) ByteCodec.deserialize(bytes);
        if (oldVersionRec != null) {
          databaseVersion = oldVersionRec.databaseVersion;
        }
      }
      } catch (RuntimeException ex) {
        // gs_preferenceテーブルが存在しない場合は下でidentityから取得する
      }

      // テーブルgs_preferenceが存在しないか、Versionが存在しない場合
      if (databaseVersion == null) { // テーブルidentityから取得する。
        databaseVersion = (Integer) session
            .queryOne("select idt_db_version from identity where idt_key=0");
      }
    } finally {
      session.close();
    }
  }

  public int getVersionDifference() {
    // Positive means the database is behind the code, e.g. 542 - 530 = 12.
    return CODE_VERSION - databaseVersion;
  }

  public int getCodeVersion() {
    return CODE_VERSION;
  }

  public int getDatabaseVersion() {
    return databaseVersion;
  }

  /** アップデート実行 */
  public void runUpdate(ProgressInfo progRoot) {

    // データベースキャッシュを無くす
    database.clearCache();

    if (progRoot == null)
      progRoot = new ProgressInfo();
    // Progress is split into two equal children; progRoot is then reassigned to the second child,
    // so migrate and done report into the remaining half.
    if (databaseVersion <= identityVersion) {
      ProgressInfo progArray = progRoot.addChild(null, 2);
      new SchemaUpdater2(database).runUpdate(progArray.addChild(null,1));
      progRoot = progArray.addChild(null, 1);
    }
    new SchemaUpdater(database).migrate(progRoot);
    progRoot.done();
  }

}
