/*
 * Lists supplier order lines that are still waiting to be received, filtered by supplier, by an
 * adjustable-only option and by a day count. Every filter change calls reset. reset passes the day
 * count and supplier into IncomingModel, loads it under a progress dialog and sizes the virtual
 * table, whose rows are then filled on demand by fillTable from the model's slots by index.
 * showOrder acts on a single selected row. deleteSelection first synchronizes the order of each
 * selected row and then adjusts the rows through the model; both commit the session and reload.
 * The day count default is stored through DbUtil, and print builds a Table2 report of all loaded
 * rows for the chosen supplier.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.Invoker.Callback;
import com.cm55.gs.bl.supplier.incoming.IncomingModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2.SupplierOrderDialog;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 未入荷一覧を操作するためのGUI
 *
 */
public class UndoneOrderList extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(UndoneOrderList.class);

  @Override
  protected HelpLauncher getHelp() {return new HelpLauncher("window/buying/OrderedUndoneList.html");}
  
  /**
   * Settings kept through DbUtil; a fresh instance starts with dayCount equal to defaultDays, i.e.
   * 14.
   */
  @Persistent
  public static class Default implements Serializable {
    private static final long serialVersionUID = 1L;
    public int dayCount = defaultDays;
  }
  private static final int defaultDays = 14;
  
  /*
   * 構成要素
   */
  
  /** 仕入先選択部 */ 
  private SupplierSelectPanel supplierSelector;

  /* GUIコンポーネント  */
  
  /** 期間 */
  @Bound public Spinner daysSpinner;
  @Bound public Label2 daysLabel;
  @Bound public Button defaultCheck;
  
  /** 未入荷一覧表 */
  @Bound public FillableTablePanel undoneTable;
  
  /** 左下の商品情報ボタン */
  private GoodsInfoButton infoButton;
  
  /** 補正可能な商品のみチェック */
  @Bound public Button adjustableCheck;
  
  /** 発注表示ボタン */
  @Bound public Button showOrderButton;
  
  /** 選択補正ボタン */
  @Bound public Button deleteSelectionButton;
  
  /** 様々な機能を提供する */
  private IncomingModel orderModel;

  /** デフォルト設定 */
  private Default defaultSettings;
  
  /**
   * The supplier selector and the info button are registered as children, and their panel items
   * are placed inside this form's layout.
   */
  public UndoneOrderList() {
    addChildren(supplierSelector = new SupplierSelectPanel());
    addChildren(infoButton = new GoodsInfoButton());
    
    Item daysItem = new CompositeItemBuilder(
      new SpinnerItem("daysSpinner", "daysChanged"),
      new LabelItem("daysLabel", ""),
      new ButtonItem2("defaultCheck", "デフォルト", "checkDefault")
    );
    // Button items name their handler methods by string, e.g. "deleteSelection", so renaming a
    // handler breaks the binding.
    panelItem = new FormItem(this,
      new ColumnLayout(
          new CompositeItemBuilder(
            new LabeledItem(null, "仕入先選択", supplierSelector.getPanelItem()),
            new LabeledItem(null, "オプション", new ButtonItem2("adjustableCheck", "補正可能な商品のみ", "adjustableChecked")),
            new LabeledItem(null, "日数・日付", daysItem)
          ),
        new FieldItem("undoneTable", FillableTablePanel.class),
        new LabeledItem(null, "", new CompositeItemBuilder(
          infoButton.getPanelItem(),
          null,
          new ItemGroup(new Item[] {
            new ButtonItem("showOrderButton", "発注表示", "showOrder"),
            new SpacerItem(null, ""),
            new ButtonItem(null, "全選択", "selectAll"),
            new ButtonItem("deleteSelectionButton", "選択補正", "deleteSelection"),
            new SpacerItem(null, ""),
            new ButtonItem(null, "印刷", "print")
          })
          )
        )
      )
    );
  }

  @Override
  protected void initialize() {
    orderModel = new IncomingModel(session);
    // The check box starts from the model's current adjustable flag rather than a fixed value.
    adjustableCheck.setSelection(orderModel.isAdjustable());
    
    supplierSelector.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");
    
    undoneTable.setMultiSelect(true);
    // Eleven columns; fillTable must add exactly eleven strings in this order.
    undoneTable
    .addColumn("仕入先", 100, 0)
    .addColumn("発注日", 80,  0)
    .addColumn("伝票No", 80, 2)
    .addColumn("仕入", 50, 1)
    .addColumn("コード", 80, 2)
    .addColumn("商品", 200, 0)
    .addColumn("JAN", 120, 0)
    .addColumn("発注単価", 80, 2)
    .addColumn("未入荷数", 60, 2)
    .addColumn("予約", 60, 2)
    .addColumn("直送顧客", 100, 0);
    undoneTable.addListener(FillItemEvent.class, this, "fillTable");
    undoneTable.addListener(TableSelectionEvent.class, this, "tableSelection");
    
    // The spinner starts at the stored day count, so the default check starts selected because the
    // two match.
    defaultSettings = DbUtil.getInstance(session, Default.class, true);
    daysSpinner.setSelection(defaultSettings.dayCount);
    defaultCheck.setSelection(true);
    
    // First load, so the table is filled as soon as the panel opens.
    reset();
  }
  
  /**
   * テーブルの1行を埋めるためのイベント
   * @param e
   */
  @EventHandler
  public void fillTable(FillItemEvent e) {
    if (logger.isTraceEnabled()) logger.trace("fillTable " + e);
    List<String> row = new ArrayList<>();
    // e.index is the table row, which is also the index of the model slot.
    IncomingModel.Slot slot = orderModel.getSlot(e.index);
    SuppOrderGoods orderGoods = slot.getOrderGoods();
    Goods goods = orderGoods.getGoods();
    OrderGroup orderGroup = orderGoods.getOrderGroup();
    SupplierOrder suppOrder = orderGoods.getSuppOrder();
    
    Trace trace = suppOrder.getTrace();
    Supplier supplier = suppOrder.getSupplier();
    OrderChain chains[] = orderGoods.getChains();
    
    Customer directCustomer=null;
    // The customer is looked up only when the order has a direct-customer id; otherwise the last
    // column stays empty.
    if (suppOrder.sor_direct_cust_id != null) directCustomer = session.getById(suppOrder.sor_direct_cust_id);
    
    row.add(supplier.getName());
    row.add(trace.trc_date.toString());
    row.add(orderGroup.sgr_serial+"");
    row.add(orderGoods.getBalanceStatus().desc);
    row.add(goods.gds_code+"");
    row.add(orderGoods.getGoodsDisplayName());
    
    row.add(goods.getJanString());
    // Users without COST permission see a mask instead of the adjusted price.
    row.add(!AccessControl.hasPermission(AccessControl.COST)?"◆◆◆":orderGoods.sog_adjust_price.toString());
    // Pending quantity is formatted using the goods' fraction setting.
    row.add(orderGoods.getPendingQuantity().toString(goods.gds_frac_quantity));
    // A circle marks lines that have at least one order chain.
    row.add(chains.length == 0 ? "" : "○");
    row.add(directCustomer == null ? "" : directCustomer.getName());
    if (logger.isTraceEnabled()) logger.trace("  columns " + row.size());
    e.item.setText(row.toArray(new String[0]));
  }
  
  /**
   * 補正可能な項目のみリストアップする
   * @param e
   */
  @EventHandler
  public void adjustableChecked(SelectionEvent e) {
    // The model's filter changes first, and reset then reloads with it.
    orderModel.setAdjustable(adjustableCheck.getSelection());
    reset();
  }
  
  /** 仕入先選択イベント */
  @EventHandler
  protected void supplierSelection() {reset();}
    
  /** 日数が変更されたときのイベント */
  @EventHandler
  public void daysChanged(SelectionEvent e) {
    int dayCount = daysSpinner.getSelection();
    // The check tracks whether the spinner equals the stored default; e.g. stored 14 and spinner
    // 15 clears it, while going back to 14 sets it again.
    defaultCheck.setSelection(dayCount == defaultSettings.dayCount);
    reset();
  }
  
  
  protected void reset() {
    if (logger.isTraceEnabled()) logger.trace("reset");
    int dayCount = daysSpinner.getSelection();

    // With a day count of 14 the label names the date 14 days before today, the same date
    // getStartDate gives.
    String s = dayCount + " 日経過　～　" + getStartDate() + "までの発注について";
    daysLabel.setText(s);

    orderModel.setDayCount(dayCount);
    orderModel.setSupplier(supplierSelector.getSupplier());
    // The load runs inside the progress dialog, and the table is sized only after it returns, so
    // the item count matches the loaded slots.
    new ProgressDialog(getShell(), "調査中").run(new Callback<Object>(){
      @Override
      public Object execute(ProgressInfo progress) {
        orderModel.load(progress); 
        return null;
      }      
    });
    
    undoneTable.setItemCount(orderModel.size());
    undoneTable.clearSelection();
    undoneTable.redraw();
    // The selection was just cleared, so both selection buttons are disabled.
    updateButtonStates(0);    
  }
  
  /** 今日から指定日数さかのぼった日付を取得する */
  private EDate getStartDate() {
    int dayCount = daysSpinner.getSelection();
    EDate eDate = new EDate();
    // plusDays with the negated count steps back in time, e.g. 14 gives today minus 14 days.
    return eDate.plusDays(-dayCount);
  }
  
  /**
   * Order display needs exactly one row; adjustment accepts one or more.
   */
  protected void updateButtonStates(int n) {
    showOrderButton.setEnabled(n == 1);
    deleteSelectionButton.setEnabled(n > 0);    
  }
  
  /** テーブル選択イベント */
  @EventHandler
  public void tableSelection(TableSelectionEvent e) {
    int selection[] = undoneTable.getSelectionIndices();
    updateButtonStates(selection.length);
    // The goods of the row is selected in the Goods store only when a single row is selected.
    if (selection.length != 1) return;
    
    //商品詳細へ
    GoodsStore goodsStore = session.getStore(Goods.class);
    goodsStore.select(null, orderModel.getSlot(selection[0]).getOrderGoods().getGoods());
  }

  
  @EventHandler
  public void checkDefault(SelectionEvent e) {
    // The check is forced back on, since clicking it toggles it, and the current spinner value
    // becomes the default; if saving fails the in-memory value is still changed.
    defaultCheck.setSelection(true);
    defaultSettings.dayCount = daysSpinner.getSelection();
    try {
      DbUtil.setInstance(session, defaultSettings);
    } catch (Exception ex) {
      MessageDialogs.showInfo(getShell(), "デフォルトを保存できませんでした\n" + ex.getMessage());
    }
  }
  
  /**
   * 発注表示ボタン
   * @param e
   */
  @EventHandler
  public void showOrder(SelectionEvent e) {
    // Returns null when no row is selected or the order cannot be synchronized, having already
    // shown a message in the latter case.
    SuppOrderGoods orderGoods = getSelectedOrderGoods();
    if (orderGoods == null) return;
    new SupplierOrderDialog(getShell()).showGroup(session, orderGoods.getOrderGroup());
    // Changes made in the dialog are committed and the list is reloaded from the model.
    session.commit(null);
    reset();
  }

  
  @EventHandler
  public void selectAll(SelectionEvent e) {
    undoneTable.selectAll();
    // The buttons follow the new selection count, since selectAll here triggers no selection
    // handler.
    updateButtonStates(undoneTable.getSelectionCount());
  }
  
  
  /**  選択部を補正する */
  @EventHandler
  public void deleteSelection(SelectionEvent e) {
    // Indices are captured before the table is emptied below, and are final so the callbacks can
    // read them.
    final int indices[] = undoneTable.getSelectionIndices();    
    
    boolean yes = MessageDialogs.askConfirm(
      getShell(),
      "選択中の " + indices.length + " 行の修正発注数量を、\n"
        + "それぞれの入荷済数・仕入済数・予約数のうちの最も大きいものに合わせます。\n\n"
        + "※この操作をしても、仕入済み未納商品がある場合は一覧から消えません。\n"
    );
    if (!yes) return;
    
    // The table is emptied so no row is filled from the model during locking and adjusting; reset
    // restores it.
    undoneTable.setItemCount(0);
    
    // 選択された発注をすべてロックできるか確認する
    Object reason = new ProgressDialog(getShell(), "ロック確認中").run(
    new Callback<Object>() {
      @Override
      public Object execute(ProgressInfo progress) {
        // A child progress with one step per selected row.
        progress = progress.addChild(null, indices.length);
        for (int i = 0; i < indices.length; i++) {
          int row = indices[i];
          progress.inc();
          SuppOrderGoods rec = orderModel.getSlot(row).getOrderGoods();
          // A non-null result from synchronize is the reason for failure; the first failure stops
          // the loop and is returned as the dialog's result.
          Object reason = rec.getSuppOrder().synchronize(null);
          if (reason != null) return reason;
        }
        return null;
      }
    });
    
    // If any order failed, the session is rolled back and the list reloaded, so no row is adjusted
    // unless every selected order synchronized.
    if (reason != null) {
      MessageDialogs.showInfo(getShell(), "ロックされています\n" + reason);
      session.rollback();
      reset();
      return;
    }
    
    if (logger.isTraceEnabled()) logger.trace("Processing...");
    new ProgressDialog(getShell(), "補正処理中").run(
    new Callback<Object>() {
      @Override
      public Object execute(ProgressInfo progress) {
        // The model adjusts only the slots at the captured indices.
        orderModel.adjustSlots(progress, indices);
        return null;
      }
    });
    
    // Commit comes after all adjustments, and reset then reloads, dropping lines that are no
    // longer pending.
    session.commit(null);
    reset();    
  }
  
  
  
  protected SuppOrderGoods getSelectedOrderGoods() {
    int row =  undoneTable.getSelectionIndex();
    // A negative index means no row is selected.
    if (row < 0) return null;
    
    SuppOrderGoods orderGoods = orderModel.getSlot(row).getOrderGoods();
    SupplierOrder order = orderGoods.getSuppOrder();
    // The same synchronize check as in deleteSelection, applied to a single order.
    Object reason = order.synchronize(null);
    if (reason != null) {
      MessageDialogs.showInfo(getShell(), "ロックされています\n" + reason);
      return null;
    }
    
    return orderGoods;
  }
  
  /**
   * 印刷する
   * @param e
   */
  @EventHandler
  public void print(SelectionEvent e) {
    // Printing requires a chosen supplier, because the title addresses that supplier, and at least
    // one loaded slot.
    Supplier supplier = supplierSelector.getSupplier();
    if (supplier == null) {
      MessageDialogs.showInfo(getShell(), "印刷するには仕入先を選択してください");
      return;
    }
    
    if (orderModel.size() == 0) {
      MessageDialogs.showInfo(getShell(), "データがありません");
      return;
    }
    
    Table2 table = new Table2();
    EDate dateFrom = new EDate();
    
    // The title uses the same start date as the on-screen label.
    String title = supplier.getName() + " 御中　　発注済未入荷一覧(" + getStartDate() + "までの発注商品)";
    table.setTitle(title);    
    CompanyData companyData = CompanyData.load(session);
    String s;
    s = companyData.getName();    
    // Each company header line is added only when its value is non-null.
    if (s != null) table.addHeader(s, 3.0F, 2);
    s = companyData.getPhoneFax(); 
    if (s != null) table.addHeader(s, 3.0F, 2);
    s = companyData.getAddress();
    if (s != null) table.addHeader(s, 3.0F, 2);
    
    table.setColumns(
      new Column[] {
        new Column("発注日", 6, 0),
        new Column("伝票No.", 4, 2),
        new Column("商品", -100, 0),
        new Column("JAN", 7, 2),
        new Column("発注単価", 5, 2), 
        new Column("未入荷", 4, 2),
        new Column("単位", 2, 0),
        new Column("顧客直送", 3, 0)
      }
    );
    
    // One printed row per loaded slot, whatever the table selection.
    for (int i = 0; i < orderModel.size(); i++) {
      SuppOrderGoods item = orderModel.getSlot(i).getOrderGoods();
      Goods goods = item.getGoods();
      OrderGroup group = item.getOrderGroup();
      SupplierOrder order = item.getSuppOrder();
      Trace trace = order.getTrace();
      
      Row row = table.addRow();
      row.addCell().setObject(trace.trc_date.toString());
      row.addCell().setObject(group.sgr_serial+"");
      row.addCell().setObject(item.getGoods().getFullName());
      row.addCell().setObject(item.getGoods().getJanString());
      // Cost is masked exactly as in fillTable.
      row.addCell().setObject(!AccessControl.hasPermission(AccessControl.COST)?"◆◆◆":item.sog_adjust_price.toString());
      row.addCell().setObject(item.getPendingQuantity().toString(goods.gds_frac_quantity));
      row.addCell().setObject(item.getGoods().getUnit());
      
      Customer directCustomer = order.getDirectCustomer();
      // Only the presence of a direct customer is printed, as a circle, not the customer's name.
      row.addCell().setObject(directCustomer != null ? "○" : "");
    }
    
    PrintDialogs.printTables(getShell(), title, new Table2[] { table });
  }
  
  @EventHandler
  public void mail(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("mail");
    // Only shows a not-supported message.
    MessageDialogs.showInfo(getShell(), "現在サポートしていません");
  }  
  
  /**
   * UndoneOrderListを表示するダイアログ。
   */
  public static class UndoneOrderListWindowFactory extends AbstractPanelDialog<UndoneOrderList> {
    public UndoneOrderListWindowFactory(Control c) {
      // Each factory instance wraps a newly created panel under the list's window title.
      super(c, "発注済未入荷一覧", new UndoneOrderList());
    }
  }
  

  
}
