/*
 * Shows a filterable list of supplier orders and return requests with summed amounts, and lets the
 * user open or delete the selected one. The constructor only declares the form layout. initialize
 * binds the stores, builds the grid columns on the shared order mapping, sets the default filters
 * and runs refreshQuery. Every filter control (status radio, supplier menu or all-suppliers
 * button, direct-delivery radio) ends in refreshQuery. It rebuilds one where clause, gives the
 * grid its id query, clears the selection and recomputes both total labels. Edit and delete first
 * check the order's lock state, then commit the session and refresh.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.SingleItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Colors;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.menu.SupplierMenu;
import com.cm55.gs.swt.menu.MenuSelectEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 仕入発注状況を表示する。
 */
public class OrderHistory extends BasePanel {
  private final static Logger log = LoggerFactory.getLogger(OrderHistory.class);
  private Supplier.SupplierStore supplierStore;
  private SupplierOrder.SupplierOrderStore orderStore;

  /** すべての仕入先を対象とする */
  @Bound public Button allSupplierCheck;
  /** 仕入先を選択する */
  private SupplierMenu supplierSelector;
  /**
   * Null means no supplier filter; supplierSelection sets it and allSupplierChecked clears it, and
   * refreshQuery reads it on every call.
   */
  private Supplier selectedSupplier;
  @Bound public Label supplierNameLabel;
  @Bound public Button selectSupplierButton;

  @Bound public RadioGroup tradeKindButtons;

  /**
   * Shared by every grid column and by refreshQuery, whose setSql call replaces the set of orders
   * the grid shows.
   */
  private SupplierOrder.SupplierOrderMapping orderQuery;
  @Bound public TradeListGrid tableDataGrid;

  @Bound public Label2 orderTotalLabel ;
  @Bound public Label2 returnTotalLabel ;

  @Bound public Button editButton;
  @Bound public Button deleteButton;

