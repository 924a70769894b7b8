/*
 * Starts the standalone desktop application. It parses command-line options, prepares the per-user
 * data folder, and restores, creates or upgrades the local database as needed. It then seeds
 * default master data, refreshes stock figures and runs the main window's SWT event loop. The
 * steps in main must keep their order, because each one relies on AppContext fields set earlier:
 * the database and client are set before the connection check, and the depot and terminal records
 * exist before the terminal id is assigned. Every unrecoverable step shows a dialog on a hidden
 * startup shell and exits the JVM. AloneClient implements RMIClient locally, while SessionTracer
 * forwards session lock and synchronization events to an optional LockTracer.
 */
package com.cm55.gs.alone;

import com.cm55.grid.Colors;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.Invoker;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.DataFiles;
import com.cm55.gs.License;
import com.cm55.gs.SysConfig;
import com.cm55.gs.bl.inventory.StocktakeRealizer;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.backup.DatabaseBackup;
import com.cm55.gs.db.checker.DatabaseChecker;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.RecountManager;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.br.ErrorRecord;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.update.DatabaseUpdater;
import com.cm55.gs.db.util.CounterPack;
import com.cm55.gs.intf.RMIClient;
import com.cm55.gs.intf.RMIExtInstaller;
import com.cm55.gs.intf.RMIIntInstaller;
import com.cm55.gs.intf.RMIRecounter;
import com.cm55.gs.intf.RMIServerNotification;
import com.cm55.gs.intf.RMIServerSynch;
import com.cm55.gs.intf.RMISession;
import com.cm55.gs.intf.RMIStocktakeRealizer;
import com.cm55.gs.intf.RMITerminalSynch;
import com.cm55.gs.intf.ServerAdmin;
import com.cm55.gs.intf.ServerFile;
import com.cm55.gs.intf.TermStartError;
import com.cm55.gs.log.ClientLog4jSetting;
import com.cm55.gs.log.LogConfigurator;
import com.cm55.gs.log.LogInitializer;
import com.cm55.gs.log.LogSetting;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Database2;
import com.cm55.gs.orm.LoginFailedException;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.gs.orm.SessionListener;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.synch.LockRequest;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.gs.prog.SimpleProgress;
import com.cm55.gs.swt.DisplayLoop;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.lock.LockTracer;
import com.cm55.gs.term.swt.ClientMainForm;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.ThrowableUtil;
import com.cm55.util.JavaClassTree;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.Queries;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

@Queries
public class AloneMain {
  static {
      // Static initializers run in textual order, so logging is initialized before the logger
      // field below is created.
      LogInitializer.initialize();
  }
  
  private static final Logger logger = LoggerFactory.getLogger(AloneMain.class);

