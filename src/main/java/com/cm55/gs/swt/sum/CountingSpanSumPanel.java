/*
 * An editor for a single Goods item that shows its sums over a chosen counting span, both as a
 * table and as a chart. initialize loads the stored span list and the last chosen span number from
 * SettingsStore. Choosing a span, by the user or by that restore, sets it on the
 * CountingChartBuilder, saves its number and calls reset. reset rebuilds the columns from the
 * span's period titles, fills eight fixed summary items and refreshes the chart. targetChanged
 * passes the new goods to the builder and resets as well.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ListView;
import com.cm55.grid.ListView.ListSelectionEvent;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.summary.CountingChartBuilder;
import com.cm55.gs.bl.summary.SalesRow;
import com.cm55.gs.bl.summary.SummaryItem;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.counting.CountingRecord;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.counting.CountingSpan.AList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.chart.ChartView;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.viewer.SimpleTablePanel;
import com.cm55.gs.swt.viewer.SimpleTablePanel.ColumnDefinition;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;

import org.eclipse.swt.widgets.Control;

public class CountingSpanSumPanel extends AbstractEditor<Goods> {

  private static final Logger log = LoggerFactory.getLogger(CountingSpanSumPanel.class);

  /**
   * Holds the current goods and the current span; reset reads the span back from it instead of
   * keeping its own copy.
   */
  private CountingChartBuilder chartBuilder;
  /**
   * Filled in initialize; list positions from spanListComp are passed straight to getSpan.
   */
  private AList spans;
  
  @Bound
  public ListView spanListComp;
  
  @Bound
  public SimpleTablePanel sumTable;
  
  @Bound
  public ChartView chartPanel;
    
  /**
   * Only the span list follows the enabled state; the table and the chart are left as they are.
   */
  @Override
  protected void applyEnabled() {
    spanListComp.setEnabled(enabled);
  }
  
  public CountingSpanSumPanel() {
    super(Goods.class, false);
    addChildren(chartPanel = new ChartView());
    
    Item itemLeft = new LabeledItem(null, "集計範囲選択", new FieldItem("spanListComp", ListView.class));
    Item itemRight = new LabeledItem(null, "集計値", new FieldItem("sumTable", SimpleTablePanel.class));
    Item itemSub = new LabeledItem(null, "グラフ", chartPanel.getPanelItem());
    // The table and the chart share the lower area in the ratio 30 to 70.
    Item itemBottom = new GridItem(new Item[] { itemRight, itemSub }, new int[] { 30, 70 });
    panelItem = new FormItem(this, new HorizontalLayout(new Item[] { itemLeft, itemBottom }, new int[] { 20, 80 }));
  }

  @Override
  protected void initialize() {
    chartBuilder = new CountingChartBuilder(session);
    
    this.spans = SettingsStore.getByClass(session, AList.class);
    this.spanListComp.setItems(new Converter<CountingSpan, String>(String.class) {
      @Override public String convert(CountingSpan t) {
        return t.getTitle();
      }
    }.toTypedArray(spans.getAllSpans()));
    
    this.spanListComp.addListener(ListSelectionEvent.class, this, "spanSelection");
    
    // 設定保存を読み込み前回の選択状態を復元する
    this.setting = SettingsStore.getByClass(session, Setting.class);
    if (log.isTraceEnabled()) log.trace("sessionSet "+setting);
    // The selection is restored only when a number was saved and indexOfNumber still finds it; a
    // result of -1 leaves the list unselected.
    if (setting.countingSpanNumber != null) {
      int index = spans.indexOfNumber(setting.countingSpanNumber);
      if (index >= 0) {
        
        // Selecting is deferred with invokeLater so it runs after initialize returns. selectSpan
        // then saves the same number again.
        MessageDialogs.invokeLater(new Runnable() {
          @Override
          public void run() {
            spanListComp.select(index);
            selectSpan(index);
          }
        });
      }
    }
  }

  @Override
  protected void showRecord() {
    // The builder gets the goods first, so that reset reads sums for the new target; reset also
    // runs when the target is null.
    chartBuilder.setGoods(record);
    setEnabled(record != null);
    reset();
  }
  
  @EventHandler
  public void spanSelection(ListSelectionEvent e) {
    selectSpan(e.index);
  }
  
  private void selectSpan(int index) {
    // A negative index clears the span but leaves the saved setting untouched, so the last saved
    // span is restored next time.
    if (index < 0) {
      chartBuilder.setCountingSpan(null);
    } else {
      CountingSpan span = spans.getSpan(index);
      chartBuilder.setCountingSpan(span);
      // 選択状態を保存
      this.setting.countingSpanNumber = span.number;
      if (log.isTraceEnabled()) log.trace("saving "+setting);
      SettingsStore.putObject(session, setting);
    }
    reset();   
  }
 
  private void reset() {
    CountingSpan span = chartBuilder.getCountingSpan();
    // With no span, the columns are emptied and the method returns without touching the chart.
    if (span == null) {
      sumTable.setColumns(new ColumnDefinition[0]);
      return;
    }

    int dataWidth = 80;
    ArrayList<ColumnDefinition> columns = new ArrayList<>();
    columns.add(new ColumnDefinition("項目", 60, 1));
    columns.add(new ColumnDefinition("合計", dataWidth, 2));
    // The same titles array decides both the columns and the inner cell loop, so each line has 2 +
    // titles.length cells, matching the column list.
    String[] titles = CountingRecord.periodTitles(span.getRange(), span.toDateSpan());
    for (String columnName: titles) {      
      columns.add(new ColumnDefinition(columnName, dataWidth, 2));
    }
    sumTable.setColumns(columns.toArray(new ColumnDefinition[0]));
    
    SalesRow sumRow = chartBuilder.getSummary();
    
    ArrayList<String> texts = new ArrayList<>();
    // Each of these eight items in this fixed order becomes one line: its title, the total, then
    // one cell per period.
    for (SummaryItem element: new SummaryItem[] {
      SummaryItem.SALES_QUANTITY,
      SummaryItem.SALES_INCL_TAX,
      SummaryItem.COST_EXCL_TAX,
      SummaryItem.GROSS_PROFIT,
      SummaryItem.GROSS_MARGIN,
      SummaryItem.CUSTOMERS,
      SummaryItem.PURCHASE_EXCL_TAX,
      SummaryItem.PURCHASE_QUANTITY
      }) {
      texts.add(element.title);
      
      texts.add(sumRow.getTotal().formatElement(element));
      for (int i = 0; i < titles.length; i++) {
        texts.add(sumRow.getCell(i).formatElement(element));
      }
     
    }
    
    if (texts.size() > 0) {
      sumTable.setFlatData(texts.toArray(new String[0]));
      // The chart model is rebuilt from the same builder whenever the table data is replaced.
      chartPanel.setModel(chartBuilder.createChartModel());
    }
    
  }
  
  /**
   * A per-class setting read and written through SettingsStore; countingSpanNumber stays null
   * until a span is first selected.
   */
  @Persistent
  static public class Setting implements Serializable {
    private static final long serialVersionUID = 1L;

    public Integer countingSpanNumber;
    
    @Override
    public String toString() {
      return"countingSpanNumber:"+countingSpanNumber;
    }
  }
  private Setting setting;
  
  /**
   * Opens the panel in a goods window titled for totals and charts.
   */
  public static class CountingSpanSumWindow extends GoodsPanel implements ParamDialog {
    
    public CountingSpanSumWindow(Control parentControl) {
      super(parentControl, "集計・グラフ", new CountingSpanSumPanel());
    }
  }
}
