/*
 * Builds the inventory (在庫) menu tab in the same way as the counting tab. Each static MainFunc is
 * a SessionFunction whose execute() passes runWithSession(true, ...) an action that opens an
 * inventory, stocktake, refill, allocation or loss screen on host.shell with the session. Most
 * entries are Permission.ROOT and need StaffManager.enterRootMode to succeed first.
 * inventoryDifference, fillUpList, fillUpMove and limitCheckList use Permission.NONE and go
 * straight to a session. The package-private constructor groups the functions into FuncGroups with
 * FuncSeparators.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainFunc.Permission;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.set.SetBreakupPanel;
import com.cm55.gs.swt.inventory.InventoryPanel;
import com.cm55.gs.swt.inventory.FillUpMoveHistory;
import com.cm55.gs.swt.inventory.MoveHistoryPanel;
import com.cm55.gs.swt.inventory.FillUpOrderWindow;
import com.cm55.gs.swt.inventory.MismatchedInventoryWindow;
import com.cm55.gs.swt.inventory.UnderflowPanel;
import com.cm55.gs.swt.inventory.StockAllocListPanel.StockAllocListPanelFactory;
import com.cm55.gs.swt.inventory.DepotMasterPanel.DepotMasterDialog;
import com.cm55.gs.swt.inventory.InventoryDiffWindow.DiffWindowHolder;
import com.cm55.gs.swt.inventory.GoodsLimitCheckPanel.LimitCheckFactory;
import com.cm55.gs.swt.inventory.loss.LossCountPanel.LossCountDialog;
import com.cm55.gs.swt.inventory.loss.LossHistoryPage.HistoryCreator;
import com.cm55.gs.swt.inventory.loss.LossReasonPage;
import com.cm55.gs.swt.stocktake.StocktakeOpener;
import com.cm55.gs.swt.stocktake.StocktakeRawDataPanel.StocktakeRawDataWindow;
import com.cm55.gs.term.swt.SessionAction;

/**
 * 在庫
 */
public class InventoryTab extends MainTab {

