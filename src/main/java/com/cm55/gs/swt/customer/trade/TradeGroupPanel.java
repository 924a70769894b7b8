/*
 * Shows which customer a trade belongs to and, for a customer that has a group, which group member
 * is in charge, and lets the user change either one. load() copies the trade's customer and
 * in-charge person into fields. reset() then rebuilds every label and button state from those
 * fields. The button handlers replace a field and call reset() again. getOutput() returns the
 * current pair. A trade with a nonzero close number keeps both change buttons disabled, whatever
 * else holds.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.br.GroupMember;
import com.cm55.gs.db.br.GroupMember.GroupMemberStore;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.customer.CustomerPicker;
import com.cm55.gs.swt.customer.CustomerSelector.CustomerEditDialog;
import com.cm55.gs.swt.menu.ArrayMenu;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.grid.Layouts;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 取引の顧客・担当者の表示と変更
 *
 */
public class TradeGroupPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(TradeGroupPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    // Help page opened for this panel; the path is relative to the help root used by HelpLauncher.
    return new HelpLauncher("window/common/CustomerChange.html");
  }

  /*
   * 顧客及び担当者を表示する部分
   * [顧客：顧客名 変更 情報] [担当者：担当者名 変更 情報]
   */
  @Bound
  public Label2 customerLabel;
  /**
   * The ids given to the LabelItem and ButtonItem entries in the constructor are exactly these
   * field names.
   */
  @Bound
  public Button customerModButton, customerInfoButton;
  @Bound
  public Label2 chargeLabel;
  @Bound
  public Button chargeModButton, chargeInfoButton;

  public TradeGroupPanel() {
    {
      // Starts blank; reset() writes the customer name here.
      Item custLabelItem = new LabelItem("customerLabel", "");
      // The third ButtonItem argument matches the name of the @EventHandler method below that
      // handles the button.
      Item custButtonItem = new ItemGroup(
        new ButtonItem("customerModButton", "変更", "customerMod"),
        new ButtonItem("customerInfoButton", "情報", "customerInfo")
      );
      Item customerItem = new Layouts.CompositeItemBuilder(null, custLabelItem, custButtonItem);
      
      Item inChargeLabelItem = new LabelItem("chargeLabel", "");
      Item inChargeButtonItem = new ItemGroup(
        new ButtonItem("chargeModButton", "変更", "chargeMod"),
        new ButtonItem("chargeInfoButton", "情報", "chargeInfo")
      );
      Item inChargeItem = new Layouts.CompositeItemBuilder(null, inChargeLabelItem, inChargeButtonItem);
      
      Item bodyItem = new LabeledItem(null, "顧客", 
        new RowItems(
          new LabelItem(null, "顧客："), customerItem, new SpacerItem(null, "担当者："), inChargeItem
        )
      );
      
      // Its id matches the statusLabel field, which is only written when the trade is closed.
      Item statusItem = new SpacerItem("statusLabel", ""); 
      
      panelItem = new FormItem(this,
        new Layouts.ColumnLayout(null, bodyItem, statusItem)
      );
    }
  }
  
  @Bound
  public Label statusLabel;

  /**
   * 顧客
   */
  private Customer customer;

  /**
   * 担当者
   */
  private Person inCharge;

  @Override
  protected void initialize() {}

  private final void postInitialize() {}

  /**
   * reset() reads this trade's close number in its finally block, so it must be set before reset()
   * runs.
   */
  protected CustomerTrade currentTrade;

  public void load(CustomerTrade custTrade) {
    // Assigned first because the reset() call at the end of this method reads it.
    currentTrade = custTrade;
    // The in-charge person is read from the trade only when the customer has a group; otherwise
    // the trade's person is not consulted.
    customer = custTrade.getCustomer();
    // 顧客がグループの場合、取引のInChargePersonを取得する
    if (customer == null || customer.getGroup() == null) {
      // グループではない
    } else {
      // グループなので取引のInChargePersonを取得
      inCharge = custTrade.getInChargePerson();
    }
    // 表示を更新
    reset();
  }

  /**
   * 顧客欄、担当者欄の表示を、データに応じて変更する。
   */
  protected void reset() {
    // Baseline before the state checks: everything blank, only the customer change button enabled.
    // The branches below enable more.
    customerLabel.setText("");
    customerModButton.setEnabled(true);
    customerInfoButton.setEnabled(false);
    chargeLabel.setText("");
    chargeModButton.setEnabled(false);
    chargeInfoButton.setEnabled(false);
    try {
      // A return inside try still runs the finally block, so a closed trade is locked even when it
      // has no customer.
      if (customer == null) return;
    
      // 顧客は設定された
      customerLabel.setText(customer.getName());
      customerInfoButton.setEnabled(true);
      // Example: a group customer with no person chosen gets the charge change button enabled, the
      // charge info button disabled and a hint label. A customer without a group gets a notice
      // label and no charge buttons.
      if (customer.getGroup() == null) {
        // グループでは無い。担当者の設定はできない。
        chargeLabel.setText("※グループではありません");
      } else {
        chargeModButton.setEnabled(true);
        // グループ
        if (inCharge == null) {
          chargeLabel.setText("※担当者の指定ができます");
        } else {
          // 担当者は設定された
          chargeLabel.setText(inCharge.psn_name);
          chargeInfoButton.setEnabled(true);
        }
      }
    } finally{
       // Runs after every branch and overrides what they enabled: a nonzero close number locks
       // both change buttons and shows the closed message.
       if(currentTrade.ctd_close_number != 0) {
         customerModButton.setEnabled(false);
         chargeModButton.setEnabled(false);
         statusLabel.setText("この取引は締められているので変更できません");
       }
    }
  }

  /**
   * [顧客変更]ボタン
   */
  @EventHandler
  public void customerMod(SelectionEvent e) {
    Customer newCustomer = new CustomerPicker.CustomerPickerDialog(getShell()).execute(session);
    // A null pick leaves both the customer and the person unchanged.
    if (newCustomer == null) return;
    this.customer = newCustomer;
    // The previous person was chosen from the old customer's group, so it is dropped.
    inCharge = null;
    reset();
  }

  /**
   * [顧客情報]ボタン
   */
  @EventHandler
  public void customerInfo(SelectionEvent e) {
    // reset() enables this button only after a customer is set.
    assert(customer != null);
    new CustomerEditDialog(getShell()).open(session, customer);
  }

  /**
   * [担当者変更]ボタン
   */
  @EventHandler
  public void chargeMod(SelectionEvent e) {
    assert(customer != null);
    assert(customer.getGroup() != null);
    // 顧客グループのメンバーを取得する
    GroupMemberStore store = (GroupMemberStore)session.getRelated(GroupMember.class);
    // Members are listed by the customer's cst_group_id.
    GroupMember[] members = store.listByGroup(customer.cst_group_id);
    // An empty group shows a warning instead of an empty menu.
    if (members.length == 0) {
      MessageDialogs.showWarning(getShell(), "このグループにはメンバー登録がありません");
      return;
    }
    // グループメンバーの担当者を取得
    Person[] persons = new Converter<GroupMember, Person>(Person.class) {
      @Override
      public Person convert(GroupMember e) {
        // persons and labels are both built from members in the same order, so index i in each
        // refers to the same member, which ArrayMenu relies on.
        return e.getPerson();
      }
    }.toTypedArray(members);
    // 表示用名称を取得
    String[] labels = new Converter<GroupMember, String>(String.class) {
      @Override
      public String convert(GroupMember e) {
        // An empty title shows only the name; name A with title B shows as "A（B）".
        if (e.grm_title.length() == 0) return e.getPerson().psn_name;
        return e.getPerson().psn_name + "（" + e.grm_title + "）";
      }
    }.toTypedArray(members);
    // メニューを表示し、選択された担当者を設定する
    new ArrayMenu<Person>(getShell(), persons, labels).show(chargeModButton, SWT.DOWN, new SelectionCallback<Person>() {
      @Override
      public void accept(Person person) {
        // Runs only when a menu entry is chosen. Closing the menu without a choice keeps the
        // current person.
        inCharge = person;
        reset();
      }
    });
  }

  /**
   * [担当者情報]ボタン
   */
  @EventHandler
  public void chargeInfo(SelectionEvent e) {
    assert(inCharge != null);
    // 担当者と同一IDの顧客を取得
    Customer.CustomerStore store = (Customer.CustomerStore)session.getRelated(Customer.class);
    // Looks up the customer record with the person's id. The local customer shadows the field,
    // which stays unchanged.
    Customer customer = store.findByPersonId(inCharge.f_id);
    new CustomerEditDialog(getShell()).open(session, customer);
  }

  public Output getOutput() {
    // Packs the current field values, including any changes not yet saved.
    return new Output(customer, inCharge);
  }

  public static class Output {
    public final Customer customer;
    public final Person inCharge;

    /**
     * Private, so instances come only from getOutput().
     */
    private Output(Customer customer, Person inCharge) {
      this.customer = customer;
      this.inCharge = inCharge;
    }
  }

  /**
   * Dialog that takes a CustomerTrade as input and returns an Output.
   */
  public static class Editor extends AbstractInputDialog<TradeGroupPanel, CustomerTrade, Output>{

    public Editor(Control parent) {
      super(parent, "顧客変更", new TradeGroupPanel());
      skipBounds = true;
      // The packed dialog is at least 400 wide.
      packWithMinWidth(400);
    }

    @Override
    protected void setInput(CustomerTrade custTrade) {
      panel.load(custTrade);
    }

    @Override
    protected Output getOutput() {
      return panel.getOutput();
    }
  }
}
