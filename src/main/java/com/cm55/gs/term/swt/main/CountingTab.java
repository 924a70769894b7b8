/*
 * Builds the counting (集計) menu tab. Each static MainFunc is a SessionFunction whose execute()
 * hands runWithSession(true, ...) an action that opens one summary window or dialog on host.shell
 * with the session passed in. Every entry uses Permission.ROOT, so StaffManager.enterRootMode must
 * succeed before a session is opened. The true flag also makes the run stop with a warning when no
 * staff member is active. The constructor arranges these shared static functions into FuncGroups
 * of FuncHolders, with FuncSeparators between some entries.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.bl.summary.HourlySummary;
import com.cm55.gs.bl.summary.SalesSummaryReport;
import com.cm55.gs.bl.summary.StaffSalesSummary;
import com.cm55.gs.bl.summary.TerminalSummary;
import com.cm55.gs.bl.summary.WeekdaySalesSummary;
import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainFunc.Permission;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.chart.ChartSettingPanel.ChartSettingDialog;
import com.cm55.gs.swt.inventory.InvPriceTransitPanel;
import com.cm55.gs.swt.inventory.InventorySumPanel;
import com.cm55.gs.swt.counting.CountingWindow;
import com.cm55.gs.swt.sum.CustomerTreeSalesSum;
import com.cm55.gs.swt.sum.AchievePredictionPanel;
import com.cm55.gs.swt.sum.SpecialSumPanel;
import com.cm55.gs.swt.sum.GoodsSalesQtySumPanel.GoodsSalesQtySumWindow;
import com.cm55.gs.swt.sum.GoodsTreeSalesSum.GoodsTreeSalesSumWindow;
import com.cm55.gs.swt.sum.SalesSumPanel2.SalesSumWindow;
import com.cm55.gs.swt.supplier.counting.SupplierCountingPanel.SupplierCountingDialog;
import com.cm55.gs.term.swt.SessionAction;

/**
 * 集計メニュー
 */
public class CountingTab extends MainTab {