  /**
   * Opens DepotMasterDialog. It needs root mode and at least one active staff member, and host
   * must already be set because the action reads host.shell.
   */
  public static MainFunc depotList=new SessionFunction("depotList","デポリスト", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new DepotMasterDialog(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Opens the move history through MoveHistoryPanel's nested MoveHistoryItem with the session.
   */
  public static MainFunc inventoryMoveHist=new SessionFunction("inventoryMoveHist","在庫移動履歴", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new MoveHistoryPanel.MoveHistoryItem(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Opens the nested MismatchedInventoryHolder, which is built on the shell and then opened with
   * the session.
   */
  public static MainFunc mismatchedInventory=new SessionFunction("mismatchedInventory","在庫数異常", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new MismatchedInventoryWindow.MismatchedInventoryHolder(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc inventoryUnderflow=new SessionFunction("inventoryUnderflow","出庫アンダーフロー", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Uses the static UnderflowPanel.show with the shell and session rather than
          // constructing a panel here.
          UnderflowPanel.show(host.shell, session);
        }
      });
    }
  };

  public static MainFunc inventoryPrint=new SessionFunction("inventoryPrint","現在庫表", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // The depot store comes from session.getRelated(Depot.class) and is cast to
          // Depot.DepotStore. findAllSorted is then run on the same session before the panel
          // exists, so the panel receives an already loaded, sorted depot list. A failing cast or
          // query reaches runWithTransaction's catch.
          Depot.DepotStore depotStore=(Depot.DepotStore)session.getRelated(Depot.class);
          new InventoryPanel.InventoryPanelHolder(host.shell, depotStore.findAllSorted()).open(session);
        }
      });
    }
  };

  public static MainFunc stocktakeList=new SessionFunction("stocktakeList","棚卸入力・履歴", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // StocktakeOpener.open is static and receives the shell and session directly.
          StocktakeOpener.open(host.shell, session);
        }
      });
    }
  };

  public static MainFunc stocktakeRawData=new SessionFunction("stocktakeRawData","棚卸生データ", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Opens StocktakeRawDataWindow with the session.
          new StocktakeRawDataWindow(host.shell).open(session);
        }
      });
    }
  };

  /**
   * Permission.NONE: runWithSession calls runWithTransaction directly, so no root-mode prompt
   * appears before DiffWindowHolder opens. The active-staff check still applies because true is
   * passed.
   */
  public static MainFunc inventoryDifference=new SessionFunction("inventoryDifference","在庫数差異チェック", Permission.NONE) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          new DiffWindowHolder(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc fillUpList=new SessionFunction("fillUpList","補充指示書", Permission.NONE) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Also Permission.NONE. It opens the nested FillUpOrderDialog.
          new FillUpOrderWindow.FillUpOrderDialog(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc fillUpMove=new SessionFunction("fillUpMove","補充移動", Permission.NONE) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Permission.NONE. It opens the refill move history through FillUpMoveHistory's nested
          // Factory.
          new FillUpMoveHistory.Factory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc limitCheckList=new SessionFunction("limitCheckList","消費・正味期限リスト", Permission.NONE) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Permission.NONE. It opens the expiry list through LimitCheckFactory.
          new LimitCheckFactory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc setRelation=new SessionFunction("setRelation","セット結合・分割", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Back to Permission.ROOT. It opens SetBreakupPanel's nested Factory with the session.
          new SetBreakupPanel.Factory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc stockAllocList=new SessionFunction("stockAllocList","引当一覧", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {
        @Override public void execute(Session session) {
          // Opens the allocation list through StockAllocListPanelFactory.
          new StockAllocListPanelFactory(host.shell).open(session);
        }
      });
    }
  };

  public static MainFunc lossReasonList=new SessionFunction("lossReasonList","ロス理由リスト", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {

        @Override public void execute(Session session) {
          // The loss reason page is opened by the static LossReasonPage.open with the shell and
          // session.
          LossReasonPage.open(host.shell, session);
        }
      });
    }
  };

  public static MainFunc lossHistory=new SessionFunction("lossHistory","ロス履歴", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {

        @Override public void execute(Session session) {
          // Opens the loss history through HistoryCreator, which is built on the shell.
          new HistoryCreator(host.shell).open(session);
        }

      });
    }
  };

  public static MainFunc lossCounting=new SessionFunction("lossCounting","ロス集計", Permission.ROOT) {
    @Override public void execute() {
      runWithSession(true, new SessionAction() {

        @Override public void execute(Session session) {
          // Opens the loss summary through LossCountDialog. The session is committed and
          // closed after open returns.
          new LossCountDialog(host.shell).open(session);
        }

      });
    }
  };

  /**
   * Package-private, unlike CountingTab's public constructor, so only classes in this package can
   * create the tab.
   */
  InventoryTab() {
    title="在庫";
    // The stocktake group places the ROOT entries stocktakeList and stocktakeRawData next to the
    // NONE entry inventoryDifference. A holder's position decides only where it appears, not what
    // permission it needs.
    setGroups(new FuncGroup[] {
      new FuncGroup("在庫",
        new FuncHolder("デポ管理", depotList),
        new FuncSeparator(),
        new FuncHolder("移動履歴", inventoryMoveHist),
        new FuncSeparator(),
        new FuncHolder("在庫数異常", mismatchedInventory),
        new FuncHolder("出庫ｱﾝﾀﾞｰﾌﾛｰ", inventoryUnderflow),
        new FuncSeparator(),
        new FuncHolder("現在庫表", inventoryPrint)
        ),
      new FuncGroup("棚卸", new FuncHolder("棚卸一覧・処理", stocktakeList), new FuncSeparator(), new FuncHolder("棚卸生ﾃﾞｰﾀ", stocktakeRawData), new FuncSeparator(),
        new FuncHolder("差異チェック", inventoryDifference)),
      new FuncGroup(
        "補充・期限",
        new FuncHolder("補充指示書", fillUpList),
        new FuncHolder("履歴・入力", fillUpMove),
        new FuncSeparator(),
        new FuncHolder("期限管理", limitCheckList)
        ),
      new FuncGroup(
        "操作",
        new FuncHolder("ｾｯﾄ結合・分割", setRelation)
        ),
      new FuncGroup(
        "引当",
        new FuncHolder("引当一覧", stockAllocList)
        ),
      new FuncGroup(
        "ロス",
        new FuncHolder("ロス理由", lossReasonList),
        new FuncHolder("ロス履歴", lossHistory),
        new FuncSeparator(),
        new FuncHolder("ロス集計", lossCounting)
        )
      });
  }
}
