/*
 * Starts the terminal program from its arguments: server host, port, "internal" or "external",
 * then mode-specific values and flags. Startup runs in a fixed order through static AppContext
 * fields: parse arguments, connect to the server and pick the per-server data directory, run the
 * mode's starter, check the database version, register a shutdown hook, load settings, and open
 * the main form. A notification callback from the server and an error handler on the SWT event
 * loop both end the process with status 1. Most startup failures show a dialog on a hidden startup
 * shell and exit with status 1.
 */
package com.cm55.gs.term;

import com.cm55.grid.Colors;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.License;
import com.cm55.gs.InjectorHolder;
import com.cm55.gs.SysConfig;
import com.cm55.gs.Version;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ErrorRecord;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.intf.RMIServerNotification;
import com.cm55.gs.lic.LicenseKeeper;
import com.cm55.gs.log.ClientLog4jSetting;
import com.cm55.gs.log.LogInitializer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.DisplayLoop;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.gs.term.swt.ClientMainForm;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ThrowableUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lipermimod.LipeRMIException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 *
 * 端末プログラムの起動。
 *
 * 起動引数は下記の通り。
 *
 * 引数1:サーバホスト名
 * 引数2:ポート
 * 引数3: "internal"/"external"
 *
 */
public class TerminalLauncher {
  static {
    // Static initializers run in textual order, so logging is initialized before the logger field
    // below is created.
    LogInitializer.initialize();
  }

  private static final Logger log = LoggerFactory.getLogger(TerminalLauncher.class);

  private static final String INTERNAL_TYPE = "internal";
  private static final String EXTERNAL_TYPE = "external";

  private static final String SERVER_DIR_PREFIX = "SVR-";

  public static void main(String[] args) {
    new TerminalLauncher().run(args);
  }

