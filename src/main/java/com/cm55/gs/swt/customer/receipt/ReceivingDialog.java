/*
 * Records a received payment. A caller opens ReceivingWindow.open with the customer, payment
 * method and bank; setParams shows these and clears the previous entry; the user then gives an
 * amount, a remit date and remarks, and picks one of three follow-up buttons. createReceiving
 * checks the input, handles payment by points and inserts a SUSPENDED CustomerReceiving inside a
 * transaction. It then reports a ReceivingResult through onCompleted, which ReceivingWindow
 * overrides to keep the result and close. init must run before setParams, because setParams uses
 * the session and the bound widgets.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextItem;
import com.cm55.gs.bl.closing.CustomerRewardSummary;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.StringUtil;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 入金ダイアログ
 *  
 * 顧客指定、支払い方法・入金額を指定して入金する。
 */
public class ReceivingDialog extends BasePanel {

  /**
   * 選択された行動
   */
  public static enum ReceivingProcess {
    /**
     * Tells the caller which follow-up the user picked; the stored receiving is SUSPENDED
     * whichever button was pressed.
     */
    SIMPLE, DETAILED, SUSPEND; 
  }
  
  private static final Logger log = LoggerFactory.getLogger(ReceivingDialog.class);
  
  /**
   * These int values follow the ReceivingProcess ordinals; the shown code itself passes the enum.
   */
  public static final int SIMPLE = 0;
  public static final int DETAILED = 1;
  public static final int SUSPEND = 2;
  
  //@formatter:off
  public static class ReceivingParams {
    /**
     * customer may be null, in which case the customer is left to be given later.
     */
    public final Customer customer;
    public final PaymentMethod method;
    /**
     * bank is dereferenced in setParams when the method's system is BANK, so it must be present
     * then; createReceiving tolerates null.
     */
    public final Bank bank;
    public ReceivingParams(Customer customer, PaymentMethod paymentMethod, Bank bank) {
      this.customer = customer;
      this.method = paymentMethod;
      this.bank = bank;
    }
  }
  
  public static class ReceivingResult {
    public final CustomerReceiving receiving;
    public final ReceivingProcess process;
    /**
     * The constructor is private, so results are only made by createReceiving.
     */
    private ReceivingResult(CustomerReceiving recv, ReceivingProcess process) {
      receiving = recv;
      this.process = process;
    }
  }
  //@formatter:on
  
  /** 入力を受け取る */
  private ReceivingParams input;
   
  @Bound public Label methodLabel;  

  @Bound public Label bankLabel;  

  @Bound public Button dateButton;
  
  @Bound public IntegerField inputEdit;
  
  @Bound public Button simpleButton;
  
  @Bound public Button detailedButton;
  
  @Bound public Button suspendButton;
  
  @Bound public Button cancelButton;
  
  @Bound public TextItem remarksArea;
  
  @Bound public Button customerButton;
  
  @Bound public Label customerLabel;

  /**
   * Null until a date is picked, and stored as is, so a receiving may have no remit date.
   */
  private EDate remitDate;
  
  public ReceivingDialog() {
    
    //====================================================================    
    //                            ルート
    //====================================================================
    
    //======================= 入金情報 =======================
    Item infoItem = new RowItems(new Item[] {
      new SpacerItem(null, "支払方法"), new SpacerItem("methodLabel", ""),
      new SpacerItem(null, "金融機関"), new SpacerItem("bankLabel", ""),
      new SpacerItem(null, "金額"), new FieldItem("inputEdit", IntegerField.class),
      new SpacerItem(null, "入金日"),
      new ButtonItem("dateButton", "", "dateSelect"),
      new ButtonItem("customerButton", "顧客", "customerSelect"), new SpacerItem("customerLabel", ""),
      new SpacerItem(null, ""), 
      new SpacerItem(null, "※顧客指定無しの場合は消込時に指定されます。")
    });
    
    //======================= lower buttons =======================
    Item lowerButtons = new ItemGroup(new Item[] {
      new ButtonItem("simpleButton", "簡易消込へ", "simple"),
      new ButtonItem("detailedButton", "詳細消込へ", "detailed"),
      new ButtonItem("suspendButton", "入金保留", "suspend"),
      new ButtonItem("cancelButton", "キャンセル", "cancel")
    });
    
    panelItem = new FormItem(this, 
      new Layouts.ColumnLayout(
        new LabeledItem(null,"", infoItem),
        new LabeledItem(null, "備考", new FieldItem("remarksArea", TextItem.class)),
        new Layouts.CompositeItemBuilder(
          new ButtonItem(null, "ヘルプ", "help"),
          null,
          lowerButtons
        )
      )
    );
  
  }

  /**
   * Nothing to prepare here; all per-use state is reset in setParams.
   */
  @Override
  protected void initialize() {
  }

