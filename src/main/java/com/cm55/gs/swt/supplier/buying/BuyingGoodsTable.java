/*
 * The goods lines of one buying group (a purchase slip) in a grid, with the slip's total below:
 * goods, quantity, unit price, arrival or shipping state and line amount. The lines come from an
 * AbstractBuyingGroup held in buyingData; QuantityColumn, PriceColumn and StatusColumn read it and,
 * when the table is editable, change it and call showTotal. ViewDialog shows a group read-only;
 * Editor adds goods typed by code or JAN (or found by 検索) with a quantity, lets quantities and
 * prices be changed, and writes the group on OK.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.GridControl;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.TextEdit;
import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 仕入伝票の商品一覧
 */
public class BuyingGoodsTable extends BasePanel {

  static final Logger LOG = LoggerFactory.getLogger(BuyingGoodsTable.class);

  /** 表示・編集対象の仕入 */
  AbstractBuyingGroup buyingData;

  /** 数量・単価を変更できる */
  protected final boolean editable;

  /**
   * Row n is buyingData.getBuyingGoods(n), and the row count follows buyingData.getCount().
   */
  @Bound
  public Grid goodsGrid;

  /**
   * Shows the group's sbp_total_price after showTotal recalculates it.
   */
  @Bound
  public Label2 totalLabel;

  /** 仕入先の納品書番号 */
  @Bound
  public TextEdit deliveryNumberEdit;

  /** 編集時の商品入力（コード・JAN入力または検索）。表示のみの時はnull */
  private GoodsSelectPanel entryPanel;

  public BuyingGoodsTable(boolean editable) {
    this.editable = editable;
    // The goods entry panel exists only when the table is editable; otherwise null takes its place
    // in the layout below.
    if (editable) addChildren(entryPanel = new GoodsSelectPanel());
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      new LabeledItem(null, "納品書番号", new FieldItem("deliveryNumberEdit", TextEdit.class)),
      new FieldItem("goodsGrid", Grid.class),
      new Layouts.ColumnLayout(editable ? entryPanel.getPanelItem() : null, null, new LabelItem("totalLabel", ""))));
  }

  @Override
  protected void initialize() {
    // Every column reads buyingData, so setBuyingData must run before the grid draws any row.
    goodsGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("商品", "商品名商品名商品名商品名商品名") {
        @Override protected String getText(int row) {
          return buyingData.getBuyingGoods(row).getDisplayName();
        }
      },
      new QuantityColumn(this, "仕入数", "99999.99"),
      new PriceColumn(this, "単価", "9999999.99"),
      new StatusColumn(this, "入荷済", "99999.99"),
      new GridControl.RightTextColumn("金額", "999999999") {
        @Override protected String getText(int row) {
          return buyingData.getBuyingGoods(row).getAmount().toString();
        }
      }
    });
    // A read-only table has no entry panel, so no goods can be added to it.
    if (entryPanel != null) entryPanel.addListener(GoodsSelectPanel.GoodsSelectEvent.class, this, "goodsEntry");
  }

  /** 入力された商品を数量を尋ねて仕入に加える */
  @EventHandler
  public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    // Goods that take an extra name ask for it first, and cancelling that input adds nothing.
    String extraName = null;
    if (e.goods.gds_has_extra_name) {
      extraName = InputDialogs.showInput(getShell(), "追加商品名", "追加商品名を入力してください", null);
      if (extraName == null) return;
    }
    // The dialog starts from the goods' gds_frac_quantity, and a cancel (null) or a zero quantity
    // adds no line.
    GsQuantity quantity = new QuantityDialog(getShell(), e.goods.getFullName() + " の数量").setValue(e.goods.gds_frac_quantity).getValue();
    if (quantity == null || quantity.isZero()) return;
    buyingData.addBuyingGoods(e.goods, quantity, null, extraName);
    // The new line is appended last, so the last row is selected and the total is recalculated.
    goodsGrid.setRowCount(buyingData.getCount());
    goodsGrid.selectRow(buyingData.getCount() - 1);
    showTotal();
  }

  /** 仕入を表示する */
  public void setBuyingData(AbstractBuyingGroup buyingData) {
    this.buyingData = buyingData;
    // The delivery number is shown in both modes but can be typed only in the editor.
    deliveryNumberEdit.setText(buyingData.getBuyingGroup().sbp_delivery_number);
    deliveryNumberEdit.setEditable(editable);
    goodsGrid.setRowCount(buyingData.getCount());
    showTotal();
  }

  public boolean isEditable() {
    return editable;
  }

  @Override
  public Shell getShell() {
    return super.getShell();
  }

  /** 合計を再計算して表示する */
  void showTotal() {
    // The totals must be recalculated before the group's total is read, and the redraw refreshes
    // the amount column after quantity or price edits.
    buyingData.recalcTotals();
    totalLabel.setText("合計：" + buyingData.getBuyingGroup().sbp_total_price);
    goodsGrid.redraw();
  }

  /** 表示のみのダイアログ */
  public static class ViewDialog extends BaseErrorDialog<BuyingGoodsTable, AbstractBuyingGroup> {
    public ViewDialog(Control parent) {
      super(parent, "仕入", new BuyingGoodsTable(false));
    }

    public void open(Session session, AbstractBuyingGroup buyingData) {
      loadContent(session, buyingData);
    }

    @Override
    protected void setInput(AbstractBuyingGroup input) {
      panel.setBuyingData(input);
    }
  }

  /** 編集ダイアログ。ＯＫで仕入を書き込む */
  public static class Editor extends AbstractInputDialog<BuyingGoodsTable, AbstractBuyingGroup, AbstractBuyingGroup> {
    public Editor(Control parent) {
      super(parent, "仕入編集", new BuyingGoodsTable(true));
    }

    /** 編集して書き込んだらtrue */
    public boolean edit(Session session, AbstractBuyingGroup buyingData) {
      return executeWith(session, buyingData) != null;
    }

    @Override
    protected void setInput(AbstractBuyingGroup input) {
      panel.setBuyingData(input);
    }

    @Override
    protected AbstractBuyingGroup getOutput() {
      // A staff member must be chosen before anything is written; null means no choice was made,
      // and the method returns null without writing.
      Staff staff = StaffManager.chooseStaff(getShell(), panel.getSession());
      if (staff == null) return null;
      String number = panel.deliveryNumberEdit.getText().trim();
      // A blank or whitespace-only delivery number is stored as null.
      panel.buyingData.getBuyingGroup().sbp_delivery_number = number.isEmpty() ? null : number;
      // The group is written under a save point that is committed only when writeBuyingGroup
      // returns no error; the finally block rolls the save point back on every path, which undoes
      // the writes after an error message or an exception.
      Transaction savePt = panel.getSession().setSavePoint();
      try {
        String error = panel.buyingData.writeBuyingGroup(Terminal.getCurrent(), staff, this);
        if (error != null) {
          MessageDialogs.showError(getShell(), error);
          return null;
        }
        savePt.commit();
        return panel.buyingData;
      } finally {
        savePt.rollback();
      }
    }
  }
}
