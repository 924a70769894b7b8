/*
 * Shows the undelivered quantities and recent supplier orders for one goods record. initialize
 * creates GoodsUndoneOrders from the session and defines grid columns that read model entry idx
 * for grid row idx, so the grid's row count must match the model's entry count. reset keeps the
 * two in step. Both setupControls and the max spinner go through reset, which reloads the model
 * for the current record and selects its last entry. Selecting a row enables the detail button,
 * which opens that order group read-only.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.supplier.GoodsUndoneOrders;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.supplier.order2.SupplierOrderPanel2;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.LabelControl;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 発注歴パネル。
 */
public class OrderHistoryPanel extends AbstractEditor<Goods> {

  private static final Logger logger = LoggerFactory.getLogger(OrderHistoryPanel.class);

 @Bound public LabelControl selfCountLabel;

  @Bound public LabelControl customerCountLabel;

  @Bound public Grid orderGrid;

  @Bound public Button showButton;

  @Bound public Spinner maxSpinner;

  public OrderHistoryPanel() {
    super(Goods.class, false);

    Item labelsItem = new LabeledItem(null, "未納数",
      new RowItems(new Item[] {
        new SpacerItem(null, "自社未入荷数"),
        new FieldItem("selfCountLabel", LabelControl.class),
        new SpacerItem(null, "直送顧客未入荷数"),
        new FieldItem("customerCountLabel", LabelControl.class)
      })
    );

    Item maxItem =  new ItemGroup(new Item[] {
        new LabelItem(null, "最大表示数："),
        new SpinnerItem("maxSpinner", "maxChanged")
    });

    Item gridItem = new LabeledItem(null, "発注履歴",
      new Layouts.ColumnLayout(
        null,
        new FieldItem("orderGrid", Grid.class),
        new Layouts.CompositeItemBuilder(
            new ActionItem(
              new ButtonItem("showButton", "詳細表示", "showDetail")
            ),
            null,
            maxItem
           )
      )
    );

    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        labelsItem,
        gridItem,
        null
      )
    );

  }

  //************************************************************
  // フィールド
  //************************************************************

  /** 発注情報 */
  private GoodsUndoneOrders orderModel;

  //************************************************************
  // パネルインターフェース
  //************************************************************

  @Override
  protected void initialize() {
    // The model is created before the columns, since each column's getText reads from it.
    orderModel = new GoodsUndoneOrders(session);

    orderGrid.setColumns(new Column[] {
      // 発注日
      new Column("発注日", "1111/11/11*") {
        @Override protected String getText(int idx) {
          return orderModel.getEntry(idx).getTrace().trc_date.toString();
        }
      },
      // 仕入先
      new Column("仕入先", null) {
        @Override protected String getText(int idx) {
          return orderModel.getEntry(idx).getSuppOrder().getSupplier().getName();
        }
      },
      // 発注番号
      new NumberColumn("発注番号", "1234567890") {
        @Override protected Number getNumber(int idx) {
          return orderModel.getEntry(idx).getOrderGroup().sgr_serial;
        }
      },
      // 単価
      new RightTextColumn("(修正)単価", "1234567890123") {
        @Override protected String getText(int idx) {
          SuppOrderGoods sg = orderModel.getEntry(idx).getSupplierOrderGoods();
          return sg.sog_adjust_price.toString();
        }
      },
      // 発注数
      new RightTextColumn("(修正)発注数", "1234567890123") {
        @Override protected String getText(int idx) {
          SuppOrderGoods sg = orderModel.getEntry(idx).getSupplierOrderGoods();
          Goods goods = sg.getGoods();
          // Quantity text is formatted with the goods' gds_frac_quantity.
          return sg.sog_adjust_qty.toString(goods.gds_frac_quantity);
        }
      },
      // 未納数
      new RightTextColumn("未入荷数", "1234567890123") {
        @Override protected String getText(int idx) {
          SuppOrderGoods sg = orderModel.getEntry(idx).getSupplierOrderGoods();
          Goods goods = sg.getGoods();
          // Undelivered quantity is the adjusted order quantity minus the done quantity; for
          // example 10 ordered with 4 done shows 6.
          return sg.sog_adjust_qty.subtract(sg.sog_done).toString(goods.gds_frac_quantity);
        }
      },
    });
    orderGrid.setRowSelect(true);
    orderGrid.addListener(GridEvents.GridSelectionEvent.class, this, "orderSelection");

    // The spinner limits the shown entries to 1 through 100 and starts at the model's current
    // maximum.
    maxSpinner.setMaximum(100);
    maxSpinner.setMinimum(1);
    maxSpinner.setSelection(orderModel.getMaxEntries());
  }

  @Override
  protected void showRecord() {
    // Skips the refresh once the grid widget is disposed.
    if (orderGrid.isDisposed()) return;
    reset();
  }

  /**
   * 発注明細情報を再表示する。
   */
  protected void reset() {
    // The model is reloaded for the current record first, because the labels, row count and
    // selection below all read it. The last entry is then selected, which gives row -1 when there
    // are no entries.
    orderModel.setGoods(record);

    // The self count is the model's not-direct quantity and the customer count its direct
    // quantity.
    selfCountLabel.setText(orderModel.getNotDirectQuantity().toString());
    customerCountLabel.setText(orderModel.getDirectQuantity().toString());
    // グリッド行数を発注モデルのエントリ数に同期
    orderGrid.setRowCount(orderModel.getEntryCount());
    // 最終行を選択
    orderGrid.setSelection(
      orderModel.getEntryCount() - 1, 0
    );
  }

  /**
   * 行が選択されている時だけ詳細表示ボタンを有効化する。
   */
  @EventHandler public void orderSelection(GridEvents.GridSelectionEvent e) {
    showButton.setEnabled(e.row >= 0);
  }

  /**
   * 選択された発注の詳細を表示する。
   */
  @EventHandler public void showDetail(SelectionEvent e) {
    int row = orderGrid.getSelectedRow();
    // Does nothing when no row is selected.
    if (row < 0) return;
    OrderGroup suppOrder = orderModel.getEntry(row).getOrderGroup();
    new SupplierOrderPanel2.SupplierOrderDialog(getShell())
      .withEditable(false)
      .showGroup(session, suppOrder);
  }

  @EventHandler public void maxChanged(SelectionEvent e) {
    // The new maximum takes effect through reset, which reloads the entries and row count.
    orderModel.setMaxEntries(maxSpinner.getSelection());
    reset();
  }


  public static class OrderHistoryFrame extends com.cm55.gs.swt.goods.common.GoodsPanel implements ParamDialog {
    public OrderHistoryFrame(Control parent) { super(parent, "発注情報", new OrderHistoryPanel()); }
  }

}
