/*
 * Shows a supplier picker above a pay-to panel, so that a supplier chosen in the first is followed
 * by its customer record appearing in the second. The selector's events reach supplierSelection,
 * which hands the supplier to setSupplier, and that pushes the customer into PayToPanel. The
 * static open locks the Bill table first and builds the dialog only when the lock succeeds. On
 * close, the dialog clears the supplier so that the pay-to panel is emptied.
 */
package com.cm55.gs.swt.supplier.payment;

import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.customer.pay.PayToPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入先支払先一覧。
 */
public class SupplierPaymentList extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SupplierPaymentList.class);

  /** 仕入先選択 */
  private SupplierSelectPanel supplierSelector;

  /** 支払い先選択 */
  private PayToPanel customerSelector;

  @Override
  protected com.cm55.gs.help.HelpLauncher getHelp() {
    return new com.cm55.gs.help.HelpLauncher("window/pay/SuppPayToList.html");
  }

  @Override
  protected void initialize() {
    // The handler is named here by a string, so renaming supplierSelection would break this link
    // without any compile error.
    supplierSelector.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");
  }

  private final void placeholder() {}
  
  @EventHandler public void supplierSelection(SupplierSelectPanel.SelectedSupplierHolder e) {
    setSupplier(e.supplier);
  }
  
  /**
   * A null supplier clears the pay-to panel; otherwise the panel is given the supplier's customer
   * record, not the supplier itself.
   */
  public void setSupplier(Supplier supplier) {

    if (supplier == null) {
      customerSelector.setCustomer(null);
    } else {
      customerSelector.setCustomer(supplier.getCustomer());
    }
  }

  /**
   * コンストラクタ。
   */
  public SupplierPaymentList() {
    // Each field is assigned inside the addChildren call, so both children exist before the layout
    // below reads their getPanelItem results.
    addChildren(supplierSelector = new SupplierSelectPanel(false));
    addChildren(customerSelector = new PayToPanel());
    
    panelItem = new FormItem(this,
        new ColumnLayout(
            new LabeledItem(null, "仕入先", supplierSelector.getPanelItem()),
            new LabeledItem(null, "支払先", customerSelector.getPanelItem()),
            null
        )
    );
  }

  /**
   * Dialog that wraps a fresh SupplierPaymentList, reachable only through open.
   */
  private static class PaymentWindow extends AbstractPanelDialog<SupplierPaymentList> {

    public PaymentWindow(Control parentControl) {
      super(parentControl, "仕入先支払先", new SupplierPaymentList());
    }

    @Override 
    protected void onBeforeClose() {
      // Resetting the supplier on close empties the pay-to panel through setSupplier(null).
      panel.setSupplier(null);
    }
  }

  /**
   * 仕入先支払先ウインドウを開く。
   * <p>
   * @param control 親コントロール。
   * @param session セッション。
   */
  public static void open(Control control, Session session) {   
    // テーブルLOCK。
    if (!AccessChecker.lockTable(control, session, Bill.class)) return;
    // When lockTable returns false, the method has already returned and no window is created.
    new PaymentWindow(control).loadContent(session);
  }
}
