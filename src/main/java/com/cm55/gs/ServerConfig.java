/*
 * Holds the setting keys, default values and file names that the server and the terminal share,
 * and resolves every file location under the application root taken from AppContext.appDir. The
 * database and backup paths are rebuilt on each call. The log, web module and library directories
 * are built once and cached, so a later change to AppContext.appDir does not move them.
 */
package com.cm55.gs;

import com.cm55.gs.config.AppContext;

import java.io.File;

/**
 * ServerとTerminalで共用する設定だとか、定数だとかを定義する。
 * 
 */
public class ServerConfig {

  public static final String LICENSE_KEY = "license";

  
  public static final String TERMINAL_JAR_NAME = "terminal.jar";
  
  public static final String TERM_STARTER_CLASS = " com.cm55.gs.rmi.client.TermStarter";


  /** システムパスワードのキー */
  public static final String SYS_PASSWORD_KEY = "sysPassword";

  public static final String EXT_ONE_PASS_KEY = "extOnePass";

  /** サーバ識別子のキー */
  public static final String SERVER_IDENT_KEY = "serverIdent";

  /** データベースユーザ名のキー */
  public static final String DB_USER_NAME_KEY = "dbUserName";

  /**
   * Settings key for the database password, used together with DB_USER_NAME_KEY.
   */
  public static final String DB_PASSWORD_KEY = "dbPassword";

  /** Webサーバポートのキー */
  public static final String WEB_SERVER_PORT_KEY = "webServerPort";

  public static final String TESTRUN_KEY = "testrun";
  
  /** RMIポートのキー */
  public static final String RMI_PORT_KEY = "rmiPort";

  /** ハートビートタイムアウト値(秒)のキー */
  public static final String HEART_BEAT_TIMEOUT_KEY = "heartBeatTimeout";

  /** ハートビート間隔値(秒)のキー */
  public static final String HEART_BEAT_INTERVAL_KEY = "heartBeatInterval";

  /** 自動バックアップを有効にするか */
  public static final String ENABLE_BACKUP_KEY = "enableBackup";

  /** システムユーザ */
  public static final String SYSDBA_NAME = "sysdba";

  /** マスターキー */
  public static final String MASTER_KEY_NAME = "masterkey";

  /** デフォルトのWebサーバポート */
  public static final int DEFAULT_WEB_SERVER_PORT = 8080;

  /**
   * Default value false for boolean settings.
   */
  public static final boolean DEFAULT_FLAG_FALSE = false;
  
  /** デフォルトのRMIポート */
  public static final int DEFAULT_RMI_PORT = 4455;

  /** デフォルトのハートビートタイムアウト値(秒) */
  public static final int DEFAULT_HEART_BEAT_TIMEOUT = 180;

  /** デフォルトのハートビート間隔(秒) */
  public static final int DEFAULT_HEART_BEAT_INTERVAL = 60;

  /** 支店名の設定キー */
  public static final String BRANCH_NAME_KEY = "branchName";

  /**
   * Default value true for boolean settings.
   */
  public static final boolean DEFAULT_FLAG_TRUE = true;

  /** クライアントアドレスのキー */
  public static final String CLIENT_ADDR_KEY = "clientAddr";

  /** データベースファイル名 */
  public static final String DATABASE_FILE_NAME = "gsdb.fdb";

  /** バックアップファイル名 */
  public static final String BACKUP_FILE_NAME = "gsdb.fbk";

  /** ログファイル名 */
  public static final String LOG_FILE_NAME = "gs.log";

  /** nbackupアプリ関連 */
  public static final String NBACKUP_DIR_NAME = "nbackup";
  /**
   * Executable name; it is the same string as NBACKUP_DIR_NAME.
   */
  public static final String NBACKUP_EXE_NAME = "nbackup";
  
  /** アプリケーションのルートディレクトリ */
  private static File appDir;

  /** Webモジュールディレクトリ */
  private static File webModuleDir;

  /**
   * Cached lib directory, set on the first getLibDir call and never reset.
   */
  private static File libDir;

  /**
   * Cached log directory, set on the first getLogDir call and never reset.
   */
  private static File logDir;
  
  /**
   * Reads AppContext.appDir on every call and keeps no copy. Every path below is built on this
   * result, so that field must be set first. With a null parent, new File(parent, name) gives a
   * path relative to the working directory.
   */
  public synchronized static File getRootDir() {
    return AppContext.appDir;
  }

  /**
   * Built fresh on each call, so it follows the current root; a root of /app gives /app/gsdb.fdb.
   */
  public static File getDatabaseFile() {
    return new File(getRootDir(), DATABASE_FILE_NAME);
  }

  public static File getBackupFile() {
    return new File(getRootDir(), BACKUP_FILE_NAME);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance. Only the File object is
   * made; no directory is created on disk.
   */
  public synchronized static File getLogDir() {
    if (logDir == null) logDir = new File(getRootDir(), "log");
    return logDir;
  }
  
  public synchronized static File getWebModuleDir() {
    if (webModuleDir == null) webModuleDir = new File(getRootDir(), "WebModule");
    return webModuleDir;
  }

  public synchronized static File getLibDir() {
    if (libDir == null) libDir = new File(getRootDir(), "lib");
    return libDir;
  }
  
  /**
   * Not cached, but it resolves under the cached lib directory, as root/lib/win32_x86.
   */
  public static File getNativeLibDir() {
    return new File(getLibDir(), "win32_x86");
  }
  
  public static String findLibrary(String libname) {
    // mapLibraryName adds the platform prefix and suffix. On Windows "foo" becomes "foo.dll", so
    // the result there is root/lib/win32_x86/foo.dll.
    String filename = System.mapLibraryName(libname);
    return new File(getNativeLibDir(), filename).toString();    
  }
}
