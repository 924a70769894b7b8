/*
 * Backs up and restores a Firebird database file through FBBackupManager, using the pure Java
 * connection type. Host, user and password start with built-in defaults and can be set fluently.
 * backup instead copies them, along with the file path, from the database's SqlAdapter. Both
 * operations delete the target file first and delete it again on failure.
 */
package com.cm55.gs.db.backup;

import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.SqlAdapter;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;

import org.firebirdsql.gds.impl.GDSType;
import org.firebirdsql.management.FBBackupManager;

/**
 * バックアップ作業。
 *
 */
public class DatabaseBackup {
  
  private static final Logger log = LoggerFactory.getLogger(DatabaseBackup.class);
  
  protected String userName = "sysdba";
  
  protected String password = "masterkey";
  
  protected String hostName = "localhost";
  
  public DatabaseBackup() {
  }
  
  public String getHostName() {
    return hostName;
  }
  
  public String getUserName() {
    return userName;
  }
  
  public String getPassword() {
    return password;
  }
 
  public DatabaseBackup setHostName(String value) {
    hostName = value;
    return this;
  }
  
  public DatabaseBackup setUserName(String value) {
    userName = value;
    return this;
  }
  
  public DatabaseBackup setPassword(String value) {
    password = value;
    return this;
  }

  public void backup(Database2 db, File fbk) throws Exception {
    SqlAdapter et = db.getErrorTranslator();
    // These setters overwrite the instance's connection settings, so the copied values remain in
    // effect for later backupFile or restoreFile calls on the same object.
    setHostName(et.getHost());
    setUserName(et.getUserName());
    setPassword(et.getPassword());
    File fdb = new File(et.getPath());
    backupFile(fdb, fbk);
  }
  
  public void backupFile(File fdb, File fbk) throws Exception {
    // 前のバックアップがあったら消しておく
    fbk.delete();

    FBBackupManager backupManager;
    backupManager = new FBBackupManager(GDSType.getType("PURE_JAVA"));
    backupManager.setHost(hostName);
    backupManager.setDatabase(fdb.getAbsolutePath());
    backupManager.setUser(userName);
    backupManager.setPassword(password);
    backupManager.setBackupPath(fbk.getAbsolutePath());
    
    try {
      backupManager.backupDatabase();
      // Checking the file afterwards turns a run that reported no error but wrote nothing into a
      // failure.
      if (!fbk.exists()) throw new RuntimeException("Backup Failed(No Disk Space?)");
    }
    catch (Exception ex) {
      log.error("Could not backup to " + fbk, ex);
      // The partial backup is removed, and then the original exception is rethrown to the caller.
      fbk.delete();
      throw ex;
    }
  }

  public void restoreFile(File fbk, File fdb) throws Exception {
    
    if (log.isTraceEnabled()) log.trace(" start "+new ETimestamp());
    // The restore target is deleted before anything else, so an existing database file at fdb is
    // lost even if the restore then fails.
    fdb.delete();
    
    // リストアの実行
    FBBackupManager backupManager;
    backupManager = new FBBackupManager(GDSType.getType("PURE_JAVA"));
    backupManager.setUser(userName);
    backupManager.setPassword(password);
    backupManager.setHost(hostName);
    backupManager.setBackupPath(fbk.getAbsolutePath());
    backupManager.setDatabase(fdb.getAbsolutePath());

    try {
      backupManager.restoreDatabase();
      // As with backup, a missing output file after an apparently successful restore is treated as
      // a failure and goes through the catch below.
      if (!fdb.exists()) throw new RuntimeException("Restore Failed(No Disk Space?)");
      if (log.isTraceEnabled()) log.trace("end "+new ETimestamp());
    }
    catch (Exception ex) {
      fdb.delete();
      throw ex;
    }
  }
}
