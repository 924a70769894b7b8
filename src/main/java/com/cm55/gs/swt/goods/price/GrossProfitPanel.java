/*
 * Shows the goods of a GoodsPriceStateList in a virtual table, filtered by a gross-profit range
 * and an optional "expiry date only" checkbox. Each filter handler pushes its setting into
 * listModel and then calls reset, which resizes the table and refreshes the count label. The table
 * asks for row text through FillItemEvent, and fillItem answers it from the model slot with the
 * same index. Selecting a row publishes its goods to the Goods store, and the bottom buttons open
 * the goods editor for the first selected row or add all selected goods to the clipboard.
 * listModel is created in initialize, so reset and every handler depend on initialize having run.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.grid.FieldItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.FormItem;
import com.cm55.gs.bl.goodslist.GoodsPriceStateList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.goods.GoodsEditTabs;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.viewer.TablePanel.FillableTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.gs.swt.date2.IntSpanEditor;
import com.cm55.gs.swt.date2.SpanPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 粗利率チェック用の表示
 *
 */
public class GrossProfitPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(GrossProfitPanel.class);

  /**
   * Points the panel's help at the gross-profit help page.
   */
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/goods/GrossProfit.html");
  }

  /**
   * Child span editor whose current IntSpan is the gross-profit filter range; its panel item sits
   * in the top control row.
   */
  private IntSpanEditor profitRateText;

  @Bound
  public Button expExistsCheck;

  @Bound
  public FillableTablePanel goodsTable;

  private GoodsInfoButton infoButton;

  @Bound
  public Label2 countLabel;

  private GoodsPriceStateList listModel;

  /**
   * コンストラクタ
   */
  public GrossProfitPanel() {
    // Registered as a child so that its panel item can be placed in the control row built below.
    addChildren(profitRateText = new IntSpanEditor("粗利率", "%"));

    addChildren(infoButton = new GoodsInfoButton());

    // The top row holds the expiry checkbox, bound to expExistsCheck and dispatched to
    // expExistsChecked, followed by the profit-range editor.
    Item controlItem = new ItemGroup(
      new LabeledItem(null, "期限あり", new ButtonItem2("expExistsCheck",
          "期限ありのみ（その翌日より価格変更予定）",
          "expExistsChecked")),
        profitRateText.getPanelItem()
    );

    Item bottomItem = new CompositeItemBuilder(
        infoButton.getPanelItem(),
        new ItemGroup(new LabelItem("countLabel", "")),
        new ItemGroup(
          new ButtonItem(null, "商品編集", "editGoods"),
          new ButtonItem(null, "クリップへ", "toClip")
        )
    );

    // Stacks the controls, the goods table and the bottom row in one column; the string names
    // refer to this class's @Bound fields and handler methods.
    panelItem = new FormItem(this, new ColumnLayout(controlItem,
      new FieldItem("goodsTable", FillableTablePanel.class),
      bottomItem
    ));

  }

  @Override
  protected void initialize() {

    PriceState.PriceStateStore pss = (PriceState.PriceStateStore) session.getStore(PriceState.class);

    // Every change in the profit-range editor is routed to profitChanged.
    profitRateText.addListener(SpanPanel.SpanSupplier.class, this, "profitChanged");

    goodsTable.setHeaderVisible(true);
    // The seven columns, in this order, must line up with the seven strings that fillItem builds
    // for each row.
    goodsTable
      .addColumn("コード", 70, 2)
      .addColumn("商品名", 270, 0)
      .addColumn("メーカー", 100, 0)
      .addColumn("JAN", 120, 2)
      .addColumn("粗利", 70, 2)
      .addColumn("期限", 80, 0)
      .addColumn("実在庫", 70, 2)
    ;

    goodsTable.addListener(TableSelectionEvent.class, this, "selectionChanged");
    // The table is virtual: it asks for each row's text through FillItemEvent only when it needs
    // to show that row.
    goodsTable.addListener(FillItemEvent.class, this, "fillItem");

    countLabel.setAlignment(SWT.RIGHT);

    // The model reads its goods and price states through the session; reset then sizes the table
    // to match it.
    listModel = new GoodsPriceStateList(session);

    reset();
  }


  /**
   * Re-syncs the view after the model's filter changes: the item count becomes the model size, so
   * the table asks for rows again, and the label shows the count, e.g. 12 slots give "12 件".
   */
  protected void reset() {
    int count = listModel.size();
    goodsTable.setItemCount(count);
    goodsTable.redraw();
    countLabel.setText(count + " 件");
  }

  @EventHandler
  protected void fillItem(FillItemEvent e) {
    // Table row index and model slot index are the same, because the item count is always set from
    // listModel.size().
    Goods goods = goodsAt(e.index);
    PriceState priceState = stateAt(e.index);

    // Defaults for a slot with no PriceState, or none with a gross profit: "----" for profit and a
    // blank expiry.
    String gp = "----";
    String exp = "";
    if (priceState != null) {
      if (priceState.pst_gross_profit != null) {
        // Rounded to a whole percent, e.g. 23.6 becomes "24 %".
        gp = Math.round(priceState.pst_gross_profit.floatValue()) + " %";
      }
      exp = priceState.pst_exp_date == null ? "" : priceState.pst_exp_date.toString();
    }
    // Cell order follows the columns added in initialize: code, name, maker, JAN, profit, expiry,
    // stock.
    e.item.setText(
      new String[]{
        "" + goods.gds_code,
        goods.getFullName(),
        goods.getMakerName(),
        goods.getJanString(),
        gp,
        exp,
        listModel.getSlot(e.index).getStock() + ""
      }
    );
  }

  /**
   * 商品を返す。
   */
  protected Goods goodsAt(int modelIndex) {
    // Looks up the goods of the model slot at the given index; stateAt does the same for that
    // slot's PriceState, which may be null.
    return listModel.getSlot(modelIndex).getGoods();
  }

  protected PriceState stateAt(int modelIndex) {
    return listModel.getSlot(modelIndex).getPriceState();
  }

  /**
   * 粗利率が変更されたとき
   */
  @EventHandler
  public void profitChanged(SpanPanel.SpanSupplier e) {
    // Reads the range from the editor itself rather than from the event, then narrows the model
    // and refreshes.
    IntSpan is = profitRateText.getSpan();
    if (log.isTraceEnabled()) {
      log.trace("profitChanged " + is);
    }
    listModel.setGrossProfitSpan(is);
    reset();
  }


  @EventHandler
  public void expExistsChecked(SelectionEvent e) {
    // A checked box limits the model to goods whose price state has an expiry date.
    listModel.setOnlyWithExpDate(expExistsCheck.getSelection());
    reset();
  }


  /**
   * 商品の選択が変化した。
   */
  @EventHandler
  protected void selectionChanged() {
    // Only the first selected row is used; an empty selection changes nothing.
    int[] selects = goodsTable.getSelectionIndices();
    if (selects.length == 0) {
      return;
    }
    Goods goods = goodsAt(selects[0]);
    Goods.GoodsStore gs = (Goods.GoodsStore) session.getStore(Goods.class);
    // Passes null as the source, where MultiPricePanel passes itself.
    gs.select(null, goods);
  }

  @EventHandler
  public void editGoods(SelectionEvent e) {
    int[] selects = goodsTable.getSelectionIndices();
    if (selects.length == 0) {
      return;
    }
    // Opens the goods editor on the id of the first selected row.
    new GoodsEditTabs.EditWindow(getShell()).edit(session, goodsAt(selects[0]).f_id);
  }


  @EventHandler
  public void toClip(SelectionEvent e) {
    // Every selected row, in selection order, becomes a goods id; an empty selection passes an
    // empty array to addRecords.
    int[] selects = goodsTable.getSelectionIndices();
    Long[] gids = new Long[selects.length];
    for (int i = 0; i < gids.length; i++) {
      gids[i] = goodsAt(selects[i]).f_id;
    }
    GoodsClipboard.getInstance().addRecords(session, gids);
  }

  /**
   * Dialog that wraps a newly built panel.
   */
  public static class GrossProfitPanelDialog extends BasePanel.AbstractPanelDialog<GrossProfitPanel> {
    public GrossProfitPanelDialog(Control parent) {
      super(parent, "粗利チェック", new GrossProfitPanel());
    }
  }
}
