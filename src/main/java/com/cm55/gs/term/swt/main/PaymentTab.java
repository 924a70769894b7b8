/*
 * Builds the payment tab: five static MainFunc entries, each opening a payment window with a
 * Session from runWithSession(true, …). The constructor places them into a settings group and a
 * schedule group.
 */
package com.cm55.gs.term.swt.main;

import com.cm55.gs.db.main.FuncGroup;
import com.cm55.gs.db.main.FuncHolder;
import com.cm55.gs.db.main.FuncSeparator;
import com.cm55.gs.db.main.MainFunc;
import com.cm55.gs.db.main.MainTab;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.pay.PayCauseList;
import com.cm55.gs.swt.customer.pay.PaymentMethodPanel;
import com.cm55.gs.swt.customer.pay.PayScheduleWindow;
import com.cm55.gs.swt.customer.pay.PayTableListWindow;
import com.cm55.gs.swt.supplier.payment.SupplierPaymentList;
import com.cm55.gs.term.swt.SessionAction;

public class PaymentTab extends MainTab {

  /**
   * Payment cause list; like every entry in this tab it requires Permission.ROOT.
   */
  public static MainFunc payCauseFunc = new SessionFunction("payCauseList", "支払要因リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          PayCauseList.show(host.shell, conn);
        }
      });

    }
  };

  /**
   * Opened through the static PaymentMethodPanel.open rather than a window object.
   */
  public static MainFunc payMethodFunc = new SessionFunction("payMethodList", "支払方法リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          PaymentMethodPanel.open(host.shell, conn);
        }
      });
    }
  };

  /**
   * Supplier payee list; its window class lives in the supplier payment package, though it is
   * shown on this tab.
   */
  public static MainFunc supplierPayToFunc = new SessionFunction("supplierPayToList", "仕入先支払先リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          SupplierPaymentList.open(host.shell, conn);
        }
      });
    }
  };

  public static MainFunc payScheduleFunc = new SessionFunction("payScheduleList", "支払予定リスト", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new PayScheduleWindow.Creator(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Payment execution; opened through PayTableListWindow's nested Creator, the same
   * construct-then-open shape as payScheduleFunc.
   */
  public static MainFunc executePayFunc = new SessionFunction("executePay", "支払実行", MainFunc.Permission.ROOT) {
    @Override
    public void execute() {
      runWithSession(true, new SessionAction() {
        public void execute(Session conn) {
          new PayTableListWindow.Creator(host.shell).open(conn);
        }
      });
    }
  };

  /**
   * Groups appear in argument order, with separators splitting payment cause from the two method
   * and payee lists, and schedule from execution.
   */
  PaymentTab() {
    title = "支払";
    setGroups(new FuncGroup("設定",
        new FuncHolder("支払要因", payCauseFunc),
        new FuncSeparator(),
        new FuncHolder("支払方法", payMethodFunc), 
        new FuncHolder("仕入先支払先", supplierPayToFunc)
    ),
    new FuncGroup("支払予定", 
        new FuncHolder("支払予定表", payScheduleFunc),
        new FuncSeparator(),
        new FuncHolder("支払実行", executePayFunc)));
  }
}