  @EventHandler public void help(SelectionEvent e) {
    new HelpLauncher("window/delivery/ReceiveHistory.html#Receive").show();
  }
  
  /**
   * 入出力設定
   */
  protected void setParams(ReceivingParams input) {
    // Clearing the date, remarks and remitDate here gives each call a clean entry even when the
    // dialog object is reused.
    this.input = input;
    methodLabel.setText(input.method.cpm_name);
    // A bank name is shown only for BANK-system methods; every other method shows ----.
    if (input.method.isSystem(PaymentMethod.PaymentSystem.BANK)) {
      bankLabel.setText(input.bank.bnk_name);
    } else {
      bankLabel.setText("----");
    }
    this.dateButton.setText("");
    this.remitDate = null;
    this.remarksArea.setText("");
    
    //======================= 顧客のセット ======================
    if (input.customer != null) {
      // With a fixed customer, its name is shown and the customer button is disabled so it cannot
      // be changed.
      CustomerInfo customerInfo =  CustomerInfo.find(session, input.customer.f_id);
      customerLabel.setText(customerInfo.name);
      customerButton.setEnabled(false);
    }
  }
  
  /**
   * 入金日選択
   */
  @EventHandler public void dateSelect(SelectionEvent e) {
    // A null result means the picker was dismissed, and the earlier date is kept.
    EDate d = DatePicker.pickDate(dateButton, DatePicker.Range.DONTCARE);
    if (d == null) return;
    this.remitDate = d;
    this.dateButton.setText(remitDate.toString());
  }
  
  @EventHandler public void customerSelect(SelectionEvent e) {
    // The chosen customer is kept in the input and its name is shown.
    Customer customer = new ReceivableColumnsPanel.ReceivableCustomerSearch(customerButton).execute(session);
    if (customer == null) return;
    input = new ReceivingParams(customer, input.method, input.bank);

    CustomerInfo customerInfo =  CustomerInfo.find(session, customer.f_id);
    customerLabel.setText(customerInfo.name);
  }
  
    
  @EventHandler public void simple(SelectionEvent e) {    
    createReceiving(ReceivingProcess.SIMPLE);
  }
  
  @EventHandler public void detailed(SelectionEvent e) {    
    createReceiving(ReceivingProcess.DETAILED);    
  }
  
  
  @EventHandler public void suspend(SelectionEvent e) {
    createReceiving(ReceivingProcess.SUSPEND);
  }
  
