/*
 * Shows the proposed order list held by an UnderOrderPointList as an editable grid and writes it
 * out as supplier orders. Every column reads its row through getSlot, which returns orderModel's
 * DisplayRow, so nothing may draw before setOrder has supplied the model and row count. Clicking
 * the order column toggles a row, the unit price column takes a custom price, and the quantity
 * column edits the quantity. Each change invalidates the row and refreshes the total line. doOrder
 * writes the orders under a progress dialog, opens the print/export dialog for them and then calls
 * the onOrdered hook.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.CellEditor;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.gs.bl.supplier.OrderBuilder.DisplayRow;
import com.cm55.gs.bl.supplier.UnderOrderPointList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.SorterButton.SortRequest;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.dialog2.ValueInputDialog;
import com.cm55.gs.swt.estimate.QuantityEditor;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Label;

/**
 * 発注商品リスト
 */
public class OrderGoodsPanel extends BasePanel {
  private static final Logger log = LoggerFactory.getLogger(OrderGoodsPanel.class);

  /**
   * 商品グリッド
   */
  @Bound
  public Grid goodsGrid;

  /**
   * このパネルを呼び出した側から設定される 
   */
  public UnderOrderPointList orderModel;

  /**
   * この発注の発注種類
   */
  @Bound
  protected SupplierOrderKind orderKind;

  /**
   * ストレージ
   */
  protected Goods.GoodsStore goodsStore;

  /**
   * 合計表示ラベル
   */
  @Bound
  public Label totalLabel;

  /**
   * 商品情報表示ボタン
   */
  protected GoodsInfoButton infoButton;

  /**
   * ソートパネル
   */
  protected SortOrderOptions sortPanel;

