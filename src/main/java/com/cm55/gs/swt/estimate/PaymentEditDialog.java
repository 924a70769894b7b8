/*
 * Edits the payments recorded against a sale. A grid lists each payment's method and amount, the
 * append button opens a menu of payment methods followed by an amount prompt, and the delete
 * button removes the chosen row after confirmation. Every view reads the Settlement held in
 * tradeRecords, and every change ends in reset. reset resyncs the row count, clears the selection,
 * disables delete and rewrites the status text. ReceiveDialog wraps the panel in a dialog: open
 * hands over the trade model and loads content with the session, and the close check comes from a
 * validate call.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.gs.bl.closing.Settlement;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.menu.ArrayMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 売却時の入金編集ダイアログ。
 * 
 *
 */
public class PaymentEditDialog extends BasePanel {
  
  private static final Logger log = LoggerFactory.getLogger(PaymentEditDialog.class);
    
  @Bound
  public Grid recGrid;

  @Bound
  public Label2 statusLabel;
  
  @Bound
  public Button appendButton, deleteButton;
  
  /**
   * The trade being edited; reset reads its sales price for the status line.
   */
  private TradeModel tradeModel;
  
  /**
   * The payment Settlement taken from tradeModel.getPayment(); grid row indexes are record indexes
   * into it.
   */
  private Settlement tradeRecords;
  
  /**
   * Menu over the counter payment methods, built in initialize from index-aligned arrays of
   * methods and their names.
   */
  private ArrayMenu<PaymentMethod> methodSelector;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/EstimateList.html#Receive");    
  }
  
  public PaymentEditDialog() {
    // The third ButtonItem argument names the handler method, matching append and delete below.
    Item buttons = new ActionItem(
        new ItemList(
            new ButtonItem("appendButton", "追加", "append"),
            new ButtonItem("deleteButton", "削除", "delete")
            )
        );
    // Nests the grid and the button list in one layout and adds the status label in an outer one.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(null,
            new Layouts.CompositeItemBuilder(null, 
                new FieldItem("recGrid", Grid.class), 
                buttons
                ),
            new LabelItem("statusLabel", "")
            )
        
        );
    
  }
  
  @Override
  protected void initialize() {
    // Both columns fetch the row's record when painted, so the grid shows whatever the Settlement
    // holds once reset has set the row count.
    this.recGrid.setColumns(
        new Column("支払い方法", null) {
          public String getText(int row) {
            return tradeRecords.getRecord(row).getMethod().cpm_name;
          }},
        new RightTextColumn("金額", "1234567890123") {
          public String getText(int row) {
            return tradeRecords.getRecord(row).crc_amount.toString();
          }}
        );
    this.recGrid.setRowSelect(true);
    // Selection changes go to gridSelection, which drives the delete button.
    this.recGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");
    
    PaymentMethod.PaymentMethodStore store = (PaymentMethod.PaymentMethodStore) session.getStore(PaymentMethod.class);
    // Payment methods come from the store's counter listing with a false flag; names is built from
    // them so index i labels methods[i].
    PaymentMethod[] methods = store.listForCounter(false);
    String[] names = new Converter<PaymentMethod, String>(String.class) {
      public String convert(PaymentMethod m) { return m.cpm_name; }} .toTypedArray(methods);
       this.methodSelector = new ArrayMenu<>(getShell(), methods, names);
    // reset dereferences tradeRecords and tradeModel, so a trade model must already be set when
    // initialize runs.
    reset();
  }
          
  /**
   * Needs initialize to have run first, because reset writes to recGrid, deleteButton and
   * statusLabel.
   */
  protected void setTradeModel(TradeModel tradeModel) {
    this.tradeModel = tradeModel;
    this.tradeRecords = tradeModel.toCashily();
    reset();
  }

  /**
   * Brings every widget back in line with tradeRecords after any change. The old selection is
   * dropped because row indexes may have shifted.
   */
  protected void reset() {
    this.recGrid.setRowCount(tradeRecords.count());
    this.recGrid.setSelection(-1, -1);
    this.deleteButton.setEnabled(false);
    statusLabel.setText("合計金額：" + tradeModel.getCustTrade().ctd_sales_price.toString() + "　" + tradeRecords.toReceiptText());
  }
  
  @EventHandler
  protected void gridSelection(GridEvents.GridSelectionEvent e) {
    // A row of -1 means nothing is selected, so delete stays disabled.
    this.deleteButton.setEnabled(e.row >= 0);
  }
  
  private final void doNothing() {    
  }
    
  @EventHandler
  public void append(SelectionEvent e) {
    // Pops the method menu below the append button; a chosen method is passed on to addPayment.
    methodSelector.show(appendButton, SWT.DOWN, new SelectionDialog.SelectionCallback<PaymentMethod>() {
      public void accept(PaymentMethod method) {
        addPayment(method);
      }});
  }
  
  protected void addPayment(PaymentMethod method) {
    PriceInputDialog amountInput = new PriceInputDialog(getShell(), "金額");
    Integer input = amountInput.getNumber();
    // A cancelled prompt yields null and nothing changes; zero or negative amounts such as 0 or
    // -500 are dropped in the same way.
    if (input == null) return;
    if (input <= 0) return;
    // If the method already has a record, the user must confirm before setAmount replaces its
    // amount.
    if (tradeRecords.findRecordByMethod(method) != null) {
      boolean yes = MessageDialogs.askConfirm(getShell(), method + "による入金額を変更しますか？");
      if (!yes) return;
    }
    tradeRecords.setAmount(method, new GsMoney(input));
    reset();
  }
  
  @EventHandler
  public void delete(SelectionEvent e) {
    // A result below zero means no row is selected; otherwise that row index goes straight to
    // removeRecord.
    int selected = recGrid.getSelectedRow();
    if (selected < 0) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "この入金を削除しますか？");
    if (!yes) return;
    tradeRecords.removeRecord(selected);    
    reset();
  }

  /*エラーチェックして、OKならtrue. */
  protected boolean validate() {
    Settlement.SettlementStatus status = tradeRecords.getStatus();
    // Any status other than settled OK shows its own message as a warning, and the false result
    // blocks the caller.
    if (!status.isSettledOk()) {
      MessageDialogs.showWarning(getShell(), status.toMessage());
      return false;
    }
    return true;
  }

  /**
   * 入金編集ダイアログ。
   */
  public static class ReceiveDialog extends AbstractPanelDialog<PaymentEditDialog> {
    public ReceiveDialog(Control parentControl) {
      super(parentControl,"販売時入金編集", new PaymentEditDialog());
    }
    /**
     * 実際にダイアログを開くには本メソッドを使用する。
     * @param session セッション
     * @param tradeModel 編集対象の取引
     */
    public void open(Session session, TradeModel tradeModel) {
      panel.setTradeModel(tradeModel);
      super.loadContent(session);
    }
    
    @Override
    protected boolean canClose() {
      // Closing is allowed only when this returns true.
      return panel.validate();
    }
  }
  
}
