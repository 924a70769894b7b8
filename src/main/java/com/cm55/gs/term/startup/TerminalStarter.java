/*
 * Brings the terminal program online against the server. startup first requires the server's RMI
 * protocol version to equal this client's, then sends the stored terminal ID and identification
 * key. If none are stored, or the server rejects them without a fatal error, it runs an
 * interactive registration loop that picks a terminal record, registers a freshly generated key
 * and saves both to the terminal config. It then activates that Terminal record and installs a
 * default SessionBuilder, so later DbSessions report their changes through TerminalSessionHandler.
 * Unrecoverable conditions show a dialog and exit with code 1, so a normal return means the
 * terminal is registered and activated.
 */
package com.cm55.gs.term.startup;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.server.TerminalSettings;
import com.cm55.gs.intf.RMIIntInstaller;
import com.cm55.gs.intf.TermStartError;
import com.cm55.gs.intf.TerminalState;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.gs.swt.server.TerminalSelectPanel;
import com.cm55.gs.term.TerminalConfig;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.IOException;

import org.eclipse.swt.widgets.Shell;

/**
 * 端末の内部的な起動を行う。
 */
public class TerminalStarter {

  /** ロガー */
  private static final Logger logger = LoggerFactory.getLogger(TerminalStarter.class);

  /** メッセージダイアログに使用するShell */
  private Shell shell;

  /**
   * 端末起動のための設定
   */
  private TerminalConfig terminalConfig;

  /**
   * The shell parents every warning and confirmation dialog and the terminal selection window; the
   * internal config is read for the ID and key and written back by save during registration.
   */
  public TerminalStarter(Shell shell) {
    this.shell = shell;
    terminalConfig = new TerminalConfig.InternalTerminalConfig();
  }

  /**
   * 内部的に端末を起動する。必要に応じて端末登録も行われる。
   */
  public void startup(Shell shell) {

    // プロトコルバージョンのチェック。ミスマッチなら終了する
    checkProtocolVersion();

    // IDがあるか？
    if (!applyTerminalId()) {

      // ID割り当て処理、まだ端末にIDが無い場合はID登録を行う。
      registerTerminal();
    }

    // 端末アクティベート
    Session session = AppContext.database.getSession();
    try {
      // Whichever path ran above, the config now holds the terminal ID, so the record is looked up
      // by it; finally closes the session even if activation throws.
      Terminal terminal = (Terminal) session.getById(terminalConfig.getTerminalId());
      Terminal.setCurrent(terminal);
    } finally {
      session.close();
    }

    // 以降、新たにDbSessionをオープンするときは、同期のためにSessionSourceが与えられるようにする
    SessionBuilder.setDefault(new SessionBuilder() {
      @Override
      protected void onSessionCreated(DbSession sessionImpl) {
        if (logger.isTraceEnabled())
          logger.trace("InternalSetup SessionBuilder#build");
        // Every session the default builder creates from here on gets its own new handler, built
        // from the RMI client's session at that moment.
        sessionImpl.setListener(TerminalSessionHandler.createSessionSource());
      }
    });

  }

  /**
   * Accepts only a server protocol version of exactly 107: 106 gives the "server older" warning
   * and 108 the "re-download the terminal program" warning, and both end the process.
   */
  private void checkProtocolVersion() {
    int serverProtoVersion = AppContext.rmiServer.getProtocolVersion();
    if (107 > serverProtoVersion) {
      MessageDialogs.showWarning(shell, "端末プログラムの通信プロトコルバージョンよりサーバ側のバージョンが古いです。\n何らかの異常があります。");
      System.exit(1);
    }
    if (107 < serverProtoVersion) {
      MessageDialogs.showWarning(shell, "サーバ側との通信プロトコルバージョンが異なります。\n" + "端末プログラムをダウンロードし直す必要があります。\n" + "（通常は端末を再起動すると自動ダウンロードします）。");
      System.exit(1);
    }
  }

  /**
   * 端末設定の端末IDと識別キーをサーバ側に設定する。
   */
  private boolean applyTerminalId() {
    Long terminalId = terminalConfig.getTerminalId();
    Long identKey = terminalConfig.getIdentKey();
    // 端末ID未設定の場合（つまりまだインストールしていない状態）
    if (terminalId == null || identKey == null) {
      MessageDialogs.showWarning(shell, "端末登録がされていません");
      return false;
    }

    // A null result means the server accepted the ID and key; a non-null error is shown as text,
    // and its fatal flag decides between exiting and falling back to registration.
    TermStartError protoErr = AppContext.rmiClient.setTerminalId(terminalConfig.getTerminalId(), terminalConfig.getIdentKey());
    if (protoErr != null) {
      MessageDialogs.showWarning(shell, "" + protoErr);
      if (protoErr.fatal)
        System.exit(1);
      return false;
    }
    return true;
  }

  private void registerTerminal() {
    // Repeats from terminal selection until one registration succeeds; an online terminal or a
    // null ID from register starts a new round.
    for (;;) {
      Terminal terminal = selectTerminal();

      // 選択された端末がオンライン状態かどうかチェックする
      RMIIntInstaller installer = AppContext.rmiClient.getIntInstaller();
      TerminalState trmAviStatus = installer.getTerminalState(terminal.f_id);
      if (trmAviStatus.online) {
        MessageDialogs.showWarning(shell, "この端末はオンライン状態です。登録できません");
        continue;
      }

      // 初回登録時キーを生成
      long identKey = Terminal.generateKey();
      // The key is generated locally and handed to the installer; a null result means the server
      // refused it, else it is the id of the terminal registered.
      Long resultId = installer.register(identKey);
      if (resultId == null) {
        MessageDialogs.showWarning(shell, "登録できませんでした");
        continue;
      }
      // Both values are persisted before setTerminalId, so the next start can pass applyTerminalId
      // without registering again.
      terminalConfig.setTerminalId(resultId);
      terminalConfig.setIdentKey(identKey);

      try {
        terminalConfig.save();
      } catch (IOException e) {
        MessageDialogs.showWarning(shell, "端末プロパティファイルを書き込ません");
        System.exit(1);
        continue;
      }

      // Unlike applyTerminalId, any error here ends the process, whatever its fatal flag says.
      TermStartError protoErr = AppContext.rmiClient.setTerminalId(terminalConfig.getTerminalId(), terminalConfig.getIdentKey());
      if (protoErr != null) {
        MessageDialogs.showWarning(shell, "" + protoErr);
        System.exit(1);
      }

      return;
    }
  }

  private Terminal selectTerminal() {
    // One session serves every selection round and is closed on any return; cancelling the window
    // exits the process instead of returning null.
    Session session = AppContext.database.openSession(null);
    try {
      for (;;) {
        // 選択する
        Terminal terminal = new TerminalSelectPanel.TerminalSelectWindow(shell).execute(session);

        // キャンセルされたらシステム終了！
        if (terminal == null)
          System.exit(1);

        // 既に使われているか？
        TerminalSettings termAct = terminal.getSettings();

        if (termAct == null)
          return terminal;

        // A terminal that already has TerminalSettings is taken over only after confirmation;
        // declining reopens the selection window.
        if (MessageDialogs.askConfirm(shell, "「" + terminal.trm_name + "」は登録済みですが、ここに登録してもよろしいですね？"))
          return terminal;

      }
    } finally {
      session.close();
    }
  }

}
