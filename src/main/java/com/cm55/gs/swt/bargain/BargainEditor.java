/*
 * Edits one bargain in a grid of goods: showBargain loads the Bargain's BargainData into
 * bargainData, shows the summary, sizes the grid and rebuilds its columns, and every column then
 * reads its cell text from bargainData by row. The column list is fixed apart from one column per
 * special period, and it is rebuilt whenever that count may change, as on a day-change event.
 * addAbstractGoods appends goods to the same BargainData and keeps the grid's row count and
 * selection in step. BargainEditorDialog wraps the panel and passes its input to showBargain,
 * which must run before the grid paints because the columns dereference bargainData.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Colors;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 特売設定パネル。
 */
public class BargainEditor extends BasePanel {

  /**
   * 入力データ。
   */
  public static class BargainGoodsInput {
    /**
     * The bargain to edit; goods may be null, and when set it names the row to select once the
     * bargain is shown.
     */
    public final Bargain bargain;
    public final Goods goods;

    public BargainGoodsInput(Bargain bargain, Goods goods) {
      this.bargain = bargain;
      this.goods = goods;
    }
  }

  /**
   * ダイアログ型
   */
  public static class BargainEditorDialog extends BasePanel.BaseErrorDialog<BargainEditor, BargainGoodsInput> {
    public BargainEditorDialog(Control parent) {
      super(parent, "特売設定", new BargainEditor());
    }

