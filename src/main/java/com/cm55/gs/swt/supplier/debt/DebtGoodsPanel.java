/*
 * Lists a DebtModel's goods slots in a fillable table whose rows are filled on demand through
 * FillItemEvent. It also has buttons to select all rows, set or clear marks on the selected rows,
 * and export, plus a goods total label. When the user selects a single row, that row's goods and
 * buying group are pushed into the session stores. The selectionInProgress flag stops the
 * resulting BuyingGroup SelectionChange from replacing that selection. A group selected elsewhere
 * selects every row belonging to that group. setModel sets the item count and registers the model
 * listeners, so it must be called before rows can be filled.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.gs.bl.supplier.DebtModel;
import com.cm55.gs.bl.supplier.DebtModel.GoodsSlot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.export2.ExportPanel.GoodsExportPanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 残高一覧の商品部分パネルである。
 *
 */
public class DebtGoodsPanel extends BasePanel {

  /**
   * ロガー。
   */
  private static final Logger logger = LoggerFactory.getLogger(DebtGoodsPanel.class);

  /**
   * Added as a child panel in the constructor; its panel item sits at the start of the button row.
   */
  protected GoodsInfoButton infoButton;

  /**
   * 商品一覧テーブル
   */
  @Bound
  public FillableTablePanel goodsTable;

  @Bound
  public Label2 goodsTotalLabel;

  /**
   * 背景となるモデル
   */
  private DebtModel model;

  /**
   * 選択が進行中
   */
  private boolean selectionInProgress;

  /**
   * Bound to the ButtonItem named "exportButton", whose click runs doExport.
   */
  @Bound
  public Button exportButton;

  /**
   * コンストラクタ
   */
  public DebtGoodsPanel() {

    // infoButton is assigned here, before getPanelItem is called on it a few lines below;
    // reordering would leave it null.
    addChildren(infoButton = new GoodsInfoButton());

    // パネルアイテムを構築する。
    Item goodsMarkItem = new CompositeItemBuilder(
      new ItemGroup(
        infoButton.getPanelItem(),
        new ButtonItem(null, "全選択(&A)", "selectAllGoods"),
        new ButtonItem(null, "選択マーク設定(&M)", "markGoodsSelections"),
        new ButtonItem(null, "選択マーク解除(&U)", "unmarkGoodsSelections")
        ),
      new LabelItem("goodsTotalLabel", ""),
      new ButtonItem("exportButton", "ｴｸｽﾎﾟｰﾄ", "doExport")
      );
    // The table goes above the row of buttons, the total label and the export button.
    panelItem = new FormItem(this, new ColumnLayout(null, new FieldItem("goodsTable", FillableTablePanel.class), goodsMarkItem));
  }

  @Override
  protected void initialize() {

    // はじめに商品テーブルを設定する
    goodsTable
      // カラム構造を設定する
      .addColumn("タイプ", 40, 0)
      .addColumn("仕入No.", 60, 2)
      .addColumn("納品No.", 60, 2)
      .addColumn("納品日", 80, 0)
      .addColumn("計上日", 80, 0)
      .addColumn("商品", 300, 0)
      .addColumn("税", 30, 1)
      .addColumn("仕入単価", 80, 2)
      .addColumn("仕入数", 60, 2)
      .addColumn("入荷数", 60, 2)
      .addColumn("請求前", 60, 1)
      .addColumn("請求数", 60, 2)
      .addColumn("金額", 80, 2)
      .addColumn("請求後", 60, 1)
      .setSelectionEnabled(true);
    // fillItem must produce exactly one string per column added above, in the same order (14
    // here).
    goodsTable.addListener(FillItemEvent.class, this, "fillItem");
    goodsTable.addListener(TableSelectionEvent.class, this, "goodsSelection");

    // 商品合計
    goodsTotalLabel.setAlignment(SWT.RIGHT);

    // 仕入れグループ選択時
    BuyingGroup.BuyingGroupStore groupStore = session.getStore(BuyingGroup.class);
    // Lets selections made in other panels select the matching goods rows here.
    groupStore.addListener(SelectionChange.class, this, "buyingGroupSelection");
  }

  /**
   * グループレコード選択時
   */
  @EventHandler
  public void buyingGroupSelection(SelectionChange<BuyingGroup> e) {
    if (logger.isTraceEnabled()) logger.trace("buyingGroupSelection");

    // もし選択変更中だったら、何もしない
    if (selectionInProgress) return;

    // Only a single selected group is handled; an empty or multiple selection leaves the table
    // unchanged.
    if (!e.isUnique()) return;
    BuyingGroup rec = e.loadUnique();

    List<Integer> indices = new ArrayList<Integer>();    
    // 選択されたデータと、仕入れグループを共有する商品を検索
    for (int row = 0; row < model.getGoodsCount(); row++) {
      // Matches by reference; every row whose slot holds this same group instance is collected.
      if (model.getGoodsSlot(row).getBuyingGroup() != rec) continue;
      indices.add(row);
    }
    // Checked before touching the widget, because the store listener can outlive the table.
    if (goodsTable.isDisposed()) return;
    // If no rows matched, an empty array is passed.
    goodsTable.setSelectionIndices(indices.toArray(new Integer[0]));
  }

  public void setModel(DebtModel model) {
    this.model = model;

    // テーブルの要素数を設定する
    goodsTable.setItemCount(model.getGoodsCount());

    // モデルの変更イベント
    model.addListener(DebtModel.TotalChanged.class, this, "modelTotalChanged");
    model.addListener(DebtModel.SortChanged.class, this, "modelSortChanged");
    model.addListener(DebtModel.GoodsChanged.class, this, "modelGoodsChanged");
  }

