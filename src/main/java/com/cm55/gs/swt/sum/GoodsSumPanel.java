/*
 * Displays per-goods sums from a BargainAchieveModel. A grid lists each goods slot with its
 * totals, and a label shows the grand total. Selecting a grid row fills a day-by-day table and a
 * chart for that goods, and announces the goods to the session's Goods store. initialize defines
 * the grid columns, and every column reads the model, so setModel must be called before reset or
 * any repaint. reset clears the selection and the detail view for the new data.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.Layouts;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.summary.BargainAchieveModel;
import com.cm55.gs.bl.sum.SumCell;
import com.cm55.gs.bl.sum.SumElement;
import com.cm55.gs.bl.sum.SumRow;
import com.cm55.gs.db.counting.CountingRecord;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.chart.ChartPanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.SWT;

/**
 * 商品ごとの集計表示パネル
 */
public class GoodsSumPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(GoodsSumPanel.class);

  private BargainAchieveModel model;

  @Bound public Grid goodsGrid;

  private GoodsInfoButton goodsSelector;

  @Bound public Label2 grandTotalLabel;

  @Bound public SimpleTablePanel sumTable;

  @Bound public ChartPanel chartPanel;

  public GoodsSumPanel() {

    goodsSelector = new GoodsInfoButton();
    addChildren(goodsSelector);

    chartPanel = new ChartPanel();
    addChildren(chartPanel);

    FormItem formItem = new FormItem(this, //
        new GridItem(new Item[] { //

            // 商品一覧と総合計
            new Layouts.ColumnLayout(null, //
                new FieldItem("goodsGrid", Grid.class), //
                new Layouts.CompositeItemBuilder( //
                    goodsSelector.getPanelItem(), //
                    new LabelItem("grandTotalLabel", ""),
                    null)),

            // 選択商品の集計表とチャート
            new GridItem(new Item[] { //
                new FieldItem("sumTable", SimpleTablePanel.class),
                chartPanel.getPanelItem() }, new int[] { 30, 70 }) },
            new int[] { 30, 70 }));

    panelItem = formItem;
  }

  /**
   * The same sample string is passed to every right-aligned numeric column.
   */
  private static final String sampleText = "1234567890";

  @Override
  protected void initialize() {
    goodsGrid.setRowSelect(true);
    goodsGrid.setColumns(new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "コード 　") {
          @Override
          protected Number getNumber(int row) {
            return model.getSlot(row).getGoods().gds_code;
          }
        },
        new Column("商品", null) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getGoods().getFullName();
          }
        },

        new RightTextColumn("期間値", sampleText) {
          @Override
          protected String getText(int row) {
            // A null discount value marks a grouped goods, which is shown as (集合商品) instead of a
            // number.
            Integer discountValue = model.getSlot(row).getDiscountValue();
            if (discountValue == null) return "(集合商品)";
            return discountValue + "";
          }
        },
        new RightTextColumn("売上(込)", sampleText) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getTotalCell().getText(SumElement.SALES);
          }
        }, //
        new RightTextColumn("売上数量", sampleText) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getTotalCell().getText(SumElement.QUANTITY);
          }
        }, //
        new RightTextColumn("原価(別)", sampleText) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getTotalCell().getText(SumElement.COST);
          }
        }, //
        new RightTextColumn("粗利", sampleText) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getTotalCell().getText(SumElement.PROFIT);
          }
        }, //
        new RightTextColumn("粗利率", sampleText) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getTotalCell().getText(SumElement.PROFIT_RATE);
          }
        }, //
        new RightTextColumn("客数", sampleText) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getTotalCell().getText(SumElement.CUSTOMERS);
          }
        }, //
        new TextColumn("日替", "日替　") {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).daily ? "有" : "";
          }
        }});
    // The grid's selection event is routed by name to the goodsSelection method of this panel.
    goodsGrid.addListener(

        GridSelectionEvent.class, //
        this, //
        "goodsSelection");

    grandTotalLabel.setAlignment(SWT.RIGHT);
  }

  /**
   * 集計モデルを設定する
   * 
   * @param model
   */
  public void setModel(BargainAchieveModel model) {
    this.model = model;
  }

  /**
   * モデルのデータで表示を更新する
   */
  public void reset() {

    // The row count comes from the model, and selection is cleared so that no detail from an
    // earlier model stays on screen.
    goodsGrid.setRowCount(model.getGoodsCount());
    goodsGrid.setSelection(-1, -1);

    refreshDetail(-1);

    // 総合計の表示
    SumCell total = model.getTotalCell();
    grandTotalLabel.setText(
        "売上(込)：" + total.getText(SumElement.SALES)
            + "　客数：" + total.getText(SumElement.CUSTOMERS)
            + "　原価：" + total.getText(SumElement.COST)
            + "　粗利：" + total.getText(SumElement.PROFIT)
            + "　粗利率：" + total.getText(SumElement.PROFIT_RATE));
  }

  /**
   * 商品グリッドの選択イベント
   * 
   * @param event
   */
  @EventHandler
  public void goodsSelection(GridSelectionEvent event) {
    refreshDetail(event.row);
  }

  /**
   * 指定商品の行を選択する
   * 
   * @param goods
   */
  public void selectGoods(Goods goods) {
    // A negative index means the goods is not in the model; the grid selection is then left as it
    // was.
    int row = model.indexOfGoods(goods.f_id);
    if (row >= 0) {
      goodsGrid.setSelection(row, 0);
    }
  }

  /**
   * 選択行の詳細を表示する
   * 
   * @param row データ行、負の値なら表示を消す
   */
  private void refreshDetail(int row) {

    // A negative row clears the detail: no table columns and an empty chart.
    if (row < 0) {
      sumTable.setColumns(new ColumnDefinition[] {});
      chartPanel.showData((RangeChart<String>) null);
      return;
    }

    BargainAchieveModel.GoodsSlot slot = model.getSlot(row);

    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    // The selected goods is passed to the session's Goods store with this panel as the source.
    goodsStore.select(this, slot.getGoods());

    int w = 80;
    ArrayList<ColumnDefinition> colList = new ArrayList<ColumnDefinition>();
    colList.add(new ColumnDefinition("項目", 60, 1));
    colList.add(new ColumnDefinition("合計", w, 2));
    DateSpan dateSpan = model.getSpan();
    // Columns are item, total and one per day title from the span; a seven-day span gives nine
    // columns.
    String[] titles = CountingRecord.periodTitles(SumRange.DAY, dateSpan);
    for (int i = 0; i < titles.length; i++) {
      colList.add(new ColumnDefinition(titles[i], w, 2));
    }
    sumTable.setColumns(colList.toArray(new ColumnDefinition[0]));

    // 表示データ作成
    ArrayList<String> dataList = new ArrayList<String>();

    // The first data row lists the daily special values: a label, a blank total, then one entry
    // per day.
    dataList.add("日替･時限");
    dataList.add("");

    Integer[][] discountValues = model.getSlot(row).getDailyValues();
    for (int i = 0; i < discountValues.length; i++) {
      // Per day, a null or empty array shows blank, one value shows that value (for example {300}
      // gives "300"), and two or more show ※複数値. The array length must match titles.length for the
      // row to align.
      if (discountValues[i] == null || discountValues[i].length == 0) {
        dataList.add("");
      } else if (discountValues[i].length == 1) {
        dataList.add(discountValues[i][0] + "");
      } else {
        dataList.add("※複数値");
      }

    }

    // 表示する集計要素
    SumElement[] elements = new SumElement[] {SumElement.SALES, SumElement.QUANTITY,
        SumElement.COST, SumElement.PROFIT, SumElement.PROFIT_RATE, SumElement.CUSTOMERS};

    SumRow sumRow = model.getSlot(row).getSumRow();

    // Each of the six elements adds a row of its title, its total and one cell per day title.
    for (SumElement element : elements) {

      // 要素名
      dataList.add(element.title);

      // 合計
      dataList.add(sumRow.getTotal().getText(element));

      // 日ごとの値
      for (int i = 0; i < titles.length; i++) {
        dataList.add(sumRow.getCell(i).getText(element));
      }
    }

    if (dataList.size() > 0) sumTable.setFlatData(dataList.toArray(new String[0]));

    // チャートの表示
    chartPanel.showData(model.getSlot(row).getChart());
  }
}