  /**
   * 事前チェックし入金レコードを生成
   */
  protected void createReceiving(ReceivingProcess process) {
    if (log.isTraceEnabled()) log.trace("createReceiving");
    // Zero or negative amounts are refused before any points or database work starts.
    GsMoney inputMoney = new GsMoney(inputEdit.getInt());
    if (inputMoney.isNotPositive()) {
      MessageDialogs.showWarning(getShell(), "入金額を指定してください");
      return;
    }
    
    // A CustomerRewardSummary exists only when a customer is known; later its null value routes earned
    // points to crc_suspended_point.
    CustomerRewardSummary pointsModel = null;
    if (input.customer != null) {
      pointsModel = new CustomerRewardSummary(input.customer);
    }
    
    //======================= ポイント入金の場合 =======================
    if (input.method.isSystem(PaymentMethod.PaymentSystem.POINTS)) {
      
      //======================= 顧客選択していないならエラー =======================
      if (input.customer == null) {
        MessageDialogs.showWarning(getShell(), "ポイント入金には顧客指定が必要です");
        return;
      }
      
      //======================= その顧客のポイントをロード ======================
      pointsModel = new CustomerRewardSummary(input.customer);
      GsMoney totals = pointsModel.getValidTotal();

      //======================= 0ならエラー =======================
      if (totals.isZero()) {
        MessageDialogs.showWarning(getShell(), "ポイントがありません");
        return;
      }
      
      //======================= ポイント数 <  入金額なら補正 =======================
      if (totals.compareTo(inputMoney) < 0) {
        MessageDialogs.showInfo(getShell(), "使用ポイント数を "+totals+" に補正しました");
        inputMoney = totals.min(inputMoney);
        inputEdit.setInt(inputMoney.toInteger());
      }
      
      //======================= ダイアログ確認 =======================
      boolean confirm = MessageDialogs.askConfirm(getShell(), 
          "ポイントの使用は、他端末で同時に使用されないことが必要です\n"
        + "ポイントによる入金を実行しますか？");
      if (!confirm) return;
    }
    
    //======================= 例外を捕捉可能に、トランザクションを得る ======================  
    Transaction savept = session.setSavePoint();
    CustomerReceiving cr;
    try {

      //======================= ポイント入金の再確認 =======================
      if (input.method.isSystem(PaymentMethod.PaymentSystem.POINTS)) {              
        // pointsModel is non-null here, because a points payment without a customer already
        // returned; coverage is checked again inside the transaction before the points are spent.
        if (!pointsModel.canCover(inputMoney)) {
          MessageDialogs.showWarning(getShell(), "ポイントの使用ができません");
          return;
        }    
        // Deducts the paid amount from the customer's points.
        pointsModel.useRewards(inputMoney);
      }
      
      //======================= ポイント還元額を計算 =======================
      GsMoney pointAmount = GsMoney.ZERO;
      if (input.method.cpm_add_points) {
        // Earned points are computed only for methods that set cpm_add_points, from the method and
        // the final amount.
        pointAmount = CustomerReward.calcPoints(session, input.method, inputMoney);
      }
      if (log.isTraceEnabled()) log.trace("pointAmount "+pointAmount+","+input.method.cpm_add_points);
      
      //======================= CustomerReceivingレコードを生成 ======================
      Trace trace = TraceFactory.getWriteTraceStore(inputEdit.getControl(), session);
      CustomerReceiving.CustomerReceivingStore crStore = 
          (CustomerReceiving.CustomerReceivingStore)session.getRelated(CustomerReceiving.class);
      // New records start as SUSPENDED with crc_receivable true; the remit date may be null.
      cr = crStore.newRecord();
      cr.crc_trace_id = trace.f_id;
      cr.crc_amount = inputMoney;
      cr.crc_bank_id = input.bank != null ? input.bank.f_id : null;
      cr.crc_method_id = input.method.f_id;
      cr.crc_remit_date = this.remitDate;
      cr.crc_receivable = true;
      cr.setState(CustomerReceiving.ReceivingState.SUSPENDED);
      
      //======================= ポイント還元を適用 =======================
      if (pointAmount.isNonZero()) {
        
        //======================= 1） 顧客が指定されていて =======================
        if (pointsModel != null) {
          CustomerReward.Setting setting =pointsModel.getSetting();
          // For a customer the reward setting applies to, the points go to the customer at once
          // and are recorded as crc_point_amount; zeroing pointAmount stops them being recorded
          // again as suspended.
          if (setting.isApplicable(input.customer)) {
            
            pointsModel.addRewards(pointAmount);
            cr.crc_point_amount = pointAmount;
            pointAmount = GsMoney.ZERO;            
          }          
        }
        
        //======================= 2）顧客がいないか、または除外顧客の場合 =======================
        if (pointAmount.isNonZero()) {
          // Without a customer, or when the setting does not apply, the points are kept on the
          // record as crc_suspended_point.
          cr.crc_suspended_point = pointAmount;
        }
      }
      
      //======================= 備考を設定 =======================
      cr.crc_remarks = StringUtil.blankToNull(remarksArea.getText());
      
      //======================= 顧客を設定 =======================
      if (input.customer != null) {
        cr.crc_customer_id = input.customer.f_id;
      }

      cr.insert(null);
      //======================= コミット ======================
      savept.commit();
    } catch (DbException dbe) {
      // On a database error a warning is shown and the method returns without onCompleted, so the
      // dialog stays open.
      MessageDialogs.showWarning(getShell(), "エラーが発生しました");
      return;
    }
    finally {
      //======================= rollback by default ======================
      savept.rollback();
    }
    
    // Reached only after the commit; the chosen process is passed through unchanged.
    onCompleted(new ReceivingResult(cr, process));    
  }    
    
  @EventHandler public void cancel(SelectionEvent e) {
    // Cancelling reports null, which ReceivingWindow treats as no result.
    onCompleted(null);
  }
  
  /**
   * The default does nothing; ReceivingWindow overrides it to collect the result.
   */
  protected void onCompleted(ReceivingResult output) {
  }
  
  public static class ReceivingWindow extends BaseDialog {

    /**
     * Routes completion into the window: a non-null result is stored, and the window closes either
     * way.
     */
    protected ReceivingDialog dialog = new ReceivingDialog() {

      @Override
      protected void onCompleted(ReceivingResult output) {
        if (output != null) ReceivingWindow.this.result = output;
        ReceivingWindow.this.close();
      }
    };
        
    protected ReceivingResult result;

    public ReceivingWindow(Control parent) {
      super(parent, "入金", DialogMode.PRIMARY_MODAL, true);
      new DialogBuilder().applyMarginLayout(contentArea, this, new MenuBarLayout(dialog.getPanelItem()));
    }
    
    /**
     * Initializes the panel with the session, fills it with the input, sizes the shell, focuses
     * the amount field and restores saved bounds; the result stays null unless a receiving was
     * created.
     */
    public ReceivingResult open(Session session, ReceivingParams input) {
      dialog.init(session, getShell());
      dialog.setParams(input);
      getShell().pack();
      dialog.inputEdit.setFocus();      
      restoreBounds(session);
      return result;
    }
  }
}
