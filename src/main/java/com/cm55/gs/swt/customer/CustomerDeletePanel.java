/*
 * Lets the user pick a customer to delete and a destination customer to receive its records, then
 * runs the merge. Each side has a disabled button that shows the picked customer, plus a button
 * that opens the customer picker. Choosing a side's button clears the other side's button and asks
 * the customer store to select that customer. On confirm, deleteAndTransfer passes both picks to
 * CustomerDeleteModel and shows the model's validation error if there is one. Otherwise it asks
 * for two confirmations and runs mergeCustomer under a progress dialog, rolling the session back
 * if any exception escapes.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.bl.closing.CustomerDeleteModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemList;
import com.cm55.grid.RadioButtonDef;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerDeletePanel extends BasePanel {

  public static class CustomerDeleteDialog extends BasePanel.BaseEditorDialog<CustomerDeletePanel, Boolean>{

    public CustomerDeleteDialog(Control parent) {
      super(parent, "顧客削除・付け替え", new CustomerDeletePanel());
      setWidth(500);
    }

    @Override
    protected void setInput(Boolean t) {
    }

    @Override
    protected Boolean getOutput() {
      return panel.deleteAndTransfer();
    }
    
  };
  
  private final static Logger logger = LoggerFactory.getLogger(CustomerDeletePanel.class);

  /**
   * Set only by changeSrc and changeDst, and stays null until the user picks a customer through
   * the picker.
   */
  private Customer srcCustomer;
  private Customer dstCustomer;
  @Bound public Button srcLabel;
  @Bound public Button dstLabel;

  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/CustomerDelete.html");
  }
  
  public CustomerDeletePanel() {
    Item srcItem = new LabeledItem(
      null, 
      "削除する顧客",
      new CompositeItemBuilder(null, 
        new RadioButtonDef("srcLabel", "", "selectSrc"),
        new ButtonItem(null, "顧客指定", "changeSrc")
      )
    );
    
    Item dstItem = new LabeledItem(
      null, 
      "付け替え先顧客",
      new CompositeItemBuilder(null, 
        new RadioButtonDef("dstLabel", "", "selectDst"),
        new ButtonItem(null, "顧客指定", "changeDst")
      )
    );
    
    panelItem = new FormItem(this, 
      new ItemList(
        srcItem,
        dstItem
      )
    );
    
  }
  
  @Override
  protected void initialize() {
    // Both display buttons stay disabled until a customer is picked, because the change handlers
    // are what enable them.
    srcLabel.setEnabled(false);
    dstLabel.setEnabled(false);
    srcLabel.setAlignment(SWT.LEFT);
    dstLabel.setAlignment(SWT.LEFT);
  }

  
  @EventHandler
  public void changeSrc(SelectionEvent e) {
    Customer customer = new CustomerPicker.CustomerPickerDialog(getShell()).execute(session);
    // A cancelled picker leaves the previous choice and label unchanged.
    if (customer == null) return;
    
    srcCustomer = customer;
    srcLabel.setText(describeCustomer(srcCustomer));
    srcLabel.setEnabled(true);
  }
  
  @EventHandler
  public void selectSrc(SelectionEvent e) {
    if (srcCustomer == null) return;
    // Clears the destination button so only one side appears selected at a time; selectDst mirrors
    // this for the source.
    dstLabel.setSelection(false);
    CustomerStore store = session.getRelated(Customer.class);
    store.select(this, srcCustomer);
  }

  @EventHandler
  public void changeDst(SelectionEvent e) {
    Customer customer = new CustomerPicker.CustomerPickerDialog(getShell()).execute(session);
    if (customer == null) return;
    dstCustomer = customer;
    dstLabel.setText(describeCustomer(dstCustomer));
    dstLabel.setEnabled(true);
  }

  
  @EventHandler
  public void selectDst(SelectionEvent e) {
    if (dstCustomer == null) return;
    srcLabel.setSelection(false);
    CustomerStore store = session.getRelated(Customer.class);
    store.select(this, dstCustomer);
  }

  
  protected String describeCustomer(Customer customer) {
    return customer.cst_code + " " + customer.getName();
  }
  
  /**
   * Returns TRUE only after mergeCustomer completes without an exception. It returns null on a
   * validation error, when either confirmation is declined, or on failure. The model's error check
   * runs before the message is built, and building the message dereferences both customers.
   */
  protected Boolean deleteAndTransfer() {

    CustomerDeleteModel model = new CustomerDeleteModel(session);
    model.setSourceCustomer(srcCustomer);
    model.setDestinationCustomer(dstCustomer);
    
    String error = model.getError();
    if (error != null) {
      MessageDialogs.showError(getShell(), error);
      return null;
    }
    
    StringBuilder message = new StringBuilder();
    message.append("顧客「" + describeCustomer(srcCustomer) + "」を削除し、\n");
    message.append("その記録を顧客「" + describeCustomer(dstCustomer) + "」に付け替えます。\n");
    // A non-null person id means the source is an individual customer, so the warning says the
    // person record goes too; otherwise it warns that the group goes.
    if (srcCustomer.cst_person_id != null) {
      message.append("※顧客個人も削除されます。\n");
    } else {
      message.append("※顧客グループも削除されます。\n");
    }
    message.append("\n");
    message.append("エラーによって失敗することがあります。その場合には何も変更されません\n");
    message.append("成功した場合には削除された顧客の個人情報あるいはグループ情報は失われます。\n");
    message.append("\n");
    message.append("実行しますか？");
    
    boolean yes = MessageDialogs.askConfirm(getShell(), message.toString());
    if (!yes) return null;

    // A second, separate confirmation is required because the merge cannot be undone once it
    // succeeds.
    yes = MessageDialogs.askConfirm(getShell(), "この操作の結果は回復できません。本当に実行しますか？");
    if (!yes) return null;
    
    // 実処理（付け替えはこのセッションで行うので閉じない）
    
    try {
      // The merge runs inside the progress dialog's callback and reports progress through pi. Any
      // exception it throws out of run is handled by the catch below.
      new ProgressDialog(getShell(), "付け替え中").run(new Invoker.Callback<Object>() {
        public Object execute(ProgressInfo pi) {
          model.mergeCustomer(pi);
          return null;
        }
      });
    } catch (Exception e) {
      MessageDialogs.showError(getShell(), "エラーが発生しました：" + e.getMessage());
      // Rolling back discards partial changes, which is what the warning text promises happens on
      // failure.
      session.rollback();
      return null;
    }
    
    return Boolean.TRUE;
  }

}
