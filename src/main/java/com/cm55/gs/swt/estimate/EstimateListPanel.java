/*
 * Lists customer trades in a grid, filtered by customer, staff, sales category and state, with
 * new, edit, delete, preview and print actions on them. Four child panels raise change events;
 * each handler updates one filter in EstimateTradeList and then calls reset. reset reloads the
 * model, resizes the grid and disables the row buttons until a row is selected. Grid columns read
 * their rows from the model by index, so the row count set in reset must match the model.
 * initialize must run before any handler, because it creates the model and registers the
 * listeners.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.gs.bl.closing.EstimateTradeList;
import com.cm55.gs.bl.closing.EstimateTradeList.TradeSlot;
import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.chooser.ObjectSelector.CategoryStateSelection;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.gs.swt.customer.CustomerPanel2.CustomerChange;
import com.cm55.gs.swt.customer.slip.InvoiceReport;
import com.cm55.gs.swt.estimate.TradeEstimatePanel.TradeEditorFactory;
import com.cm55.gs.swt.staff.StaffSelector;
import com.cm55.gs.swt.staff.StaffSelector.StaffSelectedEvent;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class EstimateListPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(EstimateListPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/sales/EstimateList.html");
  }
  
  private CustomerPanel2 customerPanel;
  private StaffSelector staffPanel;
  private SalesCategoryChooser categoryPanel;
  private StatusChooser statePanel;

  /**
   * Holds both the filter settings and the loaded trades; it is created in initialize because it
   * needs the session.
   */
  private EstimateTradeList estimateModel;

  @Bound
  public Grid tradeGrid;

  @Bound
  public Button editButton, deleteButton, previewButton, printButton;

  public EstimateListPanel() {
    // サブパネルを準備
    addChildren(customerPanel = new CustomerPanel2());
    addChildren(staffPanel = new StaffSelector());
    addChildren(categoryPanel = new SalesCategoryChooser());
    addChildren(statePanel = new StatusChooser());

    Item condItem = new ItemList(
      new LabeledItem(null, "顧客選択", customerPanel.getPanelItem()), 
      new ItemGroup(
        new LabeledItem(null, "スタッフ選択", staffPanel.getPanelItem()), categoryPanel.getPanelItem(), statePanel.getPanelItem()
      )
    );

    // ボタンアイテムを構築
    // ===============================
    Item buttonItem = new ItemGroup(
      
      new ButtonItem(null, "新規", "newTrade"),
      new ButtonItem("editButton", "編集", "editTrade"), 
      new ButtonItem("deleteButton", "削除", "deleteTrade"), 
      new ButtonItem("previewButton", "ﾌﾟﾚﾋﾞｭｰ", "previewTrade"), 
      new ButtonItem("printButton", "印刷", "printTrade")
    );
    
    // ===============================
    // パネルアイテムを構築
    panelItem = new FormItem(this, new ColumnLayout(
      condItem, 
      new FieldItem("tradeGrid", Grid.class), 
      new LabeledItem(null, "", new ActionItem(buttonItem))
    ));
  }
  
  /**
   * 初期化時の処理
   */
  @Override
  protected void initialize() {
    // モデルを準備
    estimateModel = new EstimateTradeList(session);
    // 状態、見積り中に初期化
    estimateModel.setState(CustomerTrade.TradeState.ESTIMATING);
    // The state picker is set from the model, so both start on ESTIMATING. The category goes the
    // other way: the picker's current value is copied into the model.
    statePanel.setValue(estimateModel.getState());
    estimateModel.setCategory(categoryPanel.getValue());
    // イベントを処理するように設定
    customerPanel.addListener(CustomerChange.class, this, "customerSelection");
    // Handlers are bound by method name as a string, so renaming a handler requires changing it
    // here too. The category and state panels raise the same event class but are registered
    // separately, so each one is routed to its own handler.
    staffPanel.addListener(StaffSelectedEvent.class, this, "staffSelection");
    categoryPanel.addListener(CategoryStateSelection.class, this, "catSelection");
    statePanel.addListener(CategoryStateSelection.class, this, "stateSelection");
    tradeGrid.addListener(GridSelectionEvent.class, this, "tradeSelection");
    // tradeSelection uses only the row index of the selection.
    tradeGrid.setRowSelect(true);
    // 列を手動で指定
    tradeGrid.setColumns(new Column[] {
      new Column("端末", "端末端末端末＊＊＊＊") {
        @Override
        public String getText(int row) {
          // Each cell is computed on demand from the trade at that grid row, so the grid's row
          // count must never exceed estimateModel.size().
          return estimateModel.getTrade(row).getInfo().getTerminal().trm_name;
        }
      },
      new Column("スタッフ", "スタッフスタッフスタッフ") {
        @Override
        public String getText(int row) {
          return estimateModel.getTrade(row).getInfo().getStaff().getName();
        }
      },
      new Column("日付", "1111/11/11*") {
        @Override
        public String getText(int row) {
          return estimateModel.getTrade(row).getInfo().trc_date.toString();
        }
      },
      new Column("時刻", "11:11:11*") {
        @Override
        public String getText(int row) {
          return estimateModel.getTrade(row).getInfo().trc_time.toString();
        }
      },
      new Column("販売区分", "販売区分＊＊＊") {
        @Override
        public String getText(int row) {
          return estimateModel.getTrade(row).getTradeRecord().getCategory().sct_name;
        }
      },
      new Column("状態", "状態状態状態") {
        @Override
        public String getText(int row) {
          return estimateModel.getTrade(row).getTradeRecord().getState().desc;
        }
      },
      new Column("顧客", null) {
        @Override
        public String getText(int row) {
          Customer customer = estimateModel.getTrade(row).getTradeRecord().getCustomer();
          // A trade may have no customer; such rows show an empty cell instead of failing.
          if (customer == null) return "";
          return customer.getName();
        }
      },
      new RightTextColumn("金額", "1234567890123456") {
        @Override
        public String getText(int row) {
          return estimateModel.getTrade(row).getTradeRecord().ctd_sales_price.toString();
        }
      }
    });

    // Loads the first list using the initial filters.
    reset();
  }

  protected void reset() {
    // Reloads trades for the current filters, then matches the grid row count to the model and
    // clears the selection, so any row index taken earlier is stale.
    estimateModel.reset();
    tradeGrid.setRowCount(estimateModel.size());
    tradeGrid.setSelection(-1, -1);
    // With no row selected only the 新規 button stays usable; tradeSelection re-enables the others
    // for a suitable row.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    previewButton.setEnabled(false);
    printButton.setEnabled(false);
  }

  // フィルター変更イベント
  @EventHandler
  public void customerSelection(CustomerChange e) {
    // Every filter change reloads the list through reset, which also clears the selection and the
    // row buttons.
    estimateModel.setCustomer(e.customer);
    reset();
  }
  @EventHandler
  public void staffSelection(StaffSelectedEvent e) {
    estimateModel.setStaff(e.staff);
    reset();
  }
  @EventHandler
  public void catSelection(CategoryStateSelection e) {
    // The cast relies on the category panel sending SalesCategory values, just as stateSelection
    // relies on TradeState values.
    estimateModel.setCategory((SalesCategory) e.value);
    reset();
  }
  @EventHandler
  public void stateSelection(CategoryStateSelection e) {
    estimateModel.setState((TradeState) e.value);
    reset();
  }
  @EventHandler
  public void tradeSelection(GridSelectionEvent e) {
    // All buttons are switched off first, so a deselection (row below zero) or a state not listed
    // leaves every button disabled. ESTIMATING enables all four; DELETED enables only edit, which
    // offers to restore the trade.
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    previewButton.setEnabled(false);
    printButton.setEnabled(false);
    if (e.row < 0) return;
    switch (estimateModel.getTrade(e.row).getTradeRecord().getState()) {
      case ESTIMATING:
        editButton.setEnabled(true);
        deleteButton.setEnabled(true);
        previewButton.setEnabled(true);
        printButton.setEnabled(true);
        break;

      case DELETED:
        editButton.setEnabled(true);
        break;
      default:
        break;
    }
  }

  @EventHandler
  public void newTrade(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("newTrade");

    // データをチェック
    if (!validateNewTrade()) return;

    // Both values are non-null here because validateNewTrade has already checked them.
    Customer customer = estimateModel.getCustomer();
    SalesCategory cat = estimateModel.getCategory();

    // スタッフ選択
    Staff staff = StaffManager.chooseStaff(getShell(), session);
    // Cancelling the staff chooser stops here before anything is created.
    if (staff == null) return;

    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(), 
      customer.getName() + "様向けの見積・販売を新規作成します。\n\n" + 
      "　販売区分：" + cat.sct_name + "\n" + 
      "　スタッフ：" + staff.getName() + "\n"
    );
    if (!yes) return;

    // 新規見積作成
    Terminal terminal = Terminal.getCurrent();

    // 新規トランザクション・モデルを作成
    TradeModel model = new TradeModel(session, terminal, staff);
    
    // 配送方法を指定
    model.setDiscountMethod(DeliveryMethod.TO_DELIVER);
    CustomerTrade custTrade = model.getCustTrade();
    // The new trade is tied to the chosen customer and category by id and starts in ESTIMATING, so
    // it is listed as an estimate.
    custTrade.ctd_customer_id = customer.f_id;
    custTrade.ctd_category_id = cat.f_id;
    custTrade.setState(TradeState.ESTIMATING);

    // 見積編集ダイアログを開く
    model = new TradeEditorFactory(getShell()).edit(session, model);
    // A null result from the editor ends here without reloading the list.
    if (model == null) return;
    reset();
  }

  /**
   * Requires a chosen customer and a category whose sct_system is null. For the first check that
   * fails it shows a message and returns false.
   */
  protected boolean validateNewTrade() {
    Customer customer = estimateModel.getCustomer();
    if (customer == null) {
      MessageDialogs.showInfo(getShell(), "顧客を選択してください");
      return false;
    }

    SalesCategory cat = estimateModel.getCategory();
    if (cat == null) {
      MessageDialogs.showInfo(getShell(), "販売区分を選択してください");
      return false;
    }
    if (cat.sct_system != null) {
      MessageDialogs.showInfo(getShell(), "システム用の販売区分は選択できません");
      return false;
    }
    return true;
  }



  @EventHandler
  public void editTrade(SelectionEvent e) {
    int row = tradeGrid.getSelectedRow();
    // A negative row means nothing is selected.
    if (row < 0) return;
    TradeSlot slot = estimateModel.getTrade(row);
    CustomerTrade custTrade = slot.getTradeRecord();
    switch (custTrade.getState()) {
      case ESTIMATING:
        break;
      case DELETED:
        // A deleted estimate is restored by setting its state back to ESTIMATING on the record
        // before it is synchronized and opened in the editor.
        boolean yes = MessageDialogs.askConfirm(getShell(), "削除済みの見積です。復活させますか？");
        if (!yes) return;
        custTrade.setState(TradeState.ESTIMATING);
        break;
      default:
        assert false;
    }
    // synchronize returning null lets the edit proceed. Any other result is shown to the user
    // through toString, and the action stops.
    Object o = custTrade.synchronize(this);
    if (o != null) {
      MessageDialogs.showInfo(getShell(), o.toString());
      return;
    }

    TradeModel model = new TradeModel(custTrade);
    model = new TradeEditorFactory(getShell()).edit(session, model);
    if (model == null) return;
    reset();
  }

  @EventHandler
  public void deleteTrade(SelectionEvent e) {
    int row = tradeGrid.getSelectedRow();
    if (row < 0) return;

    boolean yes = MessageDialogs.askConfirm(getShell(), "この見積を削除して良いのですか？");
    if (!yes) return;

    CustomerTrade custTrade = estimateModel.getTrade(row).getTradeRecord();
    // Only ESTIMATING rows enable the delete button, which this assert restates.
    assert custTrade.getState() == TradeState.ESTIMATING;

    Object o = custTrade.synchronize(this);
    if (o != null) {
      MessageDialogs.showInfo(getShell(), o.toString());
      return;
    }
    // Deleting only changes the state and writes the record back, so the trade stays in the store
    // and can later be restored through edit.
    custTrade.setState(TradeState.DELETED);
    custTrade.write(this);
    reset();
  }



  @EventHandler
  public void previewTrade(SelectionEvent e) {
    int row = tradeGrid.getSelectedRow();
    if (row < 0) return;
    TradeSlot slot = estimateModel.getTrade(row);
    CustomerTrade custTrade = slot.getTradeRecord();
    // Preview acts only on ESTIMATING trades and returns silently for any other state. It builds a
    // TradeModel from the record and uses the heading 御見積書, as printTrade does.
    switch (custTrade.getState()) {
      case ESTIMATING:
        TradeModel model = new TradeModel(custTrade);
        InvoiceReport.printInvoice(getShell(), session, model, "御見積書");
        return;
      default:
        return;
    }
  }

  @EventHandler
  public void printTrade(SelectionEvent e) {
    int row = tradeGrid.getSelectedRow();
    if (row < 0) return;
    TradeSlot slot = estimateModel.getTrade(row);
    CustomerTrade custTrade = slot.getTradeRecord();
    switch (custTrade.getState()) {
      case ESTIMATING:
        TradeModel model = new TradeModel(custTrade);
        // Same as preview, except that the estimate goes through the print dialog variant.
        InvoiceReport.printInvoiceWithDialog(getShell(), session, model, "御見積書", true);
        return;
      default:
        return;
    }
  }

  /**
   * ファクトリ
   */
  public static class EstimateListFactory extends AbstractPanelDialog<EstimateListPanel> {

    /**
     * Each factory creates a new list panel and shows it in a dialog titled 見積・販売.
     */
    public EstimateListFactory(Control parentControl) {
      super(parentControl, "見積・販売", new EstimateListPanel());
    }
  }

}
