/*
 * Builds the purchasing tab of the main menu. Each public static MainFunc pairs an identifier, a
 * title and a permission level with an execute() method. That method asks runWithSession for a
 * Session and hands it to one supplier-side window, always parented on host.shell. The constructor
 * then arranges those same MainFunc objects into labelled groups, so each function exists once no
 * matter how many menus reference it. Adding a function therefore takes two steps: declare the
 * field, then place a FuncHolder for it in setGroups, or it never appears on this tab.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SupplierSelectDialog;
import com.cm55.gs.swt.customer.order2.AssumedOrderPanel;
import com.cm55.gs.swt.supplier.buying.BuyingCheckWindow;
import com.cm55.gs.swt.supplier.buying.BuyingCountWindow;
import com.cm55.gs.swt.supplier.buying.BuyingListPanel;
import com.cm55.gs.swt.supplier.buying.BuyingPriceDiffPanel;
import com.cm55.gs.swt.supplier.buying.CashPurchaseWindow;
import com.cm55.gs.swt.supplier.debt.DebtHistoryPanel;
import com.cm55.gs.swt.supplier.incoming.IncomingListPanel3;
import com.cm55.gs.swt.supplier.incoming.IncomingSettingPanel;
import com.cm55.gs.swt.supplier.incoming.UndoneIncomingListWindow;
import com.cm55.gs.swt.supplier.incoming.UndoneOrderList;
import com.cm55.gs.swt.supplier.order.OrderConditionPanel;
import com.cm55.gs.swt.supplier.order.OrderEditPanel;
import com.cm55.gs.swt.supplier.order.OrderKindPanel;
import com.cm55.gs.swt.supplier.order2.OrderHistory;
import com.cm55.gs.swt.supplier.order2.SerialSelectPage;
import com.cm55.gs.swt.supplier.returns.ReasonListPage;
import com.cm55.gs.swt.supplier.returns.ReturnOrderListPage;
import com.cm55.gs.swt.supplier.returns.ReturnShippingPage;
import com.cm55.gs.term.swt.SessionAction;

/**
 * Tab for supplier ordering, returns, buying, payables and incoming goods, built entirely from the
 * static functions below.
 */
public class SupplierTab extends MainTab {

