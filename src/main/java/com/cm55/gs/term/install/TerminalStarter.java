/*
 * Starts the terminal. It either reopens the database recorded in ExternalTerminalConfig and
 * checks it against the server, or runs Installer to restore a fresh one. It then installs the
 * default SessionBuilder, creates TerminalService and starts price revalidation. State is shared
 * through static AppContext fields (database, rmiServer, rmiClient, dataDir) and through
 * termParams, which installDatabase fills and saves. Fatal problems show a warning and end the
 * process with System.exit(1) instead of returning. A database and a loaded terminal must exist
 * before startup goes on past the open-or-install step.
 */
package com.cm55.gs.term.install;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.GsdbAdapter;
import com.cm55.gs.db.IdentityKeys;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.keys.KeyCodec;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.db.trx.TrxRecord.TrxRecordStore;
import com.cm55.gs.db.update.DatabaseUpdater;
import com.cm55.gs.intf.TermStartError;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.SessionMode;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.gs.orm.firebird.FirebirdDatabase;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.term.TerminalConfig.ExternalTerminalConfig;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.Invoker;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.IOException;
import java.sql.SQLException;

import org.eclipse.swt.widgets.Shell;

public class TerminalStarter {
  private static final Logger log = LoggerFactory.getLogger(TerminalStarter.class);
  private Shell shell;
  /**
   * The config is read by openExistingDatabase, and written and saved by installDatabase.
   */
  private ExternalTerminalConfig termParams;

  public TerminalStarter(Shell shell) {
    this.shell = shell;
    termParams = new ExternalTerminalConfig();
  }  
  
  /**
   * データベースが存在する場合はそれを開く
   * ない場合はインストールを行う。
   */
  public void startup() {
    // A false result (missing config, unreachable file, a key that does not match, or a terminal
    // ID the server rejects) leads to a fresh install. installDatabase either returns true or
    // exits, so past this point a database has been set up.
    if (!openExistingDatabase()) {
      // インストール
      installDatabase();
    }
    
    // Every session created afterwards is put in NORMAL mode and gets a listener from
    // RemoteTerminalSession.openSession().
    SessionBuilder.setDefault(new SessionBuilder() {
      @Override
      protected void onSessionCreated(DbSession session) {
        session.setMode(SessionMode.NORMAL);
        session.setListener(RemoteTerminalSession.openSession());      
      }
    });
    
    // The terminal ID and ident key come from the saved config or from the install just performed.
    TerminalService.create(termParams.getTerminalId(), termParams.getIdentKey());    
    
    // 価格更新スタート
    PriceState.startRevalidator();
  }

