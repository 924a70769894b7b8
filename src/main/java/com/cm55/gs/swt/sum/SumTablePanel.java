/*
 * Shows a bargain-sales summary as a table with one column per day, a right-aligned totals label
 * and two charts. reset() reads everything from the model: it rebuilds the columns from the
 * model's date span, then fills the table row by row. Five bargain rows and five overall rows are
 * separated by a blank row. The label and charts are then set from the same model. The table takes
 * 30 and the chart group 70 of the grid width.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.GroupSpec.ItemDefinition;
import com.cm55.grid.GroupSpec;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.gs.bl.sum.SumCell;
import com.cm55.gs.bl.sum.SumElement;
import com.cm55.gs.bl.summary.BargainAchieveModel;
import com.cm55.gs.bl.sum.SumRow;
import com.cm55.gs.db.counting.CountingRecord;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.chart.SumChart;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.SWT;

/**
 * 集計テーブルを表示するパネル
 * <p>
 * BargainAchieveModelを参照し、表示する。
 * このパネルのreset()メソッドを呼び出すと表示が書き換えられる。setModelでモデルを設定しただけでは、表示の書き換えは起こらない。
 * </p>
 */
public class SumTablePanel extends BasePanel
{
  private static final Logger log = LoggerFactory.getLogger(SumTablePanel.class);

  // ////////////////////////////////////////////////////////////
  // テーブルモデル

  private BargainAchieveModel sumModel;

  public void setModel(BargainAchieveModel sumModel)
  {
    this.sumModel = sumModel;
  }

  @Bound
  public SimpleTablePanel sumTable;

  @Bound
  public Label2 grandTotalLabel;


  /**
   * Two child charts, for bargain totals and bargain ratios, filled at the end of reset().
   */
  private SumChart sumChart;
  private SumChart ratioChart;

  public SumTablePanel()
  {
    // The charts are created and added before the layout is built, because their controls are
    // placed in the GroupSpec below.
    addChildren(sumChart = new SumChart());
    addChildren(ratioChart = new SumChart());
    panelItem = new FormItem(this,
      new GridItem(new Item[] {

        new ColumnLayout(null,
          new FieldItem("sumTable", SimpleTablePanel.class),
          new LabelItem("grandTotalLabel", "")),

       new GroupSpec(null,
         null,
           new ItemDefinition("特売分合計", sumChart.getChartControl()),
           new ItemDefinition("特売分比率", ratioChart.getChartControl()))
       
      }, new int[] { 30, 70 }));
  }

  @Override
  protected void initialize()
  {
    // Right alignment suits the numeric summary text set in reset().
    grandTotalLabel.setAlignment(SWT.RIGHT);
  }

  /** モデルの内容で表示を書き換える */
  public void reset()
  {
    // カラムをセットする
    int numericWidth = 80;
    // Columns are the item name (width 120), the total (80), then one column of width 80 per day
    // title.
    ArrayList<ColumnDefinition> colList = new ArrayList<ColumnDefinition>();
    // 項目カラム
    colList.add(new ColumnDefinition("項目", 120, 1));
    // 合計カラム
    colList.add(new ColumnDefinition("合計", numericWidth, 2));

    // The model's date span drives both the column titles and the number of per-day cells in every
    // row.
    DateSpan dateSpan = sumModel.getSpan();
    // 日付カラムを生成
    String[] titles = CountingRecord.periodTitles(SumRange.DAY, dateSpan);
    for (int i = 0; i < titles.length; i++) {
      colList.add(new ColumnDefinition(titles[i], numericWidth, 2));
    }
    // カラムを設定
    sumTable.setColumns(colList.toArray(new ColumnDefinition[0]));

    // Rows go into one flat list in row-major order, each row having 2 + titles.length cells; for
    // example 3 days give 5 cells per row and 11 rows, so 55 strings.
    ArrayList<String> dataList = new ArrayList<String>();

    // 特売別表示

    SumElement[] elements = { SumElement.SALES, SumElement.COST, SumElement.PROFIT, SumElement.PROFIT_RATE, SumElement.CUSTOMERS };

    // 特売分を表示する
    SumRow bargainTotalRow = sumModel.getBargainTotalRow();

    // Each element becomes one row: a label, the row total, then the cell for each day, with
    // getCell(i) matching titles[i].
    for (SumElement element : elements) {
      dataList.add("特売分：" + element.title);
      dataList.add(bargainTotalRow.getTotal().getText(element));
      for (int i = 0; i < titles.length; i++) {
        dataList.add(bargainTotalRow.getCell(i).getText(element));
      }
    }

    // 空行
    dataList.add("");
    // The blank separator row must have the same cell count as the data rows so the flat list
    // stays aligned.
    dataList.add("");
    for (int i = 0; i < titles.length; i++) {
      dataList.add("");
    }

    SumElement[] elements1 = { SumElement.SALES, SumElement.COST, SumElement.PROFIT, SumElement.PROFIT_RATE, SumElement.CUSTOMERS };

    // 全体を表示する
    SumRow overallTotalRow = sumModel.getOverallTotalRow();

    for (SumElement element : elements1) {
      dataList.add("全体：" + element.title);
      dataList.add(overallTotalRow.getTotal().getText(element));
      for (int i = 0; i < titles.length; i++) {
        dataList.add(overallTotalRow.getCell(i).getText(element));
      }
    }

    // テーブルにデータを設定
    if (dataList.size() > 0) {
      sumTable.setFlatData(dataList.toArray(new String[0]));
    }

    // The label shows the bargain total row, not the overall one.
    SumCell total = sumModel.getBargainTotalRow().getTotal();
    // 合計ラベルに設定する
    grandTotalLabel.setText("売上(込)：" + total.getText(SumElement.SALES) + "　客数：" + total.getText(SumElement.CUSTOMERS) + "　原価：" + total.getText(SumElement.COST)
      + "　粗利：" + total.getText(SumElement.PROFIT) + "　粗利率：" + total.getText(SumElement.PROFIT_RATE));

    // Charts take their data directly from the model rather than from the table.
    sumChart.setData(sumModel.getSalesChart());
    ratioChart.setData(sumModel.getRateChart());
  }
}