  public void run(String[] _args) {

    // Copied into an ArrayList because the list returned by Arrays.asList cannot remove elements;
    // arguments are consumed from the front.
    List<String> argList = new ArrayList<String>(Arrays.asList(_args));

    // **********************************************************
    //
    // 最初にセキュリティ・マネージャをクリアします。
    // ************************************************

    System.setSecurityManager(null);

    RootIds.initialize();

    // **********************************************************
    // SWTの準備
    // ************************************************

    Display display = new Display();
    MessageDialogs.initDisplay(display);

    // Hidden parent shell for dialogs shown during startup; it is disposed once the main form is
    // about to open.
    Shell startupShell = new Shell(display, SWT.NONE);
    startupShell.setText("商品スタッフII");

    Colors.setDisplay(display);

    // **********************************************************
    //
    // 第1,第2引数にホストアドレスとポートを指定します。
    // 次の引数に端末（INTERNAL/EXTERNAL）の種類を指定します。
    //
    // **********************************************************

    AppContext.serverHost = argList.remove(0);
    // A missing argument throws IndexOutOfBoundsException and a non-numeric port throws
    // NumberFormatException; neither is caught here.
    AppContext.serverPort = Integer.parseInt(argList.remove(0));
    String type = argList.remove(0);

    // The match is case-sensitive, so "Internal" goes to the error branch.
    if (type.equals(INTERNAL_TYPE)) {
      startInternal(argList, startupShell);
    } else if (type.equals(EXTERNAL_TYPE)) {
      startExternal(argList, startupShell);
    } else {
      MessageDialogs.showError(startupShell, "起動フラグエラー");
      System.exit(1);
    }

    // **********************************************************
    // データベースのバージョンを確認します。内部・外部端末とも
    // ************************************************

    checkDatabaseVersion(startupShell);

    // Closes the RMI client when the JVM shuts down, including the System.exit calls made later.
    // It is registered only after the version check, so exits before this point do not run it.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        closeClient();
      }
    });

    // ************************************************
    // システム設定をロードします。
    // ************************************************

    SysConfig.load();

    // ************************************************
    // log4jにクライアントの設定を行う
    // ************************************************

    ClientLog4jSetting.start();
    // Needs AppContext.rmiClient, which connectServer set during the mode-specific startup.
    WindowFrame.init(display, AppContext.rmiClient);

    startupShell.dispose();

    ClientMainForm form = new ClientMainForm(display);
    Shell shell = form.shell;
    shell.open();

    // Server-initiated events: on shutdown the database is released, then the notice and exit are
    // handed to MessageDialogs.invokeLater; the other event dumps every thread's stack.
    AppContext.rmiClient.setServerNotificationCallback(new RMIServerNotification() {

      @Override
      public void serverShutdown() {
        if (log.isTraceEnabled()) log.trace("RMIServerNotification#serverShutdown");
        AppContext.database.release();
        MessageDialogs.invokeLater(new Runnable() {
          @Override
          public void run() {
            MessageDialogs.showInfo(shell, "サーバが停止しました：" + new EDate() + " " + new ETime());
            System.exit(1);
          }
        });
      }

      @Override
      public void stackTraceExit() {
        if (log.isTraceEnabled()) log.trace("RMIServerNotification#stackTraceExit");
        // スタックトレースを出力
        StringBuilder buf = new StringBuilder();
        // Each thread line is followed by its frames as "  at ..." lines. The dump is printed,
        // recorded through ErrorRecord, and the process exits with status 1.
        Map<Thread, StackTraceElement[]> m = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> e: m.entrySet()) {
          Thread thread = e.getKey();
          StackTraceElement[] traces = e.getValue();
          buf.append(thread + "\n");
          for (StackTraceElement oneTrace: traces) {
            buf.append("  at " + oneTrace + "\n");
          }
        }
        System.out.println(buf);
        ErrorRecord.log(AppContext.database, Terminal.getCurrentId(), buf.toString());
        System.exit(1);
      }
    });

    // setInstance returns the loop it was given, so the call chains into runEventLoop. Once the
    // event loop returns, the process exits with status 0.
    DisplayLoop.setInstance(new DisplayLoop() {
      @Override
      protected void onError(Shell shell, Throwable th) {
        handleError(shell, th);
      }
    }).runEventLoop(shell);

    if (log.isTraceEnabled()) log.trace("exit from dispatch loop");
    System.exit(0);
  }

  protected static void handleError(Shell shell, Throwable th) {
    // Communication errors exit at once, without recording anything in the database.
    if (th instanceof LipeRMIException) {
      MessageDialogs.showError(shell, "サーバとの通信が切れました");
      System.exit(1);
    }

    StringBuilder buf = new StringBuilder();
    buf.append("エラーが発生しました。プログラムを終了します。\n");
    // エラーをデータベースに記録する
    if (ErrorRecord.log(AppContext.database, Terminal.getCurrentId(), th)) {
      buf.append("エラー内容はデータベースに記録されました。\n");
    } else {
      buf.append("エラー内容は記録されませんでした。ログを表示してください\n");
    }

    // The message shown comes from the throwable returned by ThrowableUtil.unwrap, while the
    // database record above was made from the original.
    th = ThrowableUtil.unwrap(th);
    if (th.getMessage() != null) {
      buf.append("※" + th.getMessage());
    }
    th.printStackTrace();
    MessageDialogs.showError(shell, buf.toString());
    System.exit(1);
  }

  private static void closeClient() {
    AppContext.rmiClient.close();
  }

  private static void checkDatabaseVersion(Shell startupShell) {
    Session session = AppContext.database.openSession(null);
    try {
      Version version = DbUtil.getInstance(session, Version.class, true);
      // The stored version must equal 542, the value the message shows as the client side. Any
      // other value shows the dialog and exits with status 1.
      if (version.databaseVersion != 542) {
        MessageDialogs.showError(startupShell,
            "クライアント側とサーバ側のデータベースバージョンが一致しません。\n"
                + "（サーバ側：" + version.databaseVersion + "　クライアント側：" + 542 + ")\n"
                + "このクライアントシステムを終了します。\n"
                + "\n"
                + "クライアントを再起動しても、このメッセージが出る場合は、\n"
                + "OSのアプリケーション管理に問題のある可能性があります。\n"
                + "\n"
                + "いったん「アプリケーションの削除」にて、" + "商品スタッフII" + "を削除してから、\n"
                + "もう一度起動してみてください。\n");
        System.exit(1);
      }
    } finally {
      session.close();
    }
  }

  /**
   * Internal mode reads three positional values (database path, user, password) and then flags.
   * Unknown flags and arguments without a leading "-" are skipped. A value flag given as the last
   * argument throws IndexOutOfBoundsException.
   */
  private void startInternal(List<String> argList, Shell startupShell) {
    AppContext.mode = AppContext.AppMode.INTERNAL;

    String databasePath = argList.remove(0);
    String dbUserName = argList.remove(0);
    String dbPassword = argList.remove(0);

    while (argList.size() > 0) {
      String arg = argList.remove(0);
      if (arg.startsWith("-")) {
        if (arg.equals("-developer")) {
          AppContext.debugEnabled = true;
        } else if (arg.equals("-testrun")) {
          AppContext.testRun = true;
        } else if (arg.equals("-branchName")) {
          AppContext.branchName = argList.remove(0);
        } else if (arg.equals("-sysPassword")) {
          AppContext.sysPassword = argList.remove(0);
        }
      }
    }

    // Flags must be parsed first, because connectServer passes sysPassword to getClient.
    connectServer(startupShell);

    AppContext.database = DbConnector.createDatabase(AppContext.serverHost, databasePath, dbUserName, dbPassword);
    new com.cm55.gs.term.startup.TerminalStarter(startupShell).startup(startupShell);
  }

  private void startExternal(List<String> argList, Shell startupShell) {
    AppContext.mode = AppContext.AppMode.EXTERNAL;
    while (argList.size() > 0) {
      String arg = argList.remove(0);
      if (arg.startsWith("-")) {
        if (arg.equals("-developer")) {
          AppContext.debugEnabled = true;
        } else if (arg.equals("-testrun")) {
          AppContext.testRun = true;
        } else if (arg.equals("-heartBeatInterval")) {
          arg = argList.remove(0);
          AppContext.heartBeatInterval = Integer.parseInt(arg);
        } else if (arg.equals("-branchName")) {
          AppContext.branchName = argList.remove(0);
        } else if (arg.equals("-sysPassword")) {
          AppContext.sysPassword = argList.remove(0);
        }
      }
    }

    connectServer(startupShell);

    new com.cm55.gs.term.install.TerminalStarter(startupShell).startup();
  }

  private void connectServer(Shell startupShell) {
    try {
      // サーバに接続
      AppContext.rmiServer = ServerConnector.connect2(AppContext.serverHost, AppContext.serverPort, AppContext.heartBeatInterval);
      // connect2 returns null when it cannot connect, so this branch covers every connection
      // failure it caught.
      if (AppContext.rmiServer == null) {
        MessageDialogs.showError(startupShell, "指定されたサーバ（" + AppContext.serverHost + ":" + AppContext.serverPort + "）に接続できません");
        System.exit(1);
      }

      // コネクションの取得
      AppContext.rmiClient = AppContext.rmiServer.getClient(AppContext.sysPassword);
      // A null client is reported as the terminal-count limit.
      if (AppContext.rmiClient == null) {
        MessageDialogs.showError(startupShell, "端末数制限のため実行できません");
        System.exit(1);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      MessageDialogs.showError(startupShell, "エラー：" + ex.getMessage());
      System.exit(1);
    }

    // ライセンスの取得
    License license = AppContext.rmiClient.getLicense();
    LicenseKeeper keeper = InjectorHolder.get(LicenseKeeper.class);
    keeper.setLicense(license);

    // サーバ毎の設定ディレクトリ
    String dirName = SERVER_DIR_PREFIX + AppContext.rmiServer.getIdentKey();
    if (AppContext.branchName != null) dirName += "-" + AppContext.branchName;

    // ホームディレクトリに置く
    AppContext.dataDir = new File(System.getProperty("user.home") + File.separator + ".gs" + File.separator + dirName);

    // なければ作ればよい
    if (!AppContext.dataDir.exists()) AppContext.dataDir.mkdirs();
  }
}
