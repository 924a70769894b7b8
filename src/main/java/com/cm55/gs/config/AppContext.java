/*
 * Holds process-wide settings as static fields: directories, server connection data, RMI
 * endpoints, the run mode and the database, set at startup and read from anywhere. Only
 * setDirFromClass has logic; it derives appDir from the location a class was loaded from.
 */
package com.cm55.gs.config;

import com.cm55.gs.intf.RMIClient;
import com.cm55.gs.intf.RMIServer;
import com.cm55.gs.intf.ServerConfiguration;
import com.cm55.gs.orm.Database2;
import com.cm55.util.CodeLocation;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;

public class AppContext {

  /**
   * 指定クラスの格納場所を取得し、それがディレクトリでなければ（jarなど）
   * その親ディレクトリをappDirとして設定する。
   * 
   * @param clazz 格納場所を調べるクラス
   */
  public static void setDirFromClass(Class<?> clazz) {
    URL url = CodeLocation.locationOf(clazz);
    String fileString = url.getFile().toString();

    // URLDecoder.decodeは、URLデコードを行う。plusは空白に戻される。
    try {
      // Turns escapes such as %20 in the URL path back into characters; on failure the
      // still-encoded path is used.
      fileString = URLDecoder.decode(fileString, "UTF-8");
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    File file = new File(fileString);
    // For a class loaded from /opt/app/lib/app.jar, appDir becomes /opt/app/lib. For a class
    // directory, appDir keeps its default, the working directory.
    if (!file.isDirectory()) appDir = file.getParentFile();
  }

  /** アプリケーションディレクトリ(jar, war,classファイルのあるディレクトリ */
  public static File appDir = new File(System.getProperty("user.dir"));
  
  
  /** サーバが接続されたかどうかのフラグ。クライアントの場合にのみ意味を持つ。 */
  public static boolean connected;
  
  /** デバッグモードが有効 */
  public static boolean debugEnabled;
  
  /** クライアント側のRMI管理。クライアントの場合にのみ意味を持つ。 */
  public static RMIClient rmiClient;
  
  /** データベースやその他のサーバデータが格納されるディレクトリ。クライアント、サーバとも。 */
  public static File dataDir;
  
  /** サーバが使用するホスト名。クライアントの場合にのみ意味を持つ。 */
  public static String serverHost;
  
  /** サーバのRMI接続シーケンスをホストする */
  public static RMIServer rmiServer;
  
  /** サーバの名称 */
  public static String serverName;
    
  /** サーバがデータ交換に使用するRMIポート番号 */
  public static int serverPort;
  
  /** 動作モード */
  public static AppMode mode;
  
  /** バージョン */
  public static String versionString;
  
  public static enum AppMode {
    STANDALONE("スタンドアロン版"),
    INTERNAL("ネットワーク版内部端末"),
    EXTERNAL("ネットワーク版外部端末"),
    SERVER("サーバ");

    /**
     * Japanese display label for the mode.
     */
    public final String desc;
    
    AppMode(String desc) {
      this.desc = desc;
    }
  }
  
  /** 検査タイムアウト秒数 */
  public static int timeoutSeconds = 60;
  
  /** サーバにデバグログを送信すべき */
  public static volatile boolean sendLogToServer;
  
  /** データベース設定 */
  public static Database2 database;
  
  public static ServerConfiguration serverConfig;

  /** テスト実行（起動引数 -testrun） */
  public static boolean testRun;

  /** 同じサーバに接続する端末の設定を分ける枝名（起動引数 -branchName） */
  public static String branchName;

  /** サーバ接続時のパスワード（起動引数 -sysPassword） */
  public static String sysPassword;

  /** 外部端末のサーバ接続のハートビート間隔（起動引数 -heartBeatInterval） */
  public static int heartBeatInterval;
}
