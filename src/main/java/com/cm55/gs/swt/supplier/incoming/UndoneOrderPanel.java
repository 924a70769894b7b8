/*
 * Lists supplier order lines that are still not received, using an IncomingModel that is filtered
 * by the selected supplier, a day count and an "adjustable only" flag. Any change to one of these
 * filters calls reset, which pushes the filters into the model, reloads it under a progress dialog
 * and resizes the grid. Every grid column and every button handler reads rows through
 * undoneModel.getSlot(row). Before the handlers change anything, they call synchronize on each
 * affected SupplierOrder, and a non-null result is reported as locked. They then either commit the
 * session and reload, or roll it back. The day count can be saved as a default through the
 * persistent Default object.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.IncomingModel;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 発注済み未入荷一覧ダイアログ。
 */
public class UndoneOrderPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(UndoneOrderPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    // Opens the help page for the ordered-but-not-received list.
    return new HelpLauncher("window/buying/OrderedUndoneList.html");
  }

  /** 指定日数を過ぎてもまだ入荷していないものを見る。*/
  private static final int defaultDayCount = 14;

  private SupplierSelectPanel supplierSelect;
  @Bound public Spinner daysSpinner;
  @Bound public Label2 daysLabel;
  @Bound public Button defaultCheck;
  @Bound public Grid undoneGrid;
  private GoodsInfoButton infoButton;
  @Bound public Button adjustableCheck;
  @Bound public Button showOrderButton;
  @Bound public Button deleteOneButton;

  public UndoneOrderPanel() {

    addChildren(supplierSelect = new SupplierSelectPanel());
    addChildren(infoButton = new GoodsInfoButton());

    Item daysItem = new Layouts.CompositeItemBuilder(
        new SpinnerItem("daysSpinner", "daysChanged"),
        new LabelItem("daysLabel", ""),
        new ButtonItem2("defaultCheck", "デフォルト", "checkDefault"));

    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
        new ItemGroup(
            new LabeledItem(null, "仕入先選択", supplierSelect.getPanelItem()),
            new LabeledItem(null, "オプション", new ButtonItem2("adjustableCheck", "補正可能な商品のみ", "adjustableChecked")),
            new LabeledItem(null, "日数・日付", daysItem)),
        new FieldItem("undoneGrid", Grid.class),      
        new Layouts.CompositeItemBuilder(new ItemGroup(infoButton.getPanelItem()), null,
          new ItemGroup(
            new ButtonItem("showOrderButton", "発注表示", "showOrder"),
            new SpacerItem(null,""),
            new ButtonItem("deleteOneButton", "単品補正", "deleteOne"),
            new ButtonItem(null, "一括補正", "deleteAll"),
            new SpacerItem(null,""),
            new ButtonItem(null, "印刷", "print")))));

  }

  /**
   * Created in initialize; the grid row count set in reset must match its size, because the
   * columns index into it by row.
   */
  private IncomingModel undoneModel;


  @Override
  protected void initialize() {

    undoneModel = new IncomingModel(session);

    // The checkbox starts from the model's own adjustable flag rather than from a fixed value.
    adjustableCheck.setSelection(undoneModel.isAdjustable());
    
    supplierSelect.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");
    // Each column resolves its cell through the model slot for the row, so the grid shows only
    // what the last load produced.
    undoneGrid.setColumns(new Column[] {
        new Column("仕入先", "仕入先仕入先仕入先") {
          @Override protected String getText(int row) {
            return "" + undoneModel.getSlot(row).getOrderGoods().getSuppOrder().getSupplier().getName();
          }
        },
        new Column("発注日", "1111/11/11**") {
          @Override protected String getText(int row) {
            return "" + undoneModel.getSlot(row).getOrderGoods().getSuppOrder().getTrace().trc_date;
          }
        },
        new NumberColumn("伝票No", "1234567890") {
          @Override protected Number getNumber(int row) {
            return undoneModel.getSlot(row).getOrderGoods().getOrderGroup().sgr_serial;
          }
        },
        new TextColumn("仕入", "仕入**") {
          @Override protected String getText(int row) {
            return undoneModel.getSlot(row).getOrderGoods().getBalanceStatus().desc;
          }
        },
        new NumberColumn("コード", "12345678") {
          @Override protected Number getNumber(int row) {
            return undoneModel.getSlot(row).getOrderGoods().getGoods().gds_code;
          }
        },
        new Column("商品", null) {
          @Override protected String getText(int row) {
            return undoneModel.getSlot(row).getOrderGoods().getGoods().getFullName();
          }
        },
        new Column("JAN", "01234567890123456") {
          @Override protected String getText(int row) {
            return undoneModel.getSlot(row).getOrderGoods().getGoods().getJanString();
          }
        },
        
        
        new NumberColumn("発注単価", "123456789") {
          @Override protected String getText(int row) {
            // Without the COST permission the price is masked; the same rule applies when
            // printing.
            if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
            SuppOrderGoods rec = undoneModel.getSlot(row).getOrderGoods();
            return rec.sog_adjust_price.toString();
          }
        }, 
        new RightTextColumn("未入荷数", "0123456789012") {
          @Override protected String getText(int row) {
            SuppOrderGoods rec = undoneModel.getSlot(row).getOrderGoods();
            // The pending quantity is formatted using the goods' fraction-quantity setting.
            return rec.getPendingQuantity().toString(rec.getGoods().gds_frac_quantity);
          }
        }, 
        new TextColumn("予約", "予約　") {
          @Override protected String getText(int row) {
            OrderChain[] chains = undoneModel.getSlot(row).getOrderGoods().getChains();
            // Shows a mark when the order line has at least one OrderChain, and nothing when the
            // array is empty.
            if (chains.length == 0) return "";
            return "○";
          }
        }, 
        new Column("直送顧客", "直送顧客直送顧客") {
          @Override protected String getText(int row) {
            SupplierOrder order = undoneModel.getSlot(row).getOrderGoods().getSuppOrder();
            // The direct-delivery customer is looked up only when the order carries a customer id.
            if (order.sor_direct_cust_id == null) return "";
            Customer.CustomerStore custStore = (Customer.CustomerStore)session.getStore(Customer.class);
            Customer customer = custStore.findById(order.sor_direct_cust_id);
            return customer.getName();
          }
        }});

    undoneGrid.setRowSelect(true);
    undoneGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // デフォルト設定を読み込む。なければ生成
    defaultSettings = DbUtil.getInstance(session, Default.class, true);
    // The spinner starts at the saved default, which is why the default checkbox starts selected.
    daysSpinner.setSelection(defaultSettings.dayCount);
    defaultCheck.setSelection(true);

    // 再読み込み
    reset();
    
  }

  @EventHandler
  protected void supplierSelection() {
    reset();
  }

  @EventHandler
  public void adjustableChecked(SelectionEvent e) {
    undoneModel.setAdjustable(adjustableCheck.getSelection());
    reset();
  }
  
  /** 抽出日数を変えた場合の処理。*/
  @EventHandler
  public void daysChanged(SelectionEvent e) {
    int dayCount = daysSpinner.getSelection();
    // The checkbox tracks whether the spinner equals the saved default. With a default of 14,
    // moving the spinner to 10 clears it, and moving it back to 14 sets it again.
    defaultCheck.setSelection(dayCount == defaultSettings.dayCount);
    reset();
  }

  /** データを再読み込みする。*/
  protected void reset() {

    // Steps: update the label, set the model filters, load the model, size the grid from the
    // model, then clear the selection and disable the row buttons.
    if (logger.isTraceEnabled()) logger.trace("reset");

    // ラベル更新
    int dayCount = daysSpinner.getSelection();
    String s =
        dayCount + " 日経過　～　" + getStartDate() + "までの発注について";
    daysLabel.setText(s);

    // 対象データをロードする
    undoneModel.setDayCount(dayCount);
    undoneModel.setSupplier(supplierSelect.getSupplier());
    // Loading runs inside a progress dialog; the grid is sized from undoneModel.size() after run
    // returns.
    new ProgressDialog(getShell(), "調査中").run(new Callback<Object>() {
      @Override public Object execute(ProgressInfo info) {
        undoneModel.load(info);
        return null;
      }
    });
    
    // グリッド更新
    undoneGrid.setRowCount(undoneModel.size());
    // The selection is cleared because, after a reload, an old row index may point at a different
    // slot; the row buttons are disabled to match.
    undoneGrid.setSelection(-1, -1);
    undoneGrid.redraw();
    
    setButtonsEnabled(false);
  }

  /** 本日から指定日数さかのぼった日付を得る。*/
  private EDate getStartDate() {
    int dayCount = daysSpinner.getSelection();
    EDate today = new EDate();
    // Counts back from today; for example, a day count of 14 gives the date 14 days ago.
    return today.plusDays(-dayCount);
  }

  /** 発注表示・単品補正ボタンの使用可否を設定する。*/
  protected void setButtonsEnabled(boolean enabled) {
    showOrderButton.setEnabled(enabled);
    deleteOneButton.setEnabled(enabled);
  }
  
  /** グリッドの選択処理。 */
  @EventHandler
  public void gridSelection(GridEvents.GridSelectionEvent e) {
    
    // The row buttons are enabled only while a row is selected; a negative row means no selection
    // and stops here.
    setButtonsEnabled(e.row >= 0);
    if (e.row < 0) return;
    
    Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getStore(Goods.class);
    // Passes the selected row's goods to the goods store's select, with null as the first
    // argument.
    goodsStore.select(null, undoneModel.getSlot(e.row).getOrderGoods().getGoods());
  }

  /** デフォルトに設定する。 */
  @EventHandler
  public void checkDefault(SelectionEvent e) {
    if (defaultCheck.getSelection()) {
      defaultCheck.setSelection(true);
    }
    // The current spinner value becomes the stored default.
    defaultSettings.dayCount = daysSpinner.getSelection();
    // Any exception thrown while saving is caught and discarded, so the in-memory default changes
    // even if storing fails.
    try {
      DbUtil.setInstance(session, defaultSettings);
    } catch (Exception ex) {}
  }
  
  /** 発注表示 */
  @EventHandler
  public void showOrder(SelectionEvent e) {
    
    // Null means there is no selection or the order is locked; in the locked case a message has
    // already been shown.
    SuppOrderGoods orderGoods = getSelectedOrderGoods();
    if (orderGoods == null) return;
    new SupplierOrderPanel2.SupplierOrderDialog(getShell()).showGroup(session, orderGoods.getOrderGroup());
    // The session is committed after the order dialog returns, and the list is then reloaded so
    // that changes made there appear.
    session.commit(null);
    reset();
    
  }
  
  /** 選択商品の発注数量を補正する。*/
  @EventHandler public void deleteOne(SelectionEvent e) {
    
    int row = undoneGrid.getSelectedRow();
    if (row < 0) return;
    
    IncomingModel.Slot slot = undoneModel.getSlot(row);
    // 対象商品選択
    SuppOrderGoods orderGoods = undoneModel.getSlot(row).getOrderGoods();
    
    SupplierOrder suppOrder = orderGoods.getSuppOrder();
    // A non-null reason means the order could not be synchronized, and it is shown as the lock
    // message.
    Object reason = suppOrder.synchronize(null);
    if (reason != null) {
      MessageDialogs.showInfo(
         getShell(), "ロックされています\n" + reason);
      return;
    }

    // Once the order has been synchronized, every exit path either rolls back or commits the
    // session.
    if (!slot.canAdjust()) {
      MessageDialogs.showInfo(getShell(), "数量の補正はできません");
      session.rollback();
      return;
    }
    
    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(),
        "この商品の修正発注数量を " + orderGoods.sog_adjust_qty + " から " + slot.getAdjustedQuantity() + " に補正します。\n"
        + "※この操作をしても、仕入済未納商品がある場合は一覧から消えません。\n");
    // Declining rolls back the synchronization and reloads the list.
    if (!yes) {
      session.rollback();
      reset();
      return;
    }
    
    // The adjustment is made on the slot and then committed; the reload drops the row if it no
    // longer qualifies.
    slot.adjust();
    session.commit(null);
    
    // データ再ロード
    reset();
  }
  
  /** 一覧中の全商品の発注数量を補正する。*/
  @EventHandler public void deleteAll(SelectionEvent e) {

    // 確認
    boolean yes = MessageDialogs.askConfirm(getShell(),
        "一覧している商品の修正発注数量を、\n"
        + "それぞれの入荷済数・仕入済数・予約数のうちの最も大きいものに合わせます。\n\n"
        + "※この操作をしても、仕入済み未納商品がある場合は一覧から消えません。\n");
    if (!yes) return;

    // グリッド一時クリア
    undoneGrid.setRowCount(0);
    
    // ロック状態のチェック
    Object reason = new ProgressDialog(getShell(), "ロック確認中").run(new Callback<Object>() {
      @Override public Object execute(ProgressInfo info) {
        ProgressInfo counter = info.addChild(null, undoneModel.size());
        for (int row = 0; row < undoneModel.size(); row++) {
          counter.inc();
          SuppOrderGoods rec = undoneModel.getSlot(row).getOrderGoods();
          Object reason = rec.getSuppOrder().synchronize(null);
          if (reason != null) return reason;
        }
        return null;
      }
    });
    if (reason != null) {
      MessageDialogs.showInfo(
        getShell(), "ロックされています\n" + reason);
      // A lock on any order cancels the whole batch by rolling back the orders already
      // synchronized.
      session.rollback();
      return;
    }
    
    if (logger.isTraceEnabled()) logger.trace("Processing...");
    new ProgressDialog(getShell(), "補正処理中").run(new Callback<Object>() {
      @Override public Object execute(ProgressInfo info) {
        // Every row is adjusted by the model in a single pass, and then one commit is made.
        undoneModel.adjustAll(info);
        return null;
      }
    });
    session.commit(null);
    reset();
  }

  /**
   * Shared by showOrder. It checks for a selected row and synchronizes its order, showing the lock
   * reason and returning null on failure.
   */
  protected SuppOrderGoods getSelectedOrderGoods() {
    
    int row = undoneGrid.getSelectedRow();
    if (row < 0) return null;
    
    // 対象商品選択
    SuppOrderGoods orderGoods = undoneModel.getSlot(row).getOrderGoods();
    
    SupplierOrder suppOrder = orderGoods.getSuppOrder();
    Object reason = suppOrder.synchronize(null);
    if (reason != null) {
      MessageDialogs.showInfo(
         getShell(), "ロックされています\n" + reason);
      return null;
    }
    
    return orderGoods;
  }
  
  /** 印刷 */
  @EventHandler
  public void print(SelectionEvent e) {
    // Printing requires a supplier, because the title is addressed to that supplier.
    Supplier supplier = supplierSelect.getSupplier();
    if (supplier == null) {
      MessageDialogs.showInfo(getShell(), "印刷するには仕入先を選択してください");
      return;
    }

    Table2 table = new Table2();
    EDate today = new EDate();
    // The cut-off date in the title comes from getStartDate, the same date shown in the label.
    String title = supplier.getName() + " 御中　　発注済未入荷一覧(" + getStartDate() + "までの発注商品)";
    table.setTitle(title);

    // The company name, phone/fax and address are each added as a header line only when they are
    // non-null.
    CompanyData data = CompanyData.load(session);

    // 自社データを出力する
    String s = data.getName();
    if (s != null) {
      table.addHeader(s, 3.0f, 2);
    }
    s = data.getPhoneFax();
    if (s != null) {
      table.addHeader(s, 3.0f, 2);
    }
    s = data.getAddress();
    if (s != null) {
      table.addHeader(s, 3.0f, 2);
    }

    table.setColumns(new com.cm55.gs.print.Column[] {
        new com.cm55.gs.print.Column("発注日", 6, 0),
        new com.cm55.gs.print.Column("伝票No.", 4, 2),
        new com.cm55.gs.print.Column("商品", -100, 0),
        new com.cm55.gs.print.Column("JAN", 7, 2),
        new com.cm55.gs.print.Column("発注単価", 5, 2),
        new com.cm55.gs.print.Column("未入荷", 4, 2),
        new com.cm55.gs.print.Column("単位", 2, 0),
        new com.cm55.gs.print.Column("顧客直送", 3, 0)});

    // One printed row per model slot, in grid order, with the same price masking and
    // pending-quantity formatting as the grid.
    for (int i = 0; i < undoneModel.size(); i++) {
      SuppOrderGoods item = undoneModel.getSlot(i).getOrderGoods();
      Goods goods = item.getGoods();
      OrderGroup group = item.getOrderGroup();
      SupplierOrder order = item.getSuppOrder();
      Trace trace = order.getTrace();

      Row row = table.addRow();
      row.addCell().setObject(trace.trc_date.toString());
      row.addCell().setObject("" + group.sgr_serial);
      row.addCell().setObject(item.getGoods().getFullName());
      row.addCell().setObject(item.getGoods().getJanString());
      row.addCell().setObject(!AccessControl.hasPermission(AccessControl.COST)?"◆◆◆":item.sog_adjust_price.toString());
      row.addCell().setObject(item.getPendingQuantity().toString(goods.gds_frac_quantity));
      row.addCell().setObject(item.getGoods().getUnit());
      Customer directCustomer = order.getDirectCustomer();
      // The direct-delivery column shows a mark whenever the order has a direct customer.
      row.addCell().setObject(directCustomer != null ? "○" : "");
    }
    PrintDialogs.printTables(getShell(), title, new Table2[] { table });
  }
  
  @EventHandler
  public void mail(SelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("mail");
    MessageDialogs.showInfo(getShell(), "現在サポートしていません");
  }
  
  /**
   * The persisted default settings, stored and loaded through DbUtil; dayCount starts at
   * defaultDayCount, which is 14.
   */
  @Persistent
  public static class Default implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 日数。*/
    public int dayCount = defaultDayCount;
  }

  private Default defaultSettings;

  /**
   * Opens a new UndoneOrderPanel inside a titled panel dialog.
   */
  public static class Opener extends BasePanel.AbstractPanelDialog<UndoneOrderPanel> {
    public Opener(Control parentControl) {
      super(parentControl, "発注済未入荷一覧", new UndoneOrderPanel());
    }
  }
}
