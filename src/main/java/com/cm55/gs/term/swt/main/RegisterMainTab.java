/*
 * Builds the register tab. The constructor titles it and arranges four groups: the register with
 * its histories, store-wide settings, terminal settings and quick changes. Most functions pass
 * true and a SessionAction to runWithSession, which opens a dialog or window on host.shell with a
 * session. Permission is NONE for the two cash history entries, REGISTER for the register itself
 * and ROOT for the rest. The register entry works differently. It opens its own short-lived
 * session for the staff and password checks, closes that session, and only then shows the frame
 * through a shared holder whose createFrame builds a new RegisterFrame.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainFunc.Permission;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.CustomerReturnReasonPanel;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.gs.swt.register.InterimGoodsWindow;
import com.cm55.gs.swt.register.TempPriceWindow;
import com.cm55.gs.swt.register2.DeviceSelectionPage;
import com.cm55.gs.swt.register2.FuncKeyAssignPanel;
import com.cm55.gs.swt.register2.ReceiptSettingPanel;
import com.cm55.gs.swt.register2.RegisterFrame;
import com.cm55.gs.swt.register.activity.ActivityHistory;
import com.cm55.gs.swt.register.activity.ActivityHistoryPanel;
import com.cm55.gs.swt.register.activity.ActivityKindPanel;
import com.cm55.gs.swt.register.activity.ReportHistoryWindow;
import com.cm55.gs.swt.register.setting.RegisterSettingPanel;
import com.cm55.gs.swt.register.setting.SoundListPanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.gs.term.swt.SessionAction;
import com.cm55.grid.InputDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class RegisterMainTab extends MainTab {

  /**
   * Used only for trace messages, and every call in this class first checks isTraceEnabled.
   */
  private static final Logger logger8 = LoggerFactory.getLogger(RegisterMainTab.class);
  
  RegisterMainTab() {
    title = "レジスター";
    setGroups(new FuncGroup[] {
      new FuncGroup("レジスター",
        new FuncHolder("レジスター", registerFrameFunc),
        new FuncSeparator(),
        new FuncHolder("入出金履歴", registerActivityHistFunc),
        new FuncHolder("売掛入金履歴", registerCreditRecHistFunc),
        new FuncHolder("レジ集計履歴", registerReportHistoryFunc)
      ),
      new FuncGroup("全店設定",
        new FuncHolder("キー割当て", registerKeyConfigFunc),
        new FuncSeparator(),
        new FuncHolder("レシート設定", receiptSettingFunc),
        new FuncSeparator(),
        new FuncHolder("入出金種別", registerActivityKindFunc),
        new FuncHolder("返品理由", customerReturnReasonFunc),
        new FuncSeparator(),
        new FuncHolder("サウンドセット", regiSoundListFunc)      
      ),
      new FuncGroup("端末設定",
        new FuncHolder("レジ画面設定", registerSettingFunc),
        new FuncHolder("機器設定", registerDeviceFunc)
      ),
      new FuncGroup("簡易変更",
        new FuncHolder("簡易JAN登録", interimGoodsListFunc),
        new FuncHolder("単価変更履歴", registerPriceChangeFunc)
      )
    });    
  }

  /** レジスター本体 */
  private static WindowFrame.FrameHolder<RegisterFrame> registerFrameHolder = new WindowFrame.FrameHolder<RegisterFrame>() {
    // Invoked by the FrameHolder when it needs a frame. Each call constructs a brand-new
    // RegisterFrame, so any reuse of an existing frame is handled inside FrameHolder and not here.
    @Override
    protected RegisterFrame createFrame() {
      if (logger8.isTraceEnabled()) logger8.trace("registerFraneHolder#createFrame");
      return new RegisterFrame();
    }    
  };
  
  /**
   * Unlike every other function in both tabs, this one never calls runWithSession; it runs three
   * gates in order before showing the frame: active staff, register password and staff selection.
   */
  public static MainFunc registerFrameFunc = new SessionFunction("registerFrame", "レジスター", Permission.REGISTER) {
    @Override
    public void execute() {
      if (logger8.isTraceEnabled()) logger8.trace("register()");
      // Opened directly from AppContext.database with a null argument. The surrounding try/finally
      // closes it on every path, including each early return below.
      Session preSession = AppContext.database.openSession(null);
      try {
        // If checkActiveStaff returns false, the launch stops here; the finally block still closes
        // preSession.
        if (!checkActiveStaff(preSession)) return;
        // In root mode the password gate is skipped entirely. Otherwise RootConfig is fetched
        // through DbUtil.getInstance, with true as its last argument.
        if (!StaffManager.isRootMode()) {
          DbUtil.RootConfig rootConfig = DbUtil.getInstance(preSession, DbUtil.RootConfig.class, true);
          String registerPass = rootConfig.registerPassword;
          // A null registerPassword means no password is configured, so no prompt appears.
          if (registerPass != null) {
            // Repeats until the entry equals the stored password exactly. For example, with "1234"
            // stored, entering "123" reopens the prompt and entering "1234" breaks out of the
            // loop.
            while (true) {              
              String pass = InputDialogs.showPasswordInput(host.shell, "レジスターパスワード", "レジスターパスワードを入力してください");
              // Cancelling the prompt yields null and abandons the whole launch rather than
              // retrying.
              if (pass == null) return;
              if (pass.equals(registerPass)) break;            
            }
          }
        }
        // A null result from chooseStaff also abandons the launch. The frame is therefore reached
        // only after all three gates pass.
        if (StaffManager.chooseStaff(host.shell, preSession) == null) return;
      } finally {
        // Closed before the frame is shown, so RegisterFrame never receives this session.
        preSession.close();
      }
      if (logger8.isTraceEnabled()) logger8.trace("invoking registerFrameHolder.showFrame()");
      // Runs outside the try, after the pre-check session has been closed.
      registerFrameHolder.showFrame();
    }
  };
  
  /**
   * One of the only two entries in this file with Permission.NONE; the other is
   * registerCreditRecHistFunc.
   */
  public static MainFunc registerActivityHistFunc = new SessionFunction("registerActivityHist", "レジ入出金履歴", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new ActivityHistory.ActivityHistoryWindow(host.shell).open(session);
        }
      });
    }
  };
  
  /**
   * Opens a window class also named ActivityHistoryWindow, but nested in ActivityHistoryPanel
   * rather than in ActivityHistory as in registerActivityHistFunc.
   */
  public static MainFunc registerCreditRecHistFunc = new SessionFunction("registerCreditRecHist", "レジ売掛入金履歴", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new ActivityHistoryPanel.ActivityHistoryWindow(host.shell).open(session);
        }
      });
    }
  };
  
  /**
   * Though grouped with the two NONE-permission histories, this report history requires
   * Permission.ROOT.
   */
  public static MainFunc registerReportHistoryFunc = new SessionFunction("registerReportHistory", "レジ集計履歴", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new ReportHistoryWindow.Launcher(host.shell).open(session);
        }
      });
    }
  };
  
  public static MainFunc registerKeyConfigFunc = new SessionFunction("registerKeyConfig", "レジスターキー割り当て", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          FuncKeyAssignPanel.open(host.shell, session);
        }
      });
    }
  };

  public static MainFunc receiptSettingFunc = new SessionFunction("receiptSetting", "レシート設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          ReceiptSettingPanel.open(host.shell, session);
        }
      });
    }    
  };
  
  public static MainFunc registerActivityKindFunc = new SessionFunction("registerActivityKind", "レジスター入出金種別", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          ActivityKindPanel.open(host.shell, session);
        }
      });
    }
  };
  
  public static MainFunc customerReturnReasonFunc = new SessionFunction("customerReturnReason", "顧客返品理由", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          CustomerReturnReasonPanel.open(host.shell, session);
        }
      });
    }
  };

  public static MainFunc regiSoundListFunc = new SessionFunction("regiSoundList", "レジサウンドセット", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          SoundListPanel.show(host.shell, session);
        }
      });
    }
  };

  public static MainFunc registerSettingFunc = new SessionFunction("registerSetting", "レジスター画面設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new RegisterSettingPanel.SettingDialog(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc registerDeviceFunc = new SessionFunction("registerDevice", "レジスター機器設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          DeviceSelectionPage.show(host.shell, session);
        }
      });
    }
  };
  
  /**
   * The function's display name here differs from the label its FuncHolder gives in the
   * quick-change group; each string is used as written.
   */
  public static MainFunc interimGoodsListFunc = new SessionFunction("interimGoodsList", "管理JAN登録リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new InterimGoodsWindow.Factory(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Like interimGoodsListFunc, this opens its window through a Factory object built on host.shell
   * and then given the session.
   */
  public static MainFunc registerPriceChangeFunc = new SessionFunction("registerPriceChange", "レジスター単価変更履歴", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        @Override
        public void execute(Session session) {
          new TempPriceWindow.Factory(host.shell).open(session);
        }
      });
    }
  };
    
}
