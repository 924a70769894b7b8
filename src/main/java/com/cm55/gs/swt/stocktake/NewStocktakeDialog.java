/*
 * Builds the form for setting up a new stocktake: a title, a depot choice, and either the "no
 * goods specified" checkbox (meaning all goods) or an explicit goods list. The list is filled from
 * a goods picker or from the goods clipboard. The goodsList field is the shared state: the grid's
 * columns read rows from it by index, the entry handlers append to it, and checking the checkbox
 * empties it. The nested StocktakeEditor shows this panel as a dialog and takes its result from
 * createStocktake, which validates the input, asks the user to confirm, then fills a new
 * Stocktake.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.check.StartCheck;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class NewStocktakeDialog extends BasePanel {

  public static class StocktakeEditor extends BaseEditorDialog<NewStocktakeDialog, Stocktake> {

    public StocktakeEditor(Control parent) {
      super(parent, "新規棚卸設定", new NewStocktakeDialog());
    }

    @Override
    protected void setInput(Stocktake dest) {
    }

    @Override
    protected Stocktake getOutput() {
      // Returns null when createStocktake rejects the input or the user declines a confirmation.
      return panel.createStocktake();
    }
  }

  private static final Logger log = LoggerFactory.getLogger(NewStocktakeDialog.class);

  private GoodsInfoButton infoButton;
  private GoodsSelectPanel goodsPicker;
  private DepotFilterList depotPanel;

  @Bound
  public CategoryNameInput titleEdit;

  @Bound
  public Button noSpecButton;

  @Bound
  public Grid goodsGrid;

  /**
   * Row i of goodsGrid shows goodsList.get(i), so every change to the list is followed by
   * setRowCount with its new size.
   */
  private ArrayList<Goods> goodsList = new ArrayList<Goods>();

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/StocktakeList.html#New");
  }

  public NewStocktakeDialog() {
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(goodsPicker = new GoodsSelectPanel());
    addChildren(depotPanel = new DepotFilterList("デポ選択"));

    // 上部アイテム
    Item titleItem = new LabeledItem(null, "棚卸名称", new FieldItem("titleEdit", CategoryNameInput.class));
    Item depotItem = depotPanel.getPanelItem();

    // 対象商品関連アイテム
    Item buttons = new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), goodsPicker.getPanelItem(),
      new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip"));

    // The string arguments match the bound field noSpecButton and the handler method noSpecCheck,
    // so renaming one means changing the other too.
    Item goodsItem = new LabeledItem(null, "対象商品",
      new Layouts.ColumnLayout(
        new ButtonItem2("noSpecButton", "指定なし（すべての商品）", "noSpecCheck"),
        new FieldItem("goodsGrid", Grid.class),
        buttons));

    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      new ItemGroup(new Item[] { titleItem, depotItem }),
      goodsItem,
      new SpacerItem(null, "新規棚卸を開始します。棚卸実行中には、他の新規棚卸は作成できません。")));
  }

  @Override
  protected void initialize() {
    goodsGrid.setColumns(new Column[] {
      new NumberColumn("コード", "123456789") {
        @Override
        public Number getNumber(int row) {
          return goodsList.get(row).gds_code;
        }
      },
      new Column("商品名", null) {
        @Override
        public String getText(int row) {
          return goodsList.get(row).getFullName();
        }
      },
      new Column("メーカー", "メーカーメーカーメーカー") {
        @Override
        public String getText(int row) {
          return goodsList.get(row).getMakerName();
        }
      },
      new RightTextColumn("JANコード", "123456789012345") {
        @Override
        public String getText(int row) {
          return goodsList.get(row).getJanString();
        }
      } });
    goodsGrid.setRowSelect(true);
    goodsGrid.addListener(
      GridEvents.GridSelectionEvent.class,
      this,
      "goodsSelection");
    goodsPicker.addListener(GoodsSelectPanel.GoodsSelectEvent.class,
      this,
      "goodsEntry");
    // The panel starts in all-goods mode, so leaving the goods section untouched targets every
    // product.
    noSpecButton.setSelection(true);
    goodsPicker.setFocus();
  }

  private final void init() {}

  @EventHandler
  public void noSpecCheck(SelectionEvent e) {
    // The list is cleared only when the box becomes checked; unchecking it leaves an empty list,
    // which createStocktake then rejects until goods are added.
    if (noSpecButton.getSelection()) {
      goodsList = new ArrayList<Goods>();
      goodsGrid.setRowCount(0);
    }
  }

  /** 指定された商品が既に含まれているかどうか */
  protected boolean containsGoods(Goods goods) {
    // indexOf compares with Goods.equals, so a duplicate is any entry equal by that method.
    if (goodsList.indexOf(goods) >= 0) return true;
    return false;
  }

  @EventHandler
  public void goodsEntry(GoodsSelectPanel.GoodsSelectEvent e) {
    // A duplicate entry is ignored without moving the selection or changing the checkbox.
    if (containsGoods(e.goods)) return;
    goodsList.add(e.goods);
    goodsGrid.setRowCount(goodsList.size());
    // Selects the newly appended last row, e.g. row 2 after a third goods item is added.
    goodsGrid.setSelection(goodsList.size() - 1, 0);
    goodsPicker.setFocus();
    // Adding any goods switches off all-goods mode, so the list is what gets used.
    noSpecButton.setSelection(false);
  }

  @EventHandler
  public void getClip(SelectionEvent e) {
    Goods[] recs = GoodsClipboard.loadGoods(session);
    for (Goods rec: recs) {
      if (containsGoods(rec)) continue;
      goodsList.add(rec);
    }
    // The grid is resized once after the loop; the checkbox is cleared even when nothing new was
    // added.
    goodsGrid.setRowCount(goodsList.size());
    goodsGrid.setSelection(goodsList.size() - 1, 0);
    goodsPicker.setFocus();
    noSpecButton.setSelection(false);
  }

  @EventHandler
  public void goodsSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means no row is selected, so there is nothing to pass on.
    if (e.row < 0) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    goodsStore.select(this, goodsList.get(e.row));
  }

  /** 新規棚卸を作成する */
  public Stocktake createStocktake() {

    // 商品の指定がない場合
    if (!noSpecButton.getSelection() && goodsList.size() == 0) {
      // Reached only when the checkbox is off and the list is empty.
      MessageDialogs.showWarning(getShell(), "商品の指定がありません");
      return null;
    }

    Depot depot = depotPanel.getDepot();
    // The StartCheck confirmation is skipped only when a depot is chosen and goods are listed; for
    // example, depot null or the all-goods box checked both go through confirmStart first.
    if (depot != null && !noSpecButton.getSelection()) {
      // ok
    } else if (!confirmStart()) return null;

    /*
     * depotPanel.getDepot()==null 全デポ(すべての在庫を調査)
     *
     * !noSpecButton.getSelection() 指定あり
     */
    StringBuilder msg = new StringBuilder();
    msg.append("以下の条件での棚卸を開始しますか？\n\n");
    if (depot == null) {
      msg.append("1. デポ指定がありません。全デポの調査です\n");
    } else {
      msg.append("1. デポ「" + depot.dpt_name + "」のみの調査です\n");
    }
    if (noSpecButton.getSelection()) {
      msg.append("2. 商品指定はありません。すべての商品を対象とします");
    } else {
      msg.append("2. 指定された " + goodsList.size() + " 件の商品が対象です");
    }
    boolean yes = MessageDialogs.askConfirm(getShell(), msg.toString());
    if (!yes) return null;

    // partData stays null in all-goods mode; otherwise it holds the f_id of each listed goods
    // item, in list order.
    Stocktake.PartData partData = null;
    if (!noSpecButton.getSelection()) {
      partData = new Stocktake.PartData();
      for (Goods goods: goodsList) {
        partData.targetGoods.add(goods.f_id);
      }
    }

    Stocktake.StocktakeStore store = (Stocktake.StocktakeStore) session.getStore(Stocktake.class);
    Stocktake stocktake = store.create();
    // With no depot chosen, stt_depot_id keeps whatever value store.create gave it, which the
    // confirmation message describes as all depots.
    if (depot != null) stocktake.stt_depot_id = depot.f_id;
    stocktake.stt_name = titleEdit.getText();
    stocktake.stt_start_date = new EDate();
    // The new record is marked as executing, which the panel's notice ties to blocking any other
    // new stocktake.
    stocktake.stt_executing = true;
    if (partData != null) stocktake.setPartData(partData);
    return stocktake;
  }

  /**
   * Protected so that a subclass can replace the StartCheck confirmation.
   */
  protected boolean confirmStart() {
    return StartCheck.check(getShell());
  }
}