  private boolean openExistingDatabase() { 
    Long terminalId = termParams.getTerminalId();
    Long termIdentKey = termParams.getIdentKey();  
    // A missing ID or key means the terminal was never installed.
    if (terminalId == null || termIdentKey == null) return false;


    String databasePath = termParams.getDatabasePath();
    String dbUserName = termParams.getDbUserName();
    String dbPassword = termParams.getDbPassword();
    
    if (databasePath == null || dbUserName == null || dbPassword == null) return false;
    
    // データベースを作成し、一時的に開く
    AppContext.database = DbConnector.createDatabase("localhost", databasePath, dbUserName, dbPassword);
    AppContext.database.setAutoCommit(false);
    
    try {
      // データベースが存在するなら、接続は成功する
      for (;;) {
        Session session = null;
        try {
          // データベースセッションをオープンしてみる
          session = AppContext.database.getSession();
          break;
        } catch (Exception ex) {
          // 何か例外があった。
        } finally {
          if (session != null) session.close();
        }
        // ユーザ名とパスワードの形式があっていなければ、もうだめ
        if (!FirebirdDatabase.isValidUser(dbUserName, dbPassword)) return false;

        // 形式だけはあっているなら、データベースファイルの指定だけを聞いてみる。
        String result = InputDialogs.showInputNoIme(shell, "データベースのパス", "データベースが見つかりません。パスを指定してください", null);

        // キャンセルなら、完全にアウト
        if (result == null) return false;
        databasePath = result;
        AppContext.database.release();
        AppContext.database = DbConnector.createDatabase("localhost", databasePath, dbUserName, dbPassword);
        AppContext.database.setAutoCommit(false);
        // 再度、接続を試みる
      }
    } finally {
      AppContext.database.release();
    }

    // Only a server protocol version of exactly 107 is accepted. For example, 106 shows the first
    // warning and 108 shows the second, and both exit.
    int serverProtoVersion = AppContext.rmiServer.getProtocolVersion();
    if (107 > serverProtoVersion) {
      MessageDialogs.showWarning(shell, "端末プログラムの通信プロトコルバージョンよりサーバ側のバージョンが古いです。\n何らかの異常があります。");
      System.exit(1);
    }
    if (107 < serverProtoVersion) {
      MessageDialogs.showWarning(shell, "サーバ側との通信プロトコルバージョンが異なります。\n"
          + "端末プログラムをダウンロードし直す必要があります。（通常は端末を再起動すると自動ダウンロードします）。");
      System.exit(1);
    }
    
    // The ident key stored in the local database must equal the server's key. No identity row, or
    // a different key, releases the database and returns false, which triggers a reinstall.
    int serverIdentKey = AppContext.rmiServer.getIdentKey();
    Session session = AppContext.database.getSession();
    IdentityKeys ik;
    try {
      ik = IdentityKeys.getIdentity(session);
    } finally {
      session.close();
    }
        
    if (ik == null || ik.idt_ident_key != serverIdentKey) {
      MessageDialogs.showWarning(shell, "インストール済みのデータベースは使用できません。新たにインストールします。");
      AppContext.database.release();
      return false;
    }

    // データベースを更新
    try {
      // Applies pending database updates with no progress object. The database is released
      // afterwards either way.
      DatabaseUpdater updater = new DatabaseUpdater(AppContext.database); 
      updater.runUpdate(null);
    } finally {
    AppContext.database.release();
    }
    
    // 端末IDを設定する
    TermStartError r = AppContext.rmiClient.setTerminalId(termParams.getTerminalId(), termParams.getIdentKey());
    if (r != null) {
      MessageDialogs.showWarning(shell, "端末を起動できません\n"+r);
      return false;
    }

    // Initializes the terminal and sets the key table code. Any failure here exits.
    loadTerminal();
    
    // すべてOK
    return true;
  }