  /**
   * Opens SupplierCountingDialog. Like every entry here it reads host.shell inside the action, so
   * host must already be set when the menu calls execute, or a NullPointerException follows.
   */
  public static MainFunc buyingCounting=new SessionFunction("buyingCounting","仕入集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session conn) {
          new SupplierCountingDialog(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * The nested InventorySumItem is built on the shell and opened with the session.
   * runWithTransaction commits and closes that session only after open(session) returns.
   */
  public static MainFunc inventorySum=new SessionFunction("inventorySum","在庫金額集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new InventorySumPanel.InventorySumItem(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Opens the nested InvPriceTransitItem with the session, in the same way as inventorySum.
   */
  public static MainFunc inventoryTransition=new SessionFunction("inventoryTransition","在庫金額遷移", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new InvPriceTransitPanel.InvPriceTransitItem(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Opens GoodsSalesQtySumWindow. Any Throwable it raises reaches runWithTransaction's catch,
   * which records it and exits the process.
   */
  public static MainFunc goodsSalesQuantitySum=new SessionFunction("goodsSalesQuantitySum","商品別販売数量集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new GoodsSalesQtySumWindow(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Opens GoodsTreeSalesSumWindow with the session.
   */
  public static MainFunc goodsClassTreeSalesSum=new SessionFunction("goodsClassTreeSalesSum","商品分類別売上集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new GoodsTreeSalesSumWindow(host.shell).open(session);
        }
      });
    }
  };

  /**
   * The window class is nested in CustomerTreeSalesSum. It is opened with the session like the
   * other tree summaries.
   */
  public static MainFunc customerClassTreeSalesSum=new SessionFunction("customerClassTreeSalesSum","顧客分類別売上集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new CustomerTreeSalesSum.CustomerTreeSalesSumWindow(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc bargainSalesSum=new SessionFunction("bargainSalesSum","特売別売上集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // This is the only entry here that builds an extra object for the dialog: a new
          // SalesSummaryReport is created over the same session and passed to open together with
          // it.
          new SpecialSumPanel.SpecialSumDialog(host.shell).open(session,new SalesSummaryReport(session));
        }
      });
    }
  };

  public static MainFunc youbiSalesSum=new SessionFunction("youbiSalesSum","曜日別売上集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // The four SalesSumWindow entries share one pattern. Each passes a different summary
          // object built on the session, and an anonymous subclass overrides getHelp. Only the
          // summary (WeekdaySalesSummary here) and the help page path change from one entry to the
          // next.
          new SalesSumWindow(host.shell,new WeekdaySalesSummary(session)) {
            @Override protected HelpLauncher getHelp() {
              return new HelpLauncher("window/counting/YoubiSalesSum.html");
            }
          }.open(session);
        }
      });
    }
  };

  public static MainFunc hourSalesSum=new SessionFunction("hourSalesSum","時間帯別売上集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Same pattern with HourlySummary and its own help page path.
          new SalesSumWindow(host.shell,new HourlySummary(session)) {
            @Override protected HelpLauncher getHelp() {
              return new HelpLauncher("window/counting/HourSalesSum.html");
            }
          }.open(session);
        }
      });
    }
  };

  public static MainFunc staffCategorySalesSum=new SessionFunction("staffCategorySalesSum","スタッフ・販売区分別売上集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Same pattern with StaffSalesSummary.
          new SalesSumWindow(host.shell,new StaffSalesSummary(session)) {
            @Override protected HelpLauncher getHelp() {
              return new HelpLauncher("window/counting/StaffCategorySalesSum.html");
            }
          }.open(session);
        }
      });
    }
  };

  public static MainFunc terminalSalesSum=new SessionFunction("terminalSalesSum","端末別売上集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Same pattern with TerminalSummary.
          new SalesSumWindow(host.shell,new TerminalSummary(session)) {

            @Override protected HelpLauncher getHelp() {
              return new HelpLauncher("window/counting/TerminalSalesSum.html");
            }
          }.open(session);
        }
      });
    }
  };

  public static MainFunc achievePrediction=new SessionFunction("achievePrediction","売上実績・予測集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Opens the window through AchievePredictionPanel's nested factory rather than
          // constructing a window directly.
          new AchievePredictionPanel.AchievePredictionFactory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc chartSetting=new SessionFunction("chartSetting","グラフ設定", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session conn) {
          // Whatever ChartSettingDialog writes through conn is committed by AccessChecker.commit
          // only if open returns without throwing.
          new ChartSettingDialog(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc makerGroupCount=new SessionFunction("makerGroupCount","ﾒｰｶｰ･ｸﾞﾙｰﾌﾟ", Permission.ROOT) {

    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session conn) {
          // Uses the static CountingWindow.open with the shell and session instead of creating an
          // instance.
          CountingWindow.open(host.shell,conn);
        }
      });
    }
  };

  /**
   * Public constructor. It only sets the title and the groups, and the MainFunc objects it places
   * are the shared static fields above.
   */
  public CountingTab() {
    title="集計";
    // Groups are given to setGroups in array order. The FuncHolder captions are shorter than the
    // MainFunc labels, for example 在庫金額 against 在庫金額集計. The same MainFunc could appear under more
    // than one holder.
    setGroups(new FuncGroup[] {
      new FuncGroup("仕入集計",new FuncHolder("仕入集計",buyingCounting)),
      new FuncGroup("在庫集計",new FuncHolder("在庫金額",inventorySum),new FuncSeparator(),new FuncHolder("金額遷移",inventoryTransition)),
      new FuncGroup("数量集計",new FuncHolder("商品数量",goodsSalesQuantitySum)),
      new FuncGroup(
        "売上集計1",
        new FuncHolder("商品分類別",goodsClassTreeSalesSum),new FuncSeparator(),new FuncHolder("顧客分類別",customerClassTreeSalesSum),new FuncSeparator(),new FuncHolder("特売別",bargainSalesSum)
        ),
      new FuncGroup(
        "売上集計2",
        new FuncHolder("曜日別",youbiSalesSum),
        new FuncHolder("時間帯別",hourSalesSum),
        new FuncHolder("ｽﾀｯﾌ･区分別",staffCategorySalesSum),
        new FuncHolder("端末別",terminalSalesSum)
        ),
      new FuncGroup("実績・予測",new FuncHolder("実績・予測",achievePrediction)),
      new FuncGroup("その他",new FuncHolder("グラフ設定",chartSetting),new FuncSeparator(),new FuncHolder("ﾒｰｶｰ･ｸﾞﾙｰﾌﾟ",makerGroupCount))
      });
  }
}