    @Override
    protected void setInput(BargainGoodsInput input) {
      // Each input given to the dialog reloads the whole panel through showBargain.
      panel.showBargain(input);
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(BargainEditor.class);

  /** 概要パネル。 */
  private BargainSummaryPanel summaryPanel;

  @Bound
  public Grid abstractGoodsGrid;

  /** 商品情報ボタン。 */
  private GoodsInfoButton infoButton;

  /** 商品状態ラベル。 */
  @Bound
  public Label goodsStatusLabel;

  /** 特売の内容を保持する。 */
  private BargainData bargainData;

  /**
   * Column positions follow the order refreshColumns adds them: code, group, flyer number, title,
   * discount value, then period columns from index 5; COL_TITLE is used to select the title cell
   * of a duplicate row.
   */
  private static final int COL_CODE = 0;
  private static final int COL_GROUP = 1;
  private static final int COL_NO = 2;
  private static final int COL_TITLE = 3;
  private static final int COL_DISCOUNT = 4;
  private static final int COL_PERIOD = 5;

  public BargainEditor() {

    // まずは概要パネル。
    addChildren(summaryPanel = new BargainSummaryPanel());
    addChildren(infoButton = new GoodsInfoButton());

    // 商品操作ボタンを並べる。
    Item goodsOperateItem = new Layouts.CompositeItemBuilder(new ItemGroup(new Item[] {infoButton.getPanelItem()}), null, null);

    // 商品定義部分。
    Item goodsItem = new LabeledItem(null, "商品定義", new Layouts.ColumnLayout(null, new Layouts.ColumnLayout(null,
        new FieldItem("abstractGoodsGrid", Grid.class), null), new Layouts.ColumnLayout(null, goodsOperateItem,
        new SpacerItem("goodsStatusLabel", ""))));

    // パネル全体を並べる。
    panelItem = new FormItem(this, new Layouts.ColumnLayout(summaryPanel.getPanelItem(), goodsItem, null));
  }

  /** グリッドの初期化。 */
  @Override
  protected void initialize() {
    // The listener is registered by method name, so the string must match abstractGoodsSelection
    // exactly.
    abstractGoodsGrid.setRowSelect(true);
    abstractGoodsGrid.addListener(GridSelectionEvent.class, this, "abstractGoodsSelection");
  }

  public void showBargain(BargainGoodsInput input) {
    Bargain targetBargain = input.bargain;
    Goods targetGoods = input.goods;
    if (logger.isTraceEnabled())
      logger.trace("targetBargain:" + targetBargain + ", targetGoods:" + targetGoods);

    // 概要表示
    summaryPanel.showBargain(input.bargain);

    // 内容を取得する。
    bargainData = targetBargain.getBargainData();

    // グリッドの行数を設定し、最終行を選択しておく
    abstractGoodsGrid.setRowCount(bargainData.getGoodsCount());
    // Columns are rebuilt after bargainData is replaced, because the number of period columns
    // depends on this bargain's special count.
    refreshColumns();
    // Selects the last row at column 1, the group column.
    abstractGoodsGrid.setSelection(bargainData.getGoodsCount() - 1, 1);

    // 商品状態を表示する。
    goodsStatusLabel.setForeground(Colors.STATUS_TEXT);
    showGoodsStatus();

    // 指定された商品があれば、その行を選択する。
    if (targetGoods != null) {
      // indexOfGoods looks the goods up by f_id; a negative result means the goods is not in this
      // bargain, and the last-row selection stays.
      int index = bargainData.indexOfGoods(targetGoods.f_id);
      if (index >= 0) {
        // The row is copied to a final local for the anonymous Runnable; the selection at column 0
        // and the scroll that puts the row at the top are handed to MessageDialogs.invokeLater
        // instead of being applied here.
        final int destIndex = index;
        MessageDialogs.invokeLater(new Runnable() {
          @Override
          public void run() {
            abstractGoodsGrid.setSelection(destIndex, 0);
            abstractGoodsGrid.showRowAtTop(destIndex);
          }
        });
      }
    }

  }

  /** カラムを再構成する。 */
  protected void refreshColumns() {
    // Fixed leading columns go first in COL_ order; fresh PeriodDiscountColumn instances are
    // created on every call.
    ArrayList<Column> colList = new ArrayList<>();
    colList.add(codeColumn);
    colList.add(groupColumn);
    colList.add(noColumn);
    colList.add(titleColumn);
    colList.add(discountColumn);

    // 期間の数だけカラムを追加する
    for (int i = 0; i < bargainData.getSpecialCount(); i++) {
      // Example: with getSpecialCount() of 2 this adds headers ※1 and ※2 for period indexes 0 and
      // 1, so maker and JAN end up at indexes 7 and 8.
      colList.add(new PeriodDiscountColumn("※" + (i + 1), i));
    }
    colList.add(makerColumn);
    colList.add(janColumn);
    abstractGoodsGrid.setColumns(colList.toArray(new Column[0]));
  }

  /** 商品選択イベント。 */
  @EventHandler
  public void abstractGoodsSelection(GridSelectionEvent e) {
  }

  /**
   * 商品追加。
   * 
   * @param abstractGoods 追加する商品
   * @param interactive 対話的に追加するなら真
   * @return 追加できたなら真。
   */
  protected boolean addAbstractGoods(BargainData.AbstractGoods abstractGoods, boolean interactive) {
    if (logger.isTraceEnabled())
      logger.trace("abstractGoodsEntry " + abstractGoods + "," + interactive);

    // 重複があれば、その行を選択して終了
    if (!bargainData.addAbstractGoods(abstractGoods)) {
      if (interactive) {
        MessageDialogs.showInfo(getShell(), "既に登録されています");
      }
      // A negative index leaves the selection unchanged.
      int row = bargainData.indexOf(abstractGoods);
      if (row >= 0)
        abstractGoodsGrid.setSelection(row, COL_TITLE);
      return false;
    }
    // On success the grid grows to the new count and selects the last row.
    abstractGoodsGrid.setRowCount(bargainData.getGoodsCount());
    abstractGoodsGrid.setSelection(bargainData.getGoodsCount() - 1, 1);

    // インタラクティブでないなら終わり
    if (!interactive)
      return true;

    // 期間値入力ダイアログを出す。
    PriceInputDialog dialog = new PriceInputDialog(getShell(), "期間値");
    // open returns null on cancel; null and values of 0 or less both leave the discount untouched
    // but still count as a successful add, so entering 0 returns true with no value set.
    Integer value = dialog.open();
    // キャンセルした場合はそのまま。
    if (value == null)
      return true;
    // 0以下の値は設定しない。
    if (value <= 0)
      return true;

    // 追加した行に期間値を設定する。
    int row = bargainData.getGoodsCount() - 1;
    // The value goes to the last row, and invalidateRow redraws only that row.
    bargainData.getAbstractGoods(row).discountValue = value;
    abstractGoodsGrid.invalidateRow(row);

    return true;
  }

  /** 特売日が変更された。 */
  @EventHandler
  public void specialChanged(SpecialDayPanel.DayChangedEvent e) {
    // Special days may have been added or removed, so the columns are rebuilt to match the new
    // getSpecialCount; the row count is not touched.
    if (logger.isTraceEnabled())
      logger.trace("specialChanged");

    // カラムを再構成する。
    refreshColumns();
  }

  /** 商品状態を表示する */
  private void showGoodsStatus() {
    if (logger.isTraceEnabled())
      logger.trace("showGoodsStatus");
    // The status text is the goods-state summary, followed with no separator by a warning when an
    // assembly goods uses a decimal price.
    StringBuilder buf = new StringBuilder();

    // 商品状態の概要の表示
    buf.append(bargainData.getGoodsState().getSummary());

    // 集合商品で小数点売価を使っている場合のヘルプ表示
    if (bargainData.hasDecimalPriceInAssembly()) {
      buf.append("集合商品に小数点売価商品の使用は避けてください。");
    }

    goodsStatusLabel.setText(buf.toString());
  }

  /**
   * 指定行に対応する商品
   * 
   * @param row
   * @return 対応する実商品があればそれ、なければnull
   */
  protected Goods getGoodsAt(int row) {
    // Only RealGoods rows map to a Goods; any other AbstractGoods kind yields null, which the
    // columns below render as dashes or blank.
    BargainData.AbstractGoods abGoods = bargainData.getAbstractGoods(row);
    if (abGoods instanceof BargainData.RealGoods) {
      return ((BargainData.RealGoods) abGoods).getGoods();
    }
    return null;
  }

  // 商品コードカラム
  private Column codeColumn = new RightTextColumn("コード", "0123456789") {
    @Override
    protected String getText(int row) {
      Goods goods = getGoodsAt(row);

      if (goods != null) {
        return "" + goods.gds_code;
      }
      // Rows without real goods show dashes in place of a code.
      return "----";
    }
  };

  /** チラシ番号 */
  private Column noColumn = new RightTextColumn("ﾁﾗｼNo", "12345678") {

    @Override
    protected String getText(int row) {
      return bargainData.getAbstractGoods(row).getFlyerNo();
    }
  };

  private Column groupColumn = new TextColumn("グ", "○**") {

    @Override
    protected String getText(int row) {
      Goods goods = getGoodsAt(row);

      // Non-real rows show ---; real goods show ○ only when gds_goods_group_id is set.
      if (goods == null) {
        return "---";
      }

      // グループに属しているか否か
      return (goods.gds_goods_group_id != null) ? "○" : "";
    }

  };

  /** 商品タイトル */
  private Column titleColumn = new Column("商品", null) {

    @Override
    public String getText(int row) {
      return bargainData.getAbstractGoods(row).getTitle();
    }
  };

  /** メーカー */
  private Column makerColumn = new Column("メーカー", "メーカーメーカーメーカー") {

    @Override
    public String getText(int row) {
      Goods goods = getGoodsAt(row);

      if (goods != null) {
        return goods.getMakerName();
      }

      return "--------";
    }
  };

  /** JAN */
  private Column janColumn = new Column("JAN", "01234567890123456") {

    @Override
    public String getText(int row) {
      Goods goods = getGoodsAt(row);

      if (goods != null) {
        return goods.getJanString();
      }
      return "";
    }

  };

  // 期間値カラム
  private Column discountColumn = new Column("期間値", "01234567890") {

    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getText(int row) {
      // discountValue is printed as is, including 0 or negatives, whereas the period columns blank
      // those.
      return "" + bargainData.getAbstractGoods(row).discountValue;
    }
  };

  /** 期間ごとの値のカラム */
  private class PeriodDiscountColumn extends Column {

    /**
     * Zero-based index of the special period this column reads; its header number is periodIndex +
     * 1.
     */
    int periodIndex;

    private PeriodDiscountColumn(String name, int periodIndex) {
      super(name, "01234567890");
      this.periodIndex = periodIndex;
    }

    @Override
    public int getAlignment(int row) {
      return 2;
    }

    @Override
    public String getText(int row) {

      Integer discount = bargainData.getSpecialDiscount(row, periodIndex);

      // Null or non-positive discounts show blank; for example, a discount of 0 at period index 1
      // leaves the ※2 cell empty.
      if (discount == null || discount <= 0) {
        return "";
      }

      return discount.toString();
    }
  }

  /** 粗利 */
  private Column marginColumn = new RightTextColumn("粗利", "12345") {

    @Override
    protected String getText(int row) {
      // Profit is computed against a newly constructed EDate on every paint, and zero shows as
      // blank.
      int margin = bargainData.getAbstractGoods(row).getProfit(new EDate());
      if (margin == 0) {
        return "";
      }
      return margin + "";
    }
  };

}
