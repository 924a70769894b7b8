/*
 * Builds the server administration tab: ten root-only MainFunc entries covering license, program
 * update, nightly and backup settings, mailer, sites and terminals, an immediate backup and the
 * mail log. Each execute() obtains a Session through runWithSession and opens a dialog on
 * host.shell. Configuration dialogs are shown with showDialog(conn), while lists use open(conn).
 * The constructor groups the entries into four menu groups.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.mail.MailLogPanel;
import com.cm55.gs.swt.server.NightlyProcPanel;
import com.cm55.gs.swt.server.FullBackupPage;
import com.cm55.gs.swt.server.BaseListPanel;
import com.cm55.gs.swt.server.BaseTerminalPanel;
import com.cm55.gs.swt.server.IncBackupPanel;
import com.cm55.gs.swt.server.LicenseConfig;
import com.cm55.gs.swt.server.MailerConfigPanel;
import com.cm55.gs.swt.server.ServerUpdatePanel;
import com.cm55.gs.swt.server.SystemBackup;
import com.cm55.gs.term.swt.SessionAction;

/**
 * Also implements FuncTabMarker, which the supplier and payment tabs do not.
 */
public class ServerTab extends MainTab implements FuncTabMarker {

  /**
   * License settings; opened with open(conn) on the nested LicenseConfigShell.
   */
  public static MainFunc licenseConfigFunc = new SessionFunction("licenseConfig", "ライセンス設定", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new LicenseConfig.LicenseConfigShell(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Nightly processing, full backup, incremental backup, mailer and program update settings all
   * follow this shape: construct the nested window with host.shell, then showDialog(conn).
   */
  public static MainFunc nightlyProcConfigFunc = new SessionFunction("serverNightlyProcConfig", "サーバ夜間処理設定", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new NightlyProcPanel.NightlyProcWindow(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc fullBackupConfigFunc = new SessionFunction("serverFullBackupConfig", "サーバフルバックアップ設定", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new FullBackupPage.FullBackupEditor(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc incBackupConfigFunc = new SessionFunction("serverIncBackupConfig", "サーバ差分バックアップ設定", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new IncBackupPanel.IncBackupItem(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc mailerConfigFunc = new SessionFunction("serverMailerConfig", "サーバメーラ設定", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new MailerConfigPanel.MailerConfigItem(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc progUpdateFunc = new SessionFunction("serverProgUpdate", "サーバプログラム更新", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new ServerUpdatePanel.ServerUpdateWindow(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Site and terminal lists use open(conn) instead of showDialog.
   */
  public static MainFunc baseListFunc = new SessionFunction("baseList", "拠点リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new BaseListPanel.BaseListItem(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc terminalListFunc = new SessionFunction("terminalList", "端末リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new BaseTerminalPanel.TerminalListDialog(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * The only function in these tabs that hands false to runWithSession; every other entry passes
   * true.
   */
  public static MainFunc immediateBackupFunc = new SessionFunction("serverImmediateBackup", "サーバ即時バックアップ", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {

      runWithSession(false, new SessionAction() {
        public void execute(Session conn) {
          // Delegates the whole backup to SystemBackup.backupToLocalFile with the shell and
          // session; no window object is created here.
          SystemBackup.backupToLocalFile(host.shell, conn);
        }
      });
    }
  };

  /**
   * Sent-mail log, opened through MailLogPanelWrapper.
   */
  public static MainFunc mailLogFunc = new SessionFunction("serverMailLog", "サーバメールログ", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new MailLogPanel.MailLogPanelWrapper(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * The title string begins with a space, unlike the other tabs' titles.
   */
  ServerTab() {
    title = " サーバ";
    // Groups in order: license and program update, settings (nightly, full and incremental backup,
    // mailer), sites and terminals, and operations (immediate backup, mail log).
    setGroups(new FuncGroup("ﾗｲｾﾝｽ･ﾌﾟﾛｸﾞﾗﾑ", new FuncHolder("ﾗｲｾﾝｽ設定", licenseConfigFunc),
        new FuncSeparator(), new FuncHolder("ﾌﾟﾛｸﾞﾗﾑ更新", progUpdateFunc)), new FuncGroup("設定",
            new FuncHolder("夜間処理設定", nightlyProcConfigFunc), new FuncHolder("フルBU設定", fullBackupConfigFunc), new FuncSeparator(),
            new FuncHolder("差分BU設定", incBackupConfigFunc), new FuncSeparator(), new FuncHolder("メーラ設定", mailerConfigFunc)),
        new FuncGroup("拠点・端末", new FuncHolder("拠点リスト", baseListFunc), new FuncHolder("端末リスト", terminalListFunc)),
        new FuncGroup("操作", new FuncHolder("即時ﾊﾞｯｸｱｯﾌﾟ", immediateBackupFunc), new FuncSeparator(),
            new FuncHolder("送信ﾒｰﾙﾛｸﾞ", mailLogFunc)));
  }

}