  public OrderGoodsPanel() {
    // The info button and sort panel are child panels whose items go into the button row. Goods
    // info and edit sit on the left, the UF legend and sort options in the middle, and the order
    // button on the right.
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(sortPanel = new SortOrderOptions());

    Item buttonsItem = new Layouts.CompositeItemBuilder(
      new ItemGroup(new Item[] {infoButton.getPanelItem(), new ButtonItem(null, "商品編集", "editGoods")}),
      new Layouts.CompositeItemBuilder(null,

        // 説明ラベル
        new LabelItem(null, "※UF=＊:出庫アンダーフロー発生"),

        // ソートパネル
        sortPanel.getPanelItem()),

      new ItemGroup(new Item[] {
        new ButtonItem(null, "発注実行", "doOrder")}));

    // The grid fills the center; the bottom holds the total label and the button row.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      null,
      new FieldItem("goodsGrid", Grid.class),
      new ItemList(new Item[] {
        new LabeledItem(null, "合計", new SpacerItem("totalLabel", "")),
        new LabeledItem(null, "操作", buttonsItem)})));
  }

  @Override
  protected void initialize() {
    // リスト
    goodsGrid.setColumns(new Column[] {
      new OrderCheckColumn(),
      new CodeColumn(),
      new NameSpecColumn(),
      new TaxColumn(),
      new SetColumn(),
      new MakerColumn(),
      new JanColumn(),
      new SupplierColumn(),
      new ProductCodeColumn(),
      new PurchaseUnitPriceColumn(),
      new ExpectedPriceColumn(),
      new SuggestedQtyColumn(),
      new QuantityColumn(),
      new TotalColumn(),
      new TextColumn("UF", "＊＊") {
        @Override
        protected String getText(int row) {
          // Following the legend in the button row, the UF cell shows ＊ when the row's DisplayRow
          // reports isRegistered.
          return orderModel.getRow(row).isRegistered() ? "＊" : "";
        }
      }});
    goodsGrid.addListener(GridSelectionEvent.class, this, "gridSelection");
    // The store is fetched once here and used by gridSelection to report the selected goods.
    goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);

    // ソートパネル
    sortPanel.addListener(SortRequest.class, this, "sortGoods");
  }

  /**
   * 合計値を表示する。
   */
  protected void refreshTotal() {
    // The summary comes from the model, so it reflects every toggle, price and quantity change
    // made through the columns.
    totalLabel.setText(orderModel.getSummary());
  }

  @EventHandler
  public void gridSelection() {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    Goods goods = orderModel.getRow(row).getGoods();
    // Each selection hands the row's goods to goodsStore.notifySelected; an empty selection does
    // nothing.
    goodsStore.select(null, goods);
  }

  /**
   * 指定された行における商品を取得する
   */
  protected Goods getGoodsAt(int row) {
    return getSlot(row).getGoods();
  }

  protected DisplayRow getSlot(int row) {
    // All columns read through this accessor, so a row index is a position in orderModel's current
    // sort order.
    return orderModel.getRow(row);
  }

  protected class OrderCheckColumn extends TextColumn {
    protected OrderCheckColumn() {
      super("発注", "する****");
    }

    @Override
    protected String getText(int row) {
      DisplayRow slot = getSlot(row);
      // A row shows する only while its slot is valid.
      return slot.isValid() ? "する" : "";
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }

    @Override
    protected void onClick(int row) {
      DisplayRow slot = getSlot(row);
      // A click flips the flag, so clicking twice restores the original state; the row is redrawn
      // and the total recomputed.
      slot.setValid(!slot.isValid());
      getGrid().invalidateRow(row);
      refreshTotal();
    }
  }

  protected class CodeColumn extends NumberColumn {
    protected CodeColumn() {
      super("コード", "1234567890");
    }

    @Override
    protected Number getNumber(int row) {
      return getSlot(row).getGoods().gds_code;
    }
  }

  protected class MakerColumn extends Column {
    protected MakerColumn() {
      super("メーカー", "メーカーメーカー");
    }

    @Override
    protected String getText(int row) {
      return getSlot(row).getGoods().getMakerName();
    }
  }

  protected class SetColumn extends TextColumn {
    protected SetColumn() {
      super("セット", "セット**");
    }

    @Override
    protected String getText(int row) {
      return getSlot(row).getGoodsTypeMark();
    }
  }

  protected class NameSpecColumn extends Column {
    protected NameSpecColumn() {
      super("商品名・規格", null);
    }

    @Override
    protected String getText(int row) {
      Goods goods = getGoodsAt(row);
      return goods.gds_name + " " + goods.gds_spec;

    }
  }

  protected class TaxColumn extends TextColumn {
    protected TaxColumn() {
      super("税", "税 ");
    }

    @Override
    protected String getText(int row) {
      Goods goods = getGoodsAt(row);
      return goods.gds_nontaxable ? "非" : "";
    }

  }

  protected class JanColumn extends Column {
    protected JanColumn() {
      super("JAN", "123456789012345");
    }

    @Override
    protected String getText(int row) {
      return getGoodsAt(row).getJanString();
    }
  }

  protected class SupplierColumn extends Column {
    protected SupplierColumn() {
      super("仕入先", "1234567890123456");
    }

    @Override
    protected String getText(int row) {
      DisplayRow slot = getSlot(row);
      // A missing slot shows an empty cell instead of failing.
      if (slot == null) return "";
      return slot.getSupplierName();
    }
  }

  protected class ProductCodeColumn extends RightTextColumn {
    protected ProductCodeColumn() {
      super("仕品番", "123456789012");
    }

    @Override
    protected String getText(int row) {
      String code = getSlot(row).getSupplierGoodsCode();
      // Rows without a supplier goods code show ---- instead.
      if (code == null) return "----";
      return code;
    }
  }

  protected class PurchaseUnitPriceColumn extends RightTextColumn {
    protected PurchaseUnitPriceColumn() {
      super("仕入単価", "12345678");
    }

    @Override
    protected String getText(int row) {
      return getSlot(row).getPurchasePrice().toString();
    }
  }

  /**
   * 今回単価
   */
  protected class ExpectedPriceColumn extends RightTextColumn {
    protected ExpectedPriceColumn() {
      super("今回単価", "12345678");
    }

    @Override
    protected String getText(int row) {
      GsPrice price = getSlot(row).getCustomPrice();
      // An empty cell means no custom price has been entered for the row.
      return price == null ? "" : price.toString();
    }

    @Override
    protected void onClick(int row) {

      GsPrice value =
        (new ValueInputDialog<GsPrice>(OrderGoodsPanel.this.getShell(), "今回単価", GsPrice.class)).setValue(true)
          .getValue();
      // Cancelling gives null and nothing changes; negative prices are also ignored, so zero is
      // the lowest price accepted.
      if (value == null) return;
      if (value.isNegative()) return;

      getSlot(row).setCustomPrice(value);
      invalidateRow(row);
      refreshTotal();

    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }

  }

  /** 推奨数量 **/
  protected class SuggestedQtyColumn extends RightTextColumn {
    protected SuggestedQtyColumn() {
      super("推奨", "123456");
    }

    @Override
    protected String getText(int row) {
      GsQuantity suggested = getSlot(row).getOriginalQuantity();
      // Zero or negative suggestions show blank; for example, a suggestion of 0 leaves the cell
      // empty.
      if (suggested.isNotPositive()) return "";
      return suggested.toString();
    }

  }

  /** 数量 **/
  protected class QuantityColumn extends RightTextColumn {
    protected QuantityColumn() {
      super("数量", "123456");
    }

    @Override
    protected String getText(int row) {

      GsQuantity quantity = getSlot(row).getQuantity();
      // Only an exact zero is blanked; a negative quantity still prints.
      if (quantity.isZero()) return "";
      return quantity.toString();

    }

    @Override
    protected CellEditor createEditor(final int row) {
      // The editor reads and writes the slot directly. Validation always accepts, so each entered
      // value is stored at once, the row redrawn and the total refreshed.
      QuantityEditor editor = new QuantityEditor() {
        @Override
        protected GsQuantity getQuantity(int row) {
          return getSlot(row).getQuantity();
        }

        @Override
        protected boolean validateQuantity(int row, GsQuantity value) {
          getSlot(row).setQuantity(value);
          grid.invalidateRow(row);
          refreshTotal();
          return true;
        }
      };
      // Goods with gds_frac_quantity set get a read-only editor, so their quantity can't be
      // changed here.
      if (getSlot(row).getGoods().gds_frac_quantity) {
        editor.setReadOnly(true);
      }
      return editor;
    }

    @Override
    protected boolean isEditable(int row) {
      return true;
    }

    @Override
    protected boolean isSelectable() {
      return true;
    }

  }

  /** 合計**/
  protected class TotalColumn extends RightTextColumn {
    protected TotalColumn() {
      super("合計", "123456789012");
    }

    @Override
    protected String getText(int row) {
      return getSlot(row).getTotalAmount().toString();
    }
  }

  @EventHandler
  public void editGoods(SelectionEvent e) {
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    Goods goods = orderModel.getRow(row).getGoods();
    // Opens the selected row's goods by f_id in a separate edit window; the grid is not redrawn
    // afterwards.
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goods.f_id);
  }

  @EventHandler
  public void doOrder(SelectionEvent e) {
    // No model means nothing has been extracted yet, so there is nothing to order.
    if (orderModel == null) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "発注書を作成します");
    if (!yes) return;

    SupplierOrder[] orders;
    // The writes run against the transaction from setSavePoint. commit is reached only when the
    // progress dialog returns normally, while the rollback in finally runs on every path,
    // including after an exception.
    Transaction savePt = session.setSavePoint();
    try {
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      orders = new ProgressDialog(getShell(), "発注データ書込")
        .run(new Invoker.Callback<SupplierOrder[]>() {
        public SupplierOrder[] execute(ProgressInfo info) {
          // createOrders receives the progress info, the write trace and the order kind stored by
          // setOrder.
          return orderModel.createOrders(info, trace, orderKind);
        }
      });
      savePt.commit();
    }
    finally {
      savePt.rollback();
    }

    (new PrintExportPanel.PrintExportDialog(getShell(), "発注書")).loadContent(session, orders);
    // onOrdered runs last, after the print/export dialog; OrderConditionPanel uses it to close its
    // window.
    onOrdered();
  }

  protected void onOrdered() {}

  public boolean setOrder(UnderOrderPointList orderModel, SupplierOrderKind orderKind) {

    // Must be called before the grid draws: it stores the model and kind, sizes the grid to the
    // model's row count and shows the total. It always returns true.
    assert orderModel != null;

    this.orderModel = orderModel;
    this.orderKind = orderKind;

    goodsGrid.setRowCount(orderModel.getRowCount());
    refreshTotal();
    return true;
  }

  @EventHandler
  public void sortGoods(SortRequest e) {
    if (log.isTraceEnabled()) log.trace("sortGoods " + e);
    // Sort requests before a model exists are ignored.
    if (orderModel == null) return;
    // The request's value is bound to the session before the model reorders its rows. The redraw
    // then makes the getSlot-based columns follow the new order.
    e.value.bindSession(session);
    orderModel.sortRows(e.value);
    goodsGrid.redraw();
  }

  // 桁合わせ用ダミー
  private static final String sampleText = "123456789012";

}