  /**
   * Every entry here follows one pattern: runWithSession is passed true and a SessionAction whose
   * execute(Session) receives the live session. This one calls the static OrderKindPanel.show
   * instead of constructing a window object.
   */
  public static MainFunc orderKindFunc = new SessionFunction("supplierOrderKind", "仕入先発注種類", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      // The SessionAction body runs only once runWithSession supplies a Session, so the window
      // code never opens or closes the session itself.
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          OrderKindPanel.show(host.shell, conn);
        }
      });
    }
  };

  /**
   * Opens the nested NormalOrderWindow, passing the session at open() rather than to the
   * constructor; most entries below use the same construct-then-open shape.
   */
  public static MainFunc normalOrderFunc = new SessionFunction("supplierNormalOrder", "仕入先通常発注", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new OrderConditionPanel.NormalOrderWindow(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Single-item ordering goes through the static OrderEditPanel.openForSupplier, not a window
   * object.
   */
  public static MainFunc freeOrderFunc = new SessionFunction("supplierFreeOrder", "仕入先単品発注", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          OrderEditPanel.openForSupplier(host.shell, conn);
        }
      });

    }
  };

  /**
   * Although it sits in the ordering group, this entry opens a dialog from the customer order
   * package (order2 under customer).
   */
  public static MainFunc customerOrderFunc = new SessionFunction("customerSupplierOrder", "客注発注", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new AssumedOrderPanel.AssumedOrderDialog(host.shell).loadSession(conn);
        }
      });
    }
  };

  /**
   * Session parameter is named session here rather than conn; the type and use are identical.
   */
  public static MainFunc returnReasonFunc = new SessionFunction("supplierReturnReason", "仕入先返品理由", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {

      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          ReasonListPage.show(host.shell, session);
        }
      });
    }
  };

  public static MainFunc returnHistoryFunc = new SessionFunction("supplierReturnHistory", "仕入先返品入力・履歴", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {

      runWithSession(true, new SessionAction() {
        public void execute(Session session) {
          new ReturnOrderListPage.ReturnOrderListFactory(host.shell).open(session);
        }
      });
    }
  };

  /**
   * The menu label for this entry in the constructor, 発注履歴, repeats its group name.
   */
  public static MainFunc orderHistoryFunc = new SessionFunction("supplierOrderHistory", "仕入先発注履歴", MainFunc.Permission.ROOT) {

    @Override
    public void execute() {

      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new OrderHistory.Opener(host.shell).open(conn);
        }
      });

    }

  };

  /**
   * Its identifier is prefixed supp rather than supplier, so identifiers in this tab do not share
   * one prefix.
   */
  public static MainFunc orderSlipSearchFunc = new SessionFunction("suppOrderGroupSearch", "仕入先発注伝票検索", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new SerialSelectPage.SerialSearchEntry(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc orderedUndoneFunc = new SessionFunction("suppOrderedUndoneList", "発注済未入荷一覧", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new UndoneOrderList.UndoneOrderListWindowFactory(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc buyingInputFunc = new SessionFunction("supplierBuyingInput", "仕入履歴・入力", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new BuyingListPanel.BuyingListPanelWindow(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Unlike the other entries, this one needs a supplier picked before its window can open.
   */
  public static MainFunc cashPurchaseFunc = new SessionFunction("cashPurchase", "現金仕入", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {

      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          // Shows a modal selection dialog and uses its return value as the chosen Supplier; a
          // null return ends the action without opening anything.
          Supplier supplier = new SupplierSelectDialog(host.shell, "現金仕入先", "現金仕入先", "現金仕入を行う仕入先の選択").showDialog(conn);
          // Without this check a cancelled selection would pass null into openFor.
          if (supplier == null) return;

          // The session and the chosen supplier are handed to the task together, so the window
          // works against the same session the selection dialog used.
          new CashPurchaseWindow.CashPurchaseTask(host.shell).executeWith(conn, supplier);

        }
      });
    }
  };

  public static MainFunc buyingCountFunc = new SessionFunction("supplierBuyingCount", "仕入集計", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new BuyingCountWindow.BuyingCountOpener(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Declared with Permission.NONE rather than ROOT, as are buyingUndoneFunc, incomingHistoryFunc
   * and returnShippingFunc; what each level allows is decided by MainFunc's permission handling.
   */
  public static MainFunc buyingCheckFunc = new SessionFunction("supplierBuyingCheck", "仕入チェックリスト", MainFunc.Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new BuyingCheckWindow.BuyingCheckWindowFactory(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc buyingUndoneFunc = new SessionFunction("supplierBuyingUndone", "仕入済未入荷一覧", MainFunc.Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new UndoneIncomingListWindow.UndoneIncomingListOpener(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Payables listing; opened through the nested DebtHistoryWindow with the session.
   */
  public static MainFunc debtNoteFunc = new SessionFunction("supplierDebtNote", "仕入先買掛一覧", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new DebtHistoryPanel.DebtHistoryWindow(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc priceDiffFunc = new SessionFunction("supplierPriceDiffList", "仕入先単価異常リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new BuyingPriceDiffPanel.PriceDiffWindow(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Static IncomingSettingPanel.open is called directly, like the order kind and return reason
   * entries.
   */
  public static MainFunc incomingSettingFunc = new SessionFunction("incomingSetting", "入荷設定", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          IncomingSettingPanel.open(host.shell, conn);
        }
      });
    }
  };

  /**
   * Uses IncomingListPanel3's nested PanelFactory, and its menu label is 入荷検品 rather than its
   * title.
   */
  public static MainFunc incomingHistoryFunc = new SessionFunction("incomingHistory", "入荷入力・履歴", MainFunc.Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new IncomingListPanel3.PanelFactory(host.shell).open(conn);
        }
      });
    }
  };

  public static MainFunc returnShippingFunc = new SessionFunction("supplierReturnShipping", "仕入先返品発送", MainFunc.Permission.NONE) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new ReturnShippingPage.ReturnShippingFactory(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Package-private, so only code in this package creates the tab. It sets the title, then the
   * groups in display order. Within each group, holders appear in argument order and FuncSeparator
   * inserts a divider. Menu labels are shorter than the function titles. The cash purchase and
   * buying count holders pass null as label, which leaves their text to FuncHolder.
   */
  SupplierTab() {
    title = "仕入";
    setGroups(
        new FuncGroup("発注", 
            new FuncHolder("発注種類", orderKindFunc), 
            new FuncSeparator(),
            new FuncHolder("発注処理", normalOrderFunc), 
            new FuncSeparator(), 
            new FuncHolder("単品発注", freeOrderFunc),
            new FuncSeparator(),
            new FuncHolder("客注振分", customerOrderFunc)), 
        new FuncGroup("返品申請",
            new FuncHolder("返品理由", returnReasonFunc), 
            new FuncHolder("入力・履歴", returnHistoryFunc)),
        new FuncGroup("発注履歴", 
            new FuncHolder("発注履歴", orderHistoryFunc),  
            new FuncHolder("伝票検索", orderSlipSearchFunc),
            new FuncSeparator(),
            new FuncHolder("発注済未入荷", orderedUndoneFunc)
        ), 
        new FuncGroup("仕入",
            new FuncHolder("履歴・入力", buyingInputFunc),
            new FuncHolder(null, cashPurchaseFunc),
            new FuncHolder(null, buyingCountFunc),
            new FuncSeparator(),
            new FuncHolder("仕入ﾁｪｯｸ", buyingCheckFunc),
            new FuncHolder("仕入済未入荷", buyingUndoneFunc)
            ), 
        new FuncGroup("買掛",
            new FuncHolder("買掛一覧", debtNoteFunc),
            new FuncSeparator(),
            new FuncHolder("単価異常", priceDiffFunc)
            ),
        new FuncGroup("入荷・返品",
            new FuncHolder("入荷設定", incomingSettingFunc),
            new FuncSeparator(),

            new FuncHolder("入荷検品", incomingHistoryFunc),
            new FuncSeparator(),
            
            new FuncHolder("返品発送", returnShippingFunc)
            ));
  }

}