  // 直送ボタン
  @Bound public RadioGroup directButtons;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/buying/SuppOrderHistory.html");
  }

  public OrderHistory() {

    // Index 0 limits the list to orders in PROCESSING status in refreshQuery; index 1 applies no
    // status filter.
    Item kindPanel = new LabeledItem("状態選択", new RadioOptions("tradeKindButtons",new String[] {"未完了", "すべて"}, "tradeKindSelection"));
    // Index 0 shows all orders, 1 only orders with a direct-delivery customer, and 2 only orders
    // without one; refreshQuery maps these to conditions on sor_direct_cust_id.
    Item directItem = new LabeledItem(null, "直送選択", new RadioOptions("directButtons", new String[] {"すべて", "直送のみ", "直送以外"}, "directSelection"));
    // The last string of each button and radio item matches the name of an @EventHandler method
    // below, such as allSupplierChecked or selectSupplier.
    Item supplierPanel = new LabeledItem("仕入先選択", new Layouts.CompositeItemBuilder(new ButtonItem2("allSupplierCheck", "全仕入先", "allSupplierChecked"), new RowItems(new Item[]{
      new ButtonItem("selectSupplierButton", "仕入先指定", "selectSupplier"),
      new SpacerItem("supplierNameLabel", ""),
    }), null));

    Item totalItem = new ItemList(new Item[] {
      new LabeledItem(null, "発注合計", new LabelItem("orderTotalLabel","")),
        new LabeledItem(null, "返品申請合計", new LabelItem("returnTotalLabel","")),
    });

    Item editArea = new Layouts.CompositeItemBuilder(
      kindPanel,
      supplierPanel,
      directItem
    );

    Item gridArea = new Layouts.CompositeItemBuilder(null, totalItem, new SingleItem(
      new ItemGroup(new Item[] {
        new ButtonItem("editButton", "表示・編集", "editOrder"),
        new ButtonItem("deleteButton", "発注削除", "deleteOrder"),
      })
    ));

    // The widgets named in these items are used only from initialize onward, never in this
    // constructor.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      editArea,
      new FieldItem("tableDataGrid",TradeListGrid.class),
      gridArea
    ));
  }

  @Override
  protected void initialize() {
    supplierStore = session.getStore(Supplier.class);
    orderStore = session.getStore(SupplierOrder.class);
    orderTotalLabel.setAlignment(SWT.RIGHT);
    returnTotalLabel.setAlignment(SWT.RIGHT);

    // 注文削除、編集ボタン
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);

    // 注文Mapping
    orderQuery = new SupplierOrder.SupplierOrderMapping(session);
    // グリッド
    tableDataGrid.loadTableData(new TradeGridModel(
      orderQuery,
      new ColumnDef[] {
        new TradeColumn("種類", orderQuery.query) {
          @Override
          public int getShift() {
            return 1;
          }
          @Override
          public String format(int row) {
            SupplierOrder rec = getRecord(row);
            // A non-null return reason marks a return request rather than an order; getForeground
            // below uses the same test to draw such rows in Colors.ALERT.
            return rec.sor_return_reason_id != null ? "返品" : "発注";
          }
          @Override
          public org.eclipse.swt.graphics.Color getForeground(int row) {
            SupplierOrder rec = getRecord(row);
            if (rec.sor_return_reason_id != null) return Colors.ALERT;
            return null;
          }
        },
        new TradeColumn("状態", orderQuery.query) {
          @Override
          public String format(int row) {
            SupplierOrder rec = getRecord(row);
            return rec.getStatus().desc;
          }
        },
        new TradeColumn.StateColumn("入荷", orderQuery.query, "sor_incoming_completed", CompletionMark.class) {
          @Override
          public int getShift() {
            return 1;
          }
        },
        new TradeColumn.StateColumn("仕入", orderQuery.query, "sor_buying_completed", CompletionMark.class) {
          @Override
          public int getShift() {
            return 1;
          }
        },
        new TradeColumn.NameColumn("日付", orderQuery.tradeRef, "trc_date"),
        new TradeColumn.NameColumn("時刻", orderQuery.tradeRef, "trc_time"),
        new TradeColumn("伝票番号", orderQuery.query) {
          @Override
          public int getShift() {
            return 2;
          }
          @Override
          public String format(int row) {
            SupplierOrder rec = getRecord(row);
            // A single slip number is shown alone; otherwise the range is shown, for example
            // 100～105.
            if (rec.sor_serial_start == rec.sor_serial_end) return "" + rec.sor_serial_start;
            return rec.sor_serial_start + "～" + rec.sor_serial_end;
          }
        },
        new TradeColumn.NameColumn("仕入先", orderQuery.groupRef, "grp_name"),
        new TradeColumn.MoneyColumn("発注額", orderQuery.query, "sor_total_price"),
        new TradeColumn("修正額", orderQuery.query) {
          @Override
          public int getShift() {
            return 2;
          }
          @Override
          public String format(int row) {
            SupplierOrder rec = getRecord(row);
            // 発注額と変更が無ければ空白とする
            if (rec.sor_total_price.equals(rec.sor_adjust_price)) return "";
            return rec.sor_adjust_price.toString();
          }
        },
        new TradeColumn("未納額", orderQuery.query) {
          @Override
          public int getShift() {
            return 2;
          }
          @Override
          public String format(int row) {
            SupplierOrder rec = getRecord(row);
            // Blank when the amount from getTotalPrice is zero, so only orders that still have an
            // amount stand out.
            GsPrice price = rec.getTotalPrice();
            if (price.isZero()) return "";
            return price.toString();
          }
        },
        new TradeColumn.NameColumn("種類", orderQuery.orderKindRef, "sok_name"),
        new TradeColumn.NameColumn("スタッフ", orderQuery.personRef, "psn_name"),
        new ColumnDef("予約") {
          @Override
          public int getShift() {
            return 1;
          }
          @Override public String format(int row) {
            // Chains are read through the column cache using chainMapping; a circle marks an order
            // with at least one linked chain, and zero chains gives a blank cell.
            OrderChain chains[] = columnSet.cache.getValue(orderQuery.chainMapping, row);
            if (chains.length == 0) return "";
            return "○";
          }
        },
        orderQuery.customerMapping.new NameColumn("直送先顧客")
      }
    ), new String[] { "種類＊＊", "状態状態＊","入荷  ", "仕入  ", "1111/11/11**", "11:11:11**", "12345678～12345678", null, "12345678901", "12345678901", "12345678901", "種類種類種類種類", "スタッフスタッフ", "予約*", "直送先顧客直送先顧客" });

    // The listener is found by method name, so renaming gridSelection breaks button enabling.
    tableDataGrid.addListener(GridEvents.GridSelectionEvent.class, this, "gridSelection");

    // 仕入先:
    allSupplierCheck.setSelection(true);
    supplierSelector = new SupplierMenu(selectSupplierButton.getShell(), session);
    supplierSelector.addListener(MenuSelectEvent.class, this, "supplierSelection");

    // 状態ボタン
    tradeKindButtons.select(0);

    // 直送ボタン
    directButtons.select(0);

    // 条件変更
    refreshQuery();
  }

  private final void doNothing() {}

  @EventHandler
  public void selectSupplier(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("selectSupplier");
    // Opens the supplier menu below the button; the chosen supplier arrives later in
    // supplierSelection.
    supplierSelector.show(selectSupplierButton, SWT.DOWN);
  }

  @EventHandler
  protected void supplierSelection(MenuSelectEvent<Supplier> e) {
    selectedSupplier = e.object;
    Group2 group = selectedSupplier.getGroup();
    supplierNameLabel.setText("名前：" + group.grp_name);
    // Unchecks the all-suppliers button so that it matches the single-supplier filter that
    // refreshQuery is about to apply.
    allSupplierCheck.setSelection(false);
    refreshQuery();
  }

  @EventHandler
  public void allSupplierChecked(SelectionEvent e) {
    // Forces the button back to selected even when the click would uncheck it, so the button only
    // resets to all suppliers and never toggles the filter off.
    allSupplierCheck.setSelection(true);
    supplierNameLabel.setText("");
    selectedSupplier = null;
    refreshQuery();
  }

  @EventHandler
  public void tradeKindSelection(SelectionEvent e) {
    if (log.isTraceEnabled())log.trace("tradeKindSelection");
    refreshQuery();
  }

  @EventHandler
  public void directSelection(SelectionEvent e) {
    refreshQuery();
  }

  /**
   * Rebuilds the filter from the current controls, reloads the grid, and fills both total labels
   * with two aggregate queries that share the same base conditions.
   */
  protected void refreshQuery() {
    if (log.isTraceEnabled())log.trace("changeSql");

    Session.Where where = new Session.Where();

    if (tradeKindButtons.getSelectionIndex() == 0) {
      where.andWhere("sor_status=" + SupplierOrder.OrderStatus.PROCESSING.ordinal());
    }

    if (selectedSupplier != null) {
      where.andWhere("sor_supplier_id=" + selectedSupplier.f_id);
    }
    // Index 0 adds no condition. The switch covers only 1 and 2, the other two options of
    // directButtons.
    if (directButtons.getSelectionIndex()>0) {
      switch (directButtons.getSelectionIndex()) {
        case 1:
          where.andWhere("sor_direct_cust_id is not null");
          break;
        case 2:
          where.andWhere("sor_direct_cust_id is null");
          break;
      }
    }

    if (log.isTraceEnabled())log.trace(" basic where:" + where);

    // 発注一覧を取得するためのセクション
    String sql = "select f_id from gs_supp_order " + where + " order by f_id";
    orderQuery.setSql(sql);

    // クリア
    tableDataGrid.setSelection(-1, -1);
    editButton.setEnabled(false);
    deleteButton.setEnabled(false);
    tableDataGrid.redraw();

    // A clone is used so that the base where stays unchanged for the return-request query below;
    // orders and return requests are summed separately by return reason.
    Session.Where totalWhere = (Session.Where)where.clone();
    totalWhere.andWhere("sor_return_reason_id is null");

    String sql2 = "select sum(sor_total_price),sum(sor_adjust_price),sum(sor_buying_price),sum(sor_done_price) from gs_supp_order" +   totalWhere;

    if (log.isTraceEnabled())log.trace(" buying sql:" + sql2);
    QueryResult qr = session.queryResult(sql2);
    try {
    // The aggregate query yields a single row, so one next call positions it before the four sums
    // are read in select order.
    qr.next();

    GsPrice totalPrice = GsPrice.fromNumber(qr.getNumber(0), true);
    GsPrice adjustPrice = GsPrice.fromNumber(qr.getNumber(1),true);
    GsPrice buyingPrice = GsPrice.fromNumber(qr.getNumber(2), true);
    GsPrice donePrice = GsPrice.fromNumber(qr.getNumber(3),true);
    // The unpaid total is the adjusted total minus the received total; for example 10000 adjusted
    // and 6000 received shows 4000.
    orderTotalLabel.setText("発注合計：" + totalPrice.toString() + "　　" +
    "修正合計：" + adjustPrice.toString() + "　　" +
    "入荷合計：" + donePrice.toString() + "　　" +
    "仕入合計：" + buyingPrice.toString() + "　　" +
    "未納合計：" + (adjustPrice.subtract(donePrice)).toString() + "　　"
    );
    } finally { qr.close(); }

    Session.Where totalWhere2 = (Session.Where)where.clone();
    totalWhere2.andWhere("sor_return_reason_id is not null");
    String sql3 = "select sum(sor_total_price),sum(sor_adjust_price),sum(sor_buying_price),sum(sor_done_price) from gs_supp_order" +   totalWhere2;

    if (log.isTraceEnabled())log.trace(" return sql:" + sql3);
    // The same four sums for return requests only; here the done amount is labelled as shipped and
    // the remainder as not yet shipped.
    qr = session.queryResult(sql3);
    try {
    qr.next();
      GsPrice totalPrice = GsPrice.fromNumber(qr.getNumber(0), true);
      GsPrice adjustPrice = GsPrice.fromNumber(qr.getNumber(1),true);
      GsPrice buyingPrice = GsPrice.fromNumber(qr.getNumber(2), true);
      GsPrice donePrice = GsPrice.fromNumber(qr.getNumber(3),true);
      returnTotalLabel.setText("返品申請合計：" + totalPrice.toString() + "　　" +
      "修正合計：" + adjustPrice.toString() + "　　" +
      "発送済合計：" + donePrice.toString() + "　　" +
      "仕入（赤）合計：" + buyingPrice.toString() + "　　" +
      "未発送合計：" + (adjustPrice.subtract(donePrice)).toString() + "　　"
      );
    } finally { qr.close(); }
  }

  @EventHandler
  public void editOrder(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("editOrder");

    int row = tableDataGrid.getSelectedRow();
    // A negative row means nothing is selected; the button should already be disabled then, but
    // the check still guards the record lookup.
    if (row < 0) return;

    SupplierOrder suppOrder = orderQuery.list.getRecord(row, SupplierOrder.class);

    // ロックできない理由があれば表示して中止する
    Object lockState = suppOrder.synchronize(null);
    if (lockState != null) {
      MessageDialogs.showInfo(getShell(), "ロックできません\n" + lockState);
      return;
    }

    if (log.isTraceEnabled()) log.trace("editOrder " + suppOrder.f_id);

    // After showOrder returns, the session is committed and the list reloaded so that rows and
    // totals reflect any changes.
    new SupplierOrderPanel2.SupplierOrderDialog(editButton).showOrder(session, suppOrder);
    session.commit(null);
    refreshQuery();
  }

  /**
   * 発注削除ボタン。
   */
  @EventHandler
  public void deleteOrder(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("deleteOrder");

    int row = tableDataGrid.getSelectedRow();
    if (row < 0) return;

    SupplierOrder suppOrder = orderQuery.list.getRecord(row, SupplierOrder.class);

    // ロックできない理由があれば表示して中止する
    Object lockState = suppOrder.synchronize(null);
    if (lockState != null) {
      MessageDialogs.showInfo(getShell(), "ロックできません\n" + lockState);
      return;
    }

    if (log.isTraceEnabled()) log.trace("editOrder " + suppOrder.f_id);

    // Orders that already have buying or incoming processing are refused, and this is checked
    // before the user is asked to confirm.
    if (suppOrder.isDeletable()== false) {
      MessageDialogs.showInfo(getShell(), "この発注は、既に仕入あるいは入荷処理が行われているので削除できません");
      return;
    }
    boolean yes = MessageDialogs.askConfirm(getShell(), "この発注を削除しますか？\n※仕入・入荷等が進行中の場合は削除できないことがあります");
    if (yes == false) return;
    // The wait cursor is disposed in finally whether the delete succeeds or throws; on DbException
    // the method returns without commit or refresh.
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      suppOrder.deleteWithAll(this);
    } catch (DbException ex) {
      MessageDialogs.showInfo(getShell(), "削除できません");
      return;
    } finally {
      cursor.dispose();
    }

    session.commit(null);
    refreshQuery();
  }

  @EventHandler
  public void gridSelection() {
    int row = tableDataGrid.getSelectedRow();
    if (log.isTraceEnabled()) log.trace("gridSelection "+row);

    // Both buttons follow the grid selection: enabled only for a row at index 0 or more.
    editButton.setEnabled(row >=0 );
    deleteButton.setEnabled(row >=0);
  }

  /**
   * Wraps a new OrderHistory in a dialog titled 発注履歴 attached to the given parent control.
   */
  public static class Opener extends AbstractPanelDialog<OrderHistory> {
    public Opener(Control parent) {
      super(parent,"発注履歴",new OrderHistory());
    }
  }

}