  /** 
   * モデル合計変更時。
   * 合計情報の表示を行う。
   */
  @EventHandler
  public void modelTotalChanged() {
    showTotal();
  }

  /**
   *  モデルソート変更時。
   * テーブルの全選択を解除し、再描画する。
   */
  @EventHandler
  public void modelSortChanged() {
    // After a re-sort the same indices point to different slots, so the old selection is dropped.
    goodsTable.clearSelection();
    goodsTable.redraw();
  }

  /**
   * モデル商品変更時
   */
  @EventHandler
  public void modelGoodsChanged() {
    goodsTable.redraw();
  }

  /**
   * 商品一覧の全選択アクション
   */
  @EventHandler
  public void selectAllGoods(SelectionEvent e) {
    goodsTable.selectAll();
  }

  /**
   * 選択項目が対象
   */
  @EventHandler
  public void markGoodsSelections(SelectionEvent e) {
    setGoodsMarked(true);
  }

  /**
   * 選択項目が対象外
   */
  @EventHandler
  public void unmarkGoodsSelections(SelectionEvent e) {
    setGoodsMarked(false);
  }

  /**
   * 商品マーク設定
   */
  private void setGoodsMarked(boolean value) {

    // Indices are read before the dialog runs; the callback captures them and value, and markGoods
    // reports through the dialog's ProgressInfo.
    int[] indices = goodsTable.getSelectionIndices();
    new ProgressDialog(getShell(), "マーク中").run(new Invoker.Callback<Object>() {

      @Override
      public Object execute(ProgressInfo info) {
        model.markGoods(info, indices, value);
        return null;
      }
    });
  }

  /**
   * （商品）テーブルの項目が描画されるときのイベント
   */
  @EventHandler
  public void fillItem(FillItemEvent e) {
    if (logger.isTraceEnabled()) logger.trace("fillItem " + e);

    // データを取得する
    GoodsSlot slot = model.getGoodsSlot(e.index);
    BuyingGroup buyingGroup = slot.getBuyingGroup();
    SupplierBuyingGoods buyingGoods = slot.getBuyingGoods();
    Goods goods = slot.getGoods();
    // True for every group type other than NORMAL; quantities and the amount below are then
    // negated, so a quantity of 3 appears as -3.
    boolean reverse = buyingGroup.getBuyingType() != BuyingGroup.GroupKind.NORMAL;
    
    // リストに挿入する
    List<String> items = new ArrayList<String>();
    items.add(buyingGroup.getBuyingType().desc);
    items.add(buyingGroup.sbp_serial + "");
    items.add(buyingGroup.sbp_delivery_number);
    items.add(buyingGroup.sbp_delivery_date.toString());
    items.add(buyingGroup.sbp_charged_date.toString());
    items.add(goods.getFullName());
    items.add(buyingGoods.sbg_nontaxable ? "非":"");
    GsPrice unitPrice = GsPrice.ZERO;
    unitPrice = buyingGoods.sbg_unit_price;
    items.add(unitPrice.toString());
    // Quantities are formatted using the goods' gds_frac_quantity setting.
    items.add(buyingGoods.sbg_quantity.negateIf(reverse).toString(goods.gds_frac_quantity));
    items.add(buyingGoods.sbg_done.negateIf(reverse).toString(goods.gds_frac_quantity));
    // Status before this billing, taken from the slot's base status.
    items.add(slot.getBaseStatus().desc);
    items.add(slot.getTotalQuantity().negateIf(reverse).toString(goods.gds_frac_quantity));
    // Amount is the unit price times the slot's total quantity: 120 × 5 = 600, shown as -600 for a
    // non-NORMAL group.
    items.add(unitPrice.multiplyBy(slot.getTotalQuantity()).negateIf(reverse).toString());
    items.add(slot.computeStatus().desc);
    if (logger.isTraceEnabled()) {
      StringBuilder s = new StringBuilder();
      for (String item:items) s.append(item + ",");
      logger.trace("  " + s);
    }
    // The array order must match the column order set in initialize.
    e.item.setText(items.toArray(new String[0]));
  }

  /**
   * 商品選択時
   */
  @EventHandler
  public void goodsSelection(TableSelectionEvent e) {
    if (logger.isTraceEnabled()) logger.trace("goodsSelection " + e);

    // 一行だけが選択されていない場合、何も行わない
    if (e.first < 0 || e.count != 1) return;
    // The index comes straight from the table, so it follows the model's current order.
    GoodsSlot slot = model.getGoodsSlot(e.first);
    
    // 選択変更中のフラグをON
    selectionInProgress = true;
    // While the flag is set, buyingGroupSelection returns at once, so the group select below does
    // not replace the user's one-row selection with all rows of that group.
    try {
      // 商品選択を行う      
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      // The goods are selected first, then the buying group.
      goodsStore.select(this, slot.getGoods());
      // 仕入れグループを選択する
      BuyingGroup.BuyingGroupStore groupStore = session.getStore(BuyingGroup.class);
      groupStore.select(this,  slot.getBuyingGroup());
    } finally {
      // 選択変更中のフラグをOFF
      selectionInProgress = false;
    }
  }

  /**
   * 合計金額を表示する
   */
  private void showTotal() {
    goodsTotalLabel.setText("商品分合計：" + model.getGoodsTotal().toString());
  }

  @EventHandler
  public void doExport(SelectionEvent e) {
    // The model is handed to the export dialog together with DebtGoodsExporter as the class that
    // does the export.
    new ExportDialog<>(getShell(), new GoodsExportPanel<>())
    .exportData(session, DebtGoodsExporter.class, model);
  }
}
