/*
 * Builds the sales tab of the main window, covering estimates, trades, billing, bargains,
 * settings, lending and repair custody. Each static MainFunc opens its panel inside a
 * runWithSession callback, which supplies a Session and uses host.shell as parent. Some entries
 * also override isEnabled to return SysConfig.isAllowed for a SystemFeature, which ties them to a
 * system feature. The constructor sets the title and places the functions into labelled groups
 * through setGroups.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.SysConfig;
import com.cm55.gs.SystemFeature;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainFunc.Permission;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.term.swt.SessionAction;
import com.cm55.gs.swt.customer.order.OrderListPanel;
import com.cm55.gs.swt.estimate.EstimateListPanel;
import com.cm55.gs.swt.customer.trade.TradeListView;
import com.cm55.gs.swt.customer.debtnote.DebtNotePrefPanel;
import com.cm55.gs.swt.customer.debtnote.BinderListPanel;
import com.cm55.gs.swt.customer.receipt.AllReceivableWindow;
import com.cm55.gs.swt.customer.trade.FixTradePricePanel;
import com.cm55.gs.swt.bargain.BargainListPanel;
import com.cm55.gs.swt.customer.TradeSettingPanel;
import com.cm55.gs.swt.customer.SalesCategoryPanel;
import com.cm55.gs.swt.lendgoods.LendGoodsPanel;
import com.cm55.gs.swt.lendgoods.LendHistoryWindow;
import com.cm55.gs.swt.customer.repair.RepairTrustListPanel;
import com.cm55.gs.swt.customer.trade.TradeExtractPanel;
import com.cm55.gs.swt.query.CustomerGoodsSplitPanel;

/**
 * 販売メインウインドウタブ。
 */
public class SalesMainTab extends MainTab {

  /**
   * Same pattern as the other entries: an identifier equal to the field name, a display title and
   * a Permission. execute opens the order list factory only inside the session callback.
   */
  public static MainFunc custOrderList = new SessionFunction("custOrderList", "受注リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new OrderListPanel.Factory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc estimateList = new SessionFunction("estimateList", "見積作成・販売", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new EstimateListPanel.EstimateListFactory(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Declared with Permission.NONE, while the neighbouring billing and receivable entries use
   * Permission.ROOT.
   */
  public static MainFunc customerTradeList = new SessionFunction("customerTradeList", "顧客取引リスト", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new TradeListView.TradeListViewFactory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc customerDebtNotePref = new SessionFunction("customerDebtNotePref", "顧客請求書設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          DebtNotePrefPanel.showPreferences(host.shell, session);
        }
      });
    }

    // Overrides isEnabled so the billing settings depend on the CREDIT_SALE feature.
    // SysConfig.isAllowed is called on every isEnabled call, so the value is not fixed when the
    // field is initialized.
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.CREDIT_SALE);
    }
  };

  public static MainFunc customerDebtNoteList = new SessionFunction("customerDebtNoteList", "顧客請求書リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // The factory is held in a local only long enough to open it with the session.
          BinderListPanel.BinderListFactory bil = new BinderListPanel.BinderListFactory(host.shell);
          bil.open(session);
        }
      });
    }

    // Checks the same CREDIT_SALE feature as customerDebtNotePref, so both billing entries are
    // enabled or disabled together.
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.CREDIT_SALE);
    }
  };

  /**
   * No isEnabled override, so the receivables list does not depend on CREDIT_SALE the way the two
   * billing entries above do.
   */
  public static MainFunc allReceivableList = new SessionFunction("allReceivableList", "顧客売掛リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new AllReceivableWindow.Creator(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc fixTradePrice = new SessionFunction("fixTradePrice", "販売原価修正", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new FixTradePricePanel.FixTradePriceDialog(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc bargainSettingList = new SessionFunction("bargainSettingList", "特売設定リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new BargainListPanel.BargainListWindow(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc customerTradeSetting = new SessionFunction("customerTradeSetting", "販売時設定", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          TradeSettingPanel.openTradeSetting(host.shell, session);
        }
      });
    }
  };

  public static MainFunc salesCategoryList = new SessionFunction("salesCategoryList", "販売区分リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          SalesCategoryPanel.open(host.shell, session);
        }
      });
    }
  };


  public static MainFunc lendInventoryList = new SessionFunction("lendInventoryList", "貸出品登録リスト", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new LendGoodsPanel.PanelFactory(host.shell).open(session);
        }
      });
    }
    // Ties this entry to the LENDING feature; lendingHistory repeats the same check.
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.LENDING);
    }
  };

  public static MainFunc lendingHistory = new SessionFunction("lendingHistory", "貸出履歴", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new LendHistoryWindow.LendHistoryWindowItem(host.shell).open(session);
        }
      });
    }
    // Shares the LENDING check with lendInventoryList, so the lending registration and history
    // entries change together.
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.LENDING);
    }
  };

  public static MainFunc repairTrustList = new SessionFunction("repairTrustList", "預かり履歴", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new RepairTrustListPanel.RepairTrustListWindow(host.shell).open(session);
        }
      });
    }
    // Depends on REPAIR_TRUST, not LENDING. In the shared lending/custody group the two lending
    // holders can therefore differ from this one.
    @Override
    public boolean isEnabled() {
      return SysConfig.isAllowed(SystemFeature.REPAIR_TRUST);
    }
  };

  public static MainFunc customerTradeExtract = new SessionFunction("customerTradeExtract", "顧客取引抽出", Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          // The opener receives true as its second constructor argument before being opened with
          // the session.
          new TradeExtractPanel.TradeExtractOpener(host.shell, true).open(session);
        }
      });
    }
  };

  /**
   * Declared with Permission.NONE; customerTradeList is the only other NONE entry in this tab.
   */
  public static MainFunc customerQueryProc = new SessionFunction("customerQueryProc", "顧客問合処理", Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new CustomerGoodsSplitPanel.SplitPanelWindow(host.shell).open(session);
        }
      });
    }
  };


  /**
   * Package-private, so only code in this package can create the tab.
   */
  SalesMainTab() {
    title = "販売";
    // Groups are listed in display order, and FuncSeparator instances divide the trade and lending
    // groups into subsections. The CREDIT_SALE-gated billing entries sit between separators inside
    // the trade group.
    setGroups(new FuncGroup[] {
        new FuncGroup("見積・販売",
            new FuncHolder("見積・販売", estimateList)
        ),
        new FuncGroup("取引",
            new FuncHolder("取引リスト", customerTradeList),
            new FuncSeparator(),
            new FuncHolder("請求書設定", customerDebtNotePref),
            new FuncHolder("請求書一覧", customerDebtNoteList),
            new FuncSeparator(),
            new FuncHolder("売掛リスト", allReceivableList),
            new FuncSeparator(),
            new FuncHolder("原価修正", fixTradePrice)
        ),
        new FuncGroup("特売",
            new FuncHolder("特売設定", bargainSettingList)
        ),
        new FuncGroup("設定",
            new FuncHolder("販売時設定", customerTradeSetting),
            new FuncHolder("販売区分", salesCategoryList)
        ),
        new FuncGroup("貸出・預かり",
            new FuncHolder("貸出品登録", lendInventoryList),
            new FuncHolder("貸出履歴", lendingHistory),
            new FuncSeparator(),
            new FuncHolder("預かり履歴", repairTrustList)
        ),
        new FuncGroup("その他", new FuncHolder("取引抽出", customerTradeExtract), new FuncSeparator(),
            new FuncHolder("顧客問合せ", customerQueryProc)
        ) });
  }
}