  /**
   *  データベースをインストールする<br/>
   */
  private boolean installDatabase() {
    
    // インストーラを取得
    Installer installer = new Installer();
    installer.dataDir = AppContext.dataDir;
    installer.rmiInstaller = AppContext.rmiClient.getExtInstaller();
    // Without the server's installer interface nothing can be installed, so the process exits.
    if (installer.rmiInstaller == null) {
      MessageDialogs.showWarning(shell, "サーバに接続できないか、インストーラインターフェースが取得できません");
      System.exit(1);
    }

    // インストーラパラメータ設定用ダイアログを出し、データベースパラメータ設定
    if (!new TerminalInstallDialog(shell).open(installer)) {
      // ユーザキャンセル。アプリケーションを終了
      System.exit(1);
    }

    // インストール処理
    String resultMessage = new ProgressDialog(shell, "インストール中").run(new Invoker.Callback<String>() {
      public String execute(ProgressInfo info) {
        return installer.install(info);
      }
    });
    
    if (resultMessage != null) {
      // 展開結果のエラーメッセージ
      MessageDialogs.showWarning(shell, resultMessage);
      // アプリケーションを終了
      System.exit(1);      
    }
    
    // インストールに成功した
    // インストール端末パラメータを設定
    
    termParams.setDatabaseName(installer.getDatabaseName());
    // The values are copied from the installer into termParams. termParams then supplies the
    // database path used to open the database below.
    termParams.setDbUserName(installer.dbUser);
    termParams.setDbPassword(installer.dbPassword);
    termParams.setTerminalId(installer.terminalId);
    termParams.setIdentKey(installer.identKey);
    
    // ファイルへセーブ
    try {
      // Saving the config lets the next startup take the openExistingDatabase path.
      termParams.save();
    } catch (IOException ex) {
      MessageDialogs.showWarning(shell, "端末プロパティファイルをセーブできません："+ex.getMessage());
      System.exit(1);
    }    
    
    
    // データベースを開く。
    AppContext.database = DbConnector.createDatabase("localhost", termParams.getDatabasePath(), termParams.getDbUserName(), termParams.getDbPassword());
    AppContext.database.setAutoCommit(false);
    
    // The loaded terminal's trm_number is needed for the generator reset below.
    Terminal terminal = loadTerminal(); 

    // 最新のトランザクションがあれば、そのIDをプライマリトランザクションIDとして設定する
    Session session = AppContext.database.getSession();
    try {
      // If any transaction record exists, the id of the last one is recorded as the primary
      // transaction id.
      @SuppressWarnings("unchecked")  TrxRecordStore trxRecordStore = (TrxRecordStore)session.getStore(TrxRecord.class);
      TrxRecord lastTrx = trxRecordStore.findLast();
      if (lastTrx != null) {
        IdentityKeys.setPrimaryTrxId(session, lastTrx.f_id);
      }
      
      session.commit(null);
    } finally {
      session.close();
    }
    
    
    // ジェネレータの新しい値を求める
    Long newValue = new ProgressDialog(shell, "ジェネレータリセット").run(new Invoker.Callback<Long>() {
      public Long execute(ProgressInfo info) {
        return TerminalIdFinder.findMaxTerminalId(info, terminal.trm_number);
      }
    });
    // A null result from the progress dialog is treated as 0 before the generator is set.
    if (newValue == null) newValue = 0L;
    
    // ジェネレータに値をセット
    GsdbAdapter adapter = (GsdbAdapter)AppContext.database.getAdapter();
    
    Session session1 = AppContext.database.getSession();
    try {
      // A SQLException while setting the generator is fatal.
      adapter.setGenerator(session1, newValue);
      session1.commit(null);
    } catch (SQLException ex) {
      MessageDialogs.showWarning(shell, "エラー："+ex.getMessage());
      System.exit(1);
    } finally {
      session1.close();
    }
    
    // データベースを更新
    try {     
      DatabaseUpdater updater = new DatabaseUpdater(AppContext.database); 
      updater.runUpdate(null);
    } finally {
      AppContext.database.release();
    }    

    // 端末IDを設定する
    TermStartError r = AppContext.rmiClient.setTerminalId(termParams.getTerminalId(), termParams.getIdentKey());
    if (r != null) {
      MessageDialogs.showWarning(shell, "端末を起動できません\n"+r);
      System.exit(1);
    }
    
    // すべてOK
    return true;
    
  }

  /**
   * Loads the Terminal row for the configured ID, initializes it and sets KeyCodec's table code
   * from trm_number. Any exception shows a warning and exits, so the return null after System.exit
   * is only there to satisfy the compiler.
   */
  private Terminal loadTerminal() {
    Long terminalId = termParams.getTerminalId();
    // 端末情報を取得
    Session session = AppContext.database.getSession();
    Terminal terminal;
    try {
      terminal = (Terminal)session.getById(terminalId);
      
      // 端末情報を初期化
      Terminal.setCurrent(terminal);
      
      // キーに端末コードをセット
      KeyCodec.setTableCode(terminal.trm_number);
      return terminal;
    } catch (Exception ex) {
      MessageDialogs.showWarning(shell, "エラー："+ex.getMessage());
      System.exit(1);
      return null;
    } finally {
      session.close();
    }
  }

}