  public static void main(String args[]) {

    // Webブラウザ版初期化のため必要なクラスを登録
    AppContext.setDirFromClass(AloneMain.class);

    LogConfigurator.config(LogConfigurator.defaultConfig());
    
    // The mode is set before any later step that might read it.
    AppContext.mode = AppContext.AppMode.STANDALONE;

    // セキュリティマネージャなしで動作させる
    System.setSecurityManager(null);

    RootIds.initialize();
    
    Display display = new Display();
    // MessageDialogs needs the display before any dialog is shown, including the duplicate-launch
    // error just below.
    MessageDialogs.initDisplay(display);

    // 起動用シェル
    Shell startupShell = new Shell(display, SWT.NONE);
    startupShell.setText("商品スタッフII");
    Colors.setDisplay(display);
    

    // 多重起動チェック
    if (!InstanceLock.tryLock()) {
      // The process exits with status 1 before any database work, so a second instance never
      // touches the database file.
      MessageDialogs.showError(startupShell, "既に実行中です。二重起動はできません。");
      System.exit(1);
    }

    // データベースユーザ名、パスワード
    String userName = "sysdba";
    String password = "masterkey";

    // コマンドラインからのオプション 
    for (int i = 0; i < args.length; i++) {

      // オプション
      String arg = args[i];
      if (!arg.startsWith("-")) {
        System.err.println("Invalid Argument:" + arg);
        System.exit(1);
      }

      // オプションと値
      if (arg.equals("-developer")) AppContext.debugEnabled = true;
      else if (arg.equals("-testrun")) AppContext.testRun = true;
      else {
        // Advancing i here makes the loop skip the value on its next pass instead of parsing it as
        // an option.
        ++i;
        // Catches a value option given as the last argument, such as a trailing -dbPass.
        if (i >= args.length) {
          System.err.println("Invalid Argument or String required after " + arg);
          System.exit(1);
        }
        if (arg.equals("-dbUser")) userName = args[i];
        else if (arg.equals("-dbPass")) password = args[i];
        else {
          System.err.println("Invalid Argument:" + arg);
          System.exit(1);
        }
      }
    }

    // システムユーザフォルダ
    AppContext.dataDir = new File(System.getProperty("user.home"));
    // The data folder is a ".gs" directory under the user's home, created when absent.
    AppContext.dataDir = new File(AppContext.dataDir, ".gs");
    if (!AppContext.dataDir.exists()) AppContext.dataDir.mkdirs();

    // データベースのリストア
    boolean justRestored = restoreDatabase(startupShell, userName, password);
    
    // クライアント
    AloneClient aloneClient = new AloneClient(
        DbConnector.createDatabase("localhost", DataFiles.getDatabaseFile().toString(), userName, password));
    // Later code, including the shutdown hook and WindowFrame, reaches the client through this
    // static field.
    AppContext.rmiClient = aloneClient;

    // スキーマ設定
    AppContext.database = aloneClient.database;

    // データベース存在確認
    DatabaseChecker checker = new DatabaseChecker(DataFiles.getDatabaseFile().toString(), userName, password);

    // データベース接続試行、確認
    if (!ensureDatabase(startupShell, checker)) {
      System.exit(1);
    }

    // 更新作業
    updateDatabase(startupShell, justRestored);

    // 各種クリーンアップフック
    SessionBuilder.setDefault(new SessionBuilder() {
      @Override
      protected void onSessionCreated(DbSession sessionImpl) {
        sessionImpl.setListener(SessionTracer.create());
      }
    });

    // The hook also runs on every later System.exit, so the client is closed on each exit path
    // after this point.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      @Override
      public void run() {
        closeClient();
      }
    });

    SysConfig.load();

    // 起動
    Session s = AppContext.database.getSession();
    // The session is closed in finally, even if ensuring the price list or the commit throws.
    try {

      // 価格リスト作成保証
      PriceClass.ensureAList(s);

      s.commit(null);

    } finally {
      s.close();
    }

    // 店舗雛形作成保証、ID設定
    Long depotId = Depot.ensureDepot();

    // 端末雛形作成保証、ID設定
    Long terminalId = Terminal.ensureTerminal(depotId);

    // 現在端末ID設定
    AppContext.rmiClient.setTerminalId(terminalId, 0);

    // システムログイン作成保証
    Staff.ensureStaff();

    initMasterData();

    // 在庫数再検証スレッド開始
    com.cm55.gs.db.goods.PriceState.startRevalidator();

    // ログ４Ｊメッセージ転送開始
    ClientLog4jSetting.start();

    // ダイアログ重複起動防止
    WindowFrame.init(display, AppContext.rmiClient);

    // 在庫集計
    
    // 現在数え日を取得
    CountingDay c;
    // The CountingDay instance is read in its own short session, which is closed before the stock
    // work begins.
    Session session = AppContext.database.openSession(null);
    try {
      c = DbUtil.getInstance(session, CountingDay.class, true);
    } finally {
      session.close();
    }
    // Stock is processed up to one day before the current counting date.
    final EDate countingDate = c.currentCountingDate().plusDays(-1);
    
    // 各商品、伝票種別の最終在庫数・最新正当日・最新有効日を更新
    new ProgressDialog(startupShell, "")
      .run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo prog) {
          new DailyWorker(prog, AppContext.database, countingDate);
          return null;
        }
      });
    
    // 在庫数を正当化
    new DailyCounter(AppContext.database, countingDate);
    

    // 60秒間隔でガーベジコレクション
    (new Thread() {
      @Override
      public void run() {
        while (true) {
          try {
            Thread.sleep(60000);
          } catch (Exception e) {
          }
          System.gc();
        }
      }
    }).start();

    // スプラッシュ画面を閉じる
    startupShell.dispose();

    // 商品スタッフを動かす
    ClientMainForm form = new ClientMainForm(display);
    Shell shell = form.shell;
    shell.open();
    // Uncaught errors in the event loop go to reportFatalError, which records them and exits.
    DisplayLoop.setInstance(new DisplayLoop() {
      @Override
      protected void onError(Shell shell, Throwable e) {
        reportFatalError(shell, e);
      }
    }).runEventLoop(shell);

    if (logger.isTraceEnabled()) {
      logger.trace("exit from dispatch loop");
    }
    // Reached once runEventLoop returns. The exit runs the shutdown hook registered above.
    System.exit(0);
  }

  /**
   * 致命的エラーへの対処.
   * <p>
   * ErrorRecordへの記録を試みる。
   * <p>
   * 例外の内容をメッセージボックスに表示し、アプリケーションを終了する。
   * @param shell
   * @param e 例外
   */
  protected static void reportFatalError(Shell shell, Throwable e) {

    StringBuilder buf = new StringBuilder();
    buf.append("エラーが発生しました。プログラムを終了します。\n");

    // ErrorRecordへの登録を試みる。成功すれば記録済みと表示する
    if (ErrorRecord.log(AppContext.database, Terminal.getCurrentId(), e)) {
      buf.append("エラー内容はデータベースに記録されました。\n");
    } else {
      buf.append("エラー内容は記録されませんでした。ログを表示してください。\n");
    }
    
    // 例外の情報を表示
    e = ThrowableUtil.unwrap(e);
    if (e.getMessage() != null) buf.append("※" + e.getMessage());
    e.printStackTrace();
    MessageDialogs.showError(shell, buf.toString());
    System.exit(1);
  }

  private static void closeClient() {
    AppContext.rmiClient.close();
  }

  /**
   * Each lock method passes what it gets to the tracer only when one is attached, and always
   * returns null, so it never reports a SessionErr.
   */
  public static class SessionTracer implements SessionListener {

    /**
     * Stays null until addListener is called, and every method below checks for null before using
     * it.
     */
    LockTracer tracer;

    public static SessionListener create() {
      return new SessionTracer();
    }

    public void addListener(LockTracer tracer) {
      this.tracer = tracer;
      // The tracer is cleared when attached, so it holds only events from this session onward.
      tracer.clear();
    }


    public SessionErr lockTable(DbSession sessionImpl, Class<? extends Record> rowClass) {
      // The record class is mapped to its table number, which is what the tracer receives.
      TableMapping m = TableMapping.getMapping(rowClass);
      if (tracer != null) tracer.lockTable(m.getTableNumber());
      return null;
    }

    public SessionErr lockRecord(DbSession sessionImpl, Long id) {
      // A single id is wrapped in a one-element set so it shares the multi-record path.
      Set<Long> ids = new HashSet<Long>();
      ids.add(id);
      return lockRecords(sessionImpl, ids);
    }

    public SessionErr lockRecords(DbSession sessionImpl, Set<Long> ids) {
      Set<LockRequest> lockRequests = new HashSet<LockRequest>();
      for (Long id : ids) {
        // Each record is read from the session so its f_rec_version goes into the lock request
        // with its id.
        Record rec = (Record) sessionImpl.getRecord(id);
        LockRequest req = new LockRequest(id, rec.f_rec_version);
        lockRequests.add(req);
      }
      if (tracer != null) tracer.lockRecords(lockRequests);
      return null;
    }

    public SessionErr lockPreference(DbSession sessionImpl, String key) {
      if (tracer != null) tracer.lockPreference(key);
      return null;
    }

    public SessionErr synchronize(ProgressInfo progRoot, DbSession sessionImpl, TrxData trxData) {
      if (tracer != null) tracer.propagateTransaction(trxData);
      return null;
    }

    public void reset() {}

    public void close() {}
  }


  private static boolean ensureDatabase(final Shell shell, final DatabaseChecker checker) {
    // データベースに接続してみる。

    Database2 db = AppContext.database;
    Session s = null;
    try {
      // Opening a session is the connection test; if it succeeds, the session is closed at once
      // and true is returned.
      s = db.openSession(null);

      // データベース接続が完了しているので、ここに来る。
      // データベースに接続したのでsessionが生成されている。閉じる。
      s.close();
      return true;
    }

    // データベースユーザー名ないしパスワードが間違っている
    catch (LoginFailedException ex) {
      // A login failure cannot be fixed here, so the program exits.
      MessageDialogs.showError(shell, "DBユーザ名あるいはパスワードが間違っています。");
      System.exit(1);
    }

    // データベースに接続できない場合は、通常ここに来る。例外を出力
    catch (DbException ex) {
      // Other connection failures only print their trace and fall through to the file-existence
      // check below.
      ex.printStackTrace();
    }

    // 想定外の例外
    catch (Exception ex) {
      ex.printStackTrace();
    }

    // データベースファイルが存在するのに接続できない場合は、修復できないので終了する
    File databaseFile = DataFiles.getDatabaseFile();

    // The file exists but the connection failed, so creating a new one would not help; the program
    // exits.
    if (databaseFile.exists()) {
      MessageDialogs.showError(shell,
          "データベースファイルが存在しますが、接続できません\n" + "考えられる原因は以下の通りです。\n" + "\n"
              + "1.データベースが他のソフトで使用中か、コピー中である。\n"
              + "2.データベースのファイルフォーマットが違う（fdbとfbkの違いにご注意ください）。\n"
              + "3.Firebirdデータベースサーバが起動していない（起動設定を確認してください）。\n"
              + "4.Firebirdデータベースサーバがまだ起動中（数秒～１０数秒待ってください）。\n"
              + "5.Firebirdの上位バージョンで作成したデータベースを下位バージョンで使用。\n"
              + "6.DHCP設定にも関わらずDHCPサーバに物理的に接続していない。\n");
      System.exit(1);
    }
    
    // それ以外、つまりそもそもデータベースファイルが存在しない場合
    else {
      // 作成するかどうかチェックする
      boolean yes = MessageDialogs.askYesNo(shell, "データベースファイルに接続できません\n"
          + "データベースファイルを作成しますか？\n" + "\n" + "(" + DataFiles.getDatabaseFile().toString() + ")");
      // Declining creation ends the program with status 0.
      if (!yes) System.exit(0);
    }

    // データベースファイルを作成する。やはりプログレス表示をする。
    // エラーがでない場合はそのままOK
    try {
      new ProgressDialog(shell, "データベースファイル作成中").run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo prog) {
          try {
            // A false result is turned into an exception. Checked exceptions and Errors are
            // wrapped as well, so the single catch below handles every failure.
            boolean done = checker.createDatabase(prog);
            if (!done) throw new RuntimeException();
          } catch (RuntimeException e) {
            throw e;
          } catch (Exception e) {
            throw new RuntimeException(e);
          } catch (Error e) {
            throw new RuntimeException(e);
          }
          return null;
        }
      });

    }
    catch (RuntimeException e) {
      e.printStackTrace();
      MessageDialogs.showError(shell, "データベースファイルを作成できません\n(" + DataFiles.getDatabaseFile().toString() + ")\n"
          + "\n" + "Firebirdのインストールやユーザ名・パスワードを確認してください。\n"
          + "また、既に同じ名称の別のファイルが存在するかもしれません。\n");
      System.exit(1);
    }
    // Reached only after the database file was created without error.
    return true;
  }
    
  

  /**
   * リストアを行う.
   * 
   * @param startupShell
   * @param userName
   * @param password
   * @return リストアを実施した。
   */
  private static boolean restoreDatabase(Shell startupShell, String userName, String password) {
    // 使用ユーザーディレクトリが存在しない場合は、それは回復不能エラーなので中止。
    if (!DataFiles.getUserDirectory().exists()) {
      // The program exits when the user directory is missing, before any file under it is checked.
      MessageDialogs
          .showError(startupShell, "ユーザディレクトリが存在しません。\n" + DataFiles.getUserDirectory());
      System.exit(1);
    }

    // データベースファイル
    File dbFile = DataFiles.getDatabaseFile();

    // バックアップファイル
    File backupFile = DataFiles.getBackupFile();

    // データベースファイルが存在するなら、リストアを行う必要はない
    if (dbFile.exists()) {
      // An existing database file means nothing is restored, and false tells updateDatabase that
      // no restore took place.
      return false;
    }

    // データベースファイルも、バックアップファイルもないなら、アクセスしてもどうしようもない
    // ユーザーに通知して終了
    if (!backupFile.exists()) {
      // 当バックアップファイルがなくても、他の名称のファイルがあるなら
      // それを認識して、変更するようにさせたい
      // 当該ディレクトリ内の、拡張子fbkファイルを列挙する
      File dir = backupFile.getParentFile();
      // With no backup file, the backup file's directory is searched for any name ending in
      // ".fbk", ignoring case.
      String[] names = dir.list(new FilenameFilter() {
        public boolean accept(File dir, String name) {
          // ファイル名の最後に"fbk"があるか
          return name.toLowerCase().endsWith(".fbk");
        }
      });
      // なにもなければ帰る
      if (names.length <= 0)
        return false;

      // ある場合は、「ファイルがある。名前を変更しなさい。」と通知する

      StringBuilder s = new StringBuilder();
      s.append("データベースファイルもバックアップファイルもありませんが、\n");
      s.append("以下のfbkファイルがあります。\n");
      s.append("\n");
      for (String name : names) {
        s.append("　" + name + "\n");
      }
      s.append("\n");
      s.append("この中の一つをリストアして使用するには「gsdb.fbk」に名称変更してください。\n");
      s.append("\n");
      s.append("いったん実行を終了して、名称変更しますか？");
      // "Yes" exits so the user can rename a file. "No" returns false and startup goes on with no
      // database file.
      if (MessageDialogs.askYesNo(startupShell, s.toString()))
        System.exit(1);
      return false;

    }

    boolean yes = MessageDialogs.askYesNo(startupShell,
        "データベースファイルが無く、バックアップファイルがあります。\n" + "（" + backupFile.toString() + "）\n"
            + "\n" + "リストアしてデータベースファイルを作成しますか？");

    // Declining the restore exits, since there is no database to use.
    if (!yes)
      System.exit(1);

    // リストア作業をプログレス表示して行う
    final String _userName = userName;
    final String _password = password;
    try {
      // Every exception in the restore is wrapped as a RuntimeException; the catch below shows its
      // message and exits.
      new ProgressDialog(startupShell, "リストア中（進捗表示不可）").run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo prog) {
          try {
            // リストア処理
            new DatabaseBackup().setUserName(_userName).setPassword(_password).restoreFile(backupFile, dbFile);// リストア作業

            // 全て完了
            prog.done();
            return null;
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        }
      });
    } catch (RuntimeException e) {
      e.printStackTrace();
      MessageDialogs.showError(startupShell, "リストアが異常終了しました：" + e.getMessage());
      System.exit(1);
    }
    return true;
  }

  private static void updateDatabase(Shell startupShell, boolean justRestored) {

    // 現在のデータベースバージョンを得る
    Database2 database = AppContext.database;
    DatabaseUpdater updater;
    try {
      // Building the updater reads the database version. The return after exit lets the compiler
      // see that updater is always assigned below.
      updater = new DatabaseUpdater(database);
    } catch (DbException ex) {
      MessageDialogs.showError(startupShell, "データベースファイルが異常か、あるいはアップデートに失敗しました。");
      System.exit(1);
      return;
    }

    // バージョンが一致していれば、何もしない。
    if (updater.getVersionDifference() == 0)
      return;

    // データベースのバージョンが古すぎる場合は、終了する。
    if (updater.getDatabaseVersion() < 494) {
      MessageDialogs.showError(
          startupShell,
          "このデータベースのデータバージョン（ " + updater.getDatabaseVersion() + "）は"
              + "古すぎます。更新できません。");
      System.exit(1);
    }

    // データベースのバージョンがプログラムより新しい場合は、終了する。
    if (updater.getVersionDifference() < 0) {
      MessageDialogs.showError(startupShell, "このデータベースのデータバージョン（" + updater.getDatabaseVersion() + "）は"
          + "プログラムのサポートするバージョン（" + updater.getCodeVersion() + "）より"
          + "大きいです。最新のプログラムをお使いください。");
      System.exit(1);
    }

    // 更新作業開始
    boolean yes;

    // リストアしていた
    if (justRestored) {

      // リストアしたばかりなのでさらにバックアップを求めていない
      MessageDialogs.showInfo((Control) startupShell, "データベースの更新作業を行います（データバージョン "
          + updater.getDatabaseVersion() + " から " + updater.getCodeVersion() + " へ）");

    }

    // リストアしていない
    else {

      // 更新作業の前にバックアップファイルを作成する
      yes = MessageDialogs.askYesNo(startupShell, "データベースの更新作業が必要です（DBバージョン "
          + updater.getDatabaseVersion() + " から " + updater.getCodeVersion() + " へ）\n"
          + "万が一のために、更新の前にバックアップしますか？\n");

      // The second question is asked only when a backup was requested but failed or was cancelled.
      // Declining the first question goes straight to the update.
      if (yes && !backupDatabase(startupShell)) {
        yes = MessageDialogs.askYesNo(startupShell, "バックアップせずにデータベース更新を行っていいですか？\n"
            + "「いいえ」でプログラム終了します。");
        if (!yes)
          System.exit(1);
      }
    }

    // データベースをクローズする
    database.closeConnections();

    // プログレス表示して更新を行う
    try {
      final DatabaseUpdater _updater = updater;
      new ProgressDialog(startupShell, "データベース更新中").run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo prog) {
          _updater.runUpdate(prog);
          return null;
        }
      });

    } catch (DbException ex) {
      MessageDialogs.showError(startupShell, "データベースファイルが異常か、あるいはアップデートに失敗しました。");
      System.exit(1);
    }

  }

  /**
   * データベースをバックアップする.
   * @param shell
   * @return バックアップが実施されたらtrue
   */
  private static final boolean backupDatabase(Shell shell) {
    final Database2 db = AppContext.database;
    // The loop repeats until a backup succeeds, the file dialog is cancelled, or the user declines
    // to retry.
    while (true) {

      // 保存先ファイル
      File file =
          FileDialogs.saveFileInDir(shell, "バックアップ", "fbk", null, true);
      // A null file means the save dialog was cancelled, so no backup is reported.
      if (file == null)
        return false;

      // バックアップ
      final DatabaseBackup bm = new DatabaseBackup();
      // The backup uses the same credentials as the current connection.
      bm.setUserName(db.getConnectionInfo().getUserName());
      bm.setPassword(db.getConnectionInfo().getPassword());

      // 実行
      final File _file = file;
      try {
        new ProgressDialog(shell, "バックアップ中（進捗表示不可）").run(new Invoker.Callback<Object>() {
          public Object execute(ProgressInfo prog) {
            try {
              // The current database file, taken from the connection path, is written to the
              // chosen file.
              bm.backupFile(new File(db.getConnectionInfo().getDatabasePath()), _file);
              return null;
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          }
        });

        // 正常バックアップ
        return true;
      } catch (RuntimeException e) {

        // 失敗した場合
        boolean yes = MessageDialogs.askYesNo(shell, "バックアップできません：" + e.getMessage() + "\n"
            + "再度バックアップを試しますか？");

        if (!yes)
          return false;
      }
    }
  }

  /**
   * Most server-only operations call nop and throw UnsupportedOperationException. getSession,
   * setTerminalId, logMessage and close do nothing; recount and stocktake run against the local
   * database.
   */
  public static class AloneClient implements RMIClient {

    private Database2 database;

    public void setServerNotificationCallback(RMIServerNotification notification) {
      nop();
    }

    public String getServerDBInfo() {
      nop();
      return null;
    }

    public RMIIntInstaller getIntInstaller() {
      nop();
      return null;
    }

    public RMIExtInstaller getExtInstaller() {
      nop();
      return null;
    }

    public RMIServerSynch getServerSynch(Long lastTrxLogId) {
      nop();
      return null;
    }

    public RMITerminalSynch getTerminalSynch() {
      nop();
      return null;
    }

    public RMISession getSession() {
      return null;
    }

    
    public License getLicense() {
      nop();
      return null;
    }

    public CounterPack getCounterPack(String name, int size) {
      nop();
      return null;
    }

    public AloneClient(Database databaseImpl) {
      database = databaseImpl;
    }

    public ServerAdmin getServerAdmin() {
      nop();
      return null;
    }

    public RMIRecounter getRecounter() {
      return new RMIRecounter() {
        // Each recounter has its own RecountManager, whose sessions come from
        // AppContext.database.getSession rather than a new connection.
        RecountManager recountManager = new RecountManager() {
          @Override
          protected Session createSession() {
            // クライアントでは既存Session内でネストする
            return AppContext.database.getSession();
          }
        };

        public EDate[] getScheduledRecountDates() {
          return recountManager.getScheduledRecountDates();
        }

        public boolean recountScheduled(SimpleProgress prog) {
          return recountManager.recountScheduled(prog);
        }

        public boolean recountSpan(EDate from, EDate to, SimpleProgress prog) {
          return recountManager.recountSpan(from, to, prog);
        }

        public void close() {
          recountManager.close();
        }
      };
    }

    public RMIStocktakeRealizer getStocktakeRealizer() {
      return new RMIStocktakeRealizer() {
        // Sessions come from AppContext.database.getSession, as in the recounter above.
        StocktakeRealizer realizer = new StocktakeRealizer() {
          @Override
          public Session getSession() {
            // クライアントでは既存のSessionをネストして使う
            return AppContext.database.getSession();
          }
        };

        public boolean realize(Long id, SimpleProgress prog) {
          return realizer.realize(id, prog);
        }
      };
    }

    public Set<Long> aliveTerminalSet() {
      nop();
      return null;
    }

    public boolean killTerminal(Long terminalId) {
      nop();
      return false;
    }

    public boolean deleteTerminal(Long terminalId) {
      nop();
      return false;
    }

    public LogSetting getLogSetting(Long terminalId) {
      nop();
      return null;
    }

    public void setLogSetting(Long terminalId, LogSetting setting) {
      nop();
    }

    public ServerFile[] getServerFiles(String dirName) {
      nop();
      return null;
    }

    public TermStartError setTerminalId(Long terminalId, long keyMillis) {
      return null;
    }

    public void logMessage(ETimestamp timestamp, String message, String[] lines) {}

    public JavaClassTree serverClassTree() {
      nop();
      return null;
    }

    public void close() {}

    /**
     * Any call to a member that uses this fails at once with UnsupportedOperationException.
     */
    private void nop() {
      throw new UnsupportedOperationException();
    }
  }

  private static void initMasterData() {

    // The customer ranks, payment methods and system goods share one session and one commit. The
    // session is closed in finally.
    Session session = AppContext.database.openSession(null);
    try {

      // 未設定なら標準データを登録
      CustomerRank.findBySystem(session, CustomerRank.RankSystem.NORMAL);
      PaymentMethod.initialize(session);
      Goods.initSystemGoods(session);

      // コミット
      session.commit(null);

    } finally {
      session.close();
    }

    // 回収方法
    RecoveryMethod.setUp(AppContext.database);

  }

  private static void runProgressTicks(ProgressInfo progRoot) {
    // A child progress of 10 units is added and advanced once every 500 ms, so it finishes in
    // about five seconds. Interrupts during the sleep are ignored.
    ProgressInfo progArray = progRoot.addChild(null, 10);
    for (int i = 0; i < 10; i++) {
      try {
        Thread.sleep(500);
      } catch (Exception e) {
      }
      progArray.inc();
    }
  }
}
