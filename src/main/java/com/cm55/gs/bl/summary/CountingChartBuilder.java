/*
 * Sums one goods item over a counting span: sales quantity, tax-included sales, cost, gross
 * profit and customers from the goods detail sums, purchase amount and quantity from the buying
 * sums, one cell per period of the span. getSummary builds the row once per goods and span;
 * createChartModel turns it into a chart with the money items as bars and the quantities as
 * lines.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.BuyingGoodsSum.PriceQuantitySum;
import com.cm55.gs.db.counting.CountingRecord;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.counting.SalesGoodsDetailSum;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;

/**
 * 商品の集計期間ごとの集計
 */
public class CountingChartBuilder {

  private final Session session;
  private Goods goods;
  private CountingSpan countingSpan;
  /**
   * Cached result of getSummary; setGoods and setCountingSpan clear it so the next call builds the
   * row again.
   */
  private SalesRow summary;

  public CountingChartBuilder(Session session) {
    this.session = session;
  }

  public void setGoods(Goods value) {
    goods = value;
    summary = null;
  }

  public void setCountingSpan(CountingSpan value) {
    countingSpan = value;
    summary = null;
  }

  public CountingSpan getCountingSpan() {
    return countingSpan;
  }

  /** 期間ごとの集計行。商品か期間が無ければ空の行 */
  public SalesRow getSummary() {
    // An empty row built when goods or span is missing is cached too, and stays until one of the
    // setters clears it.
    if (summary != null) return summary;
    summary = new SalesRow(goods == null ? "" : goods.getFullName());
    if (goods == null || countingSpan == null) return summary;

    SalesGoodsDetailSum.SumMaker salesStore = (SalesGoodsDetailSum.SumMaker)session.getRelated(SalesGoodsDetailSum.class);
    // Entry i of the returned array is summed into cell i of the row, so cell positions follow the
    // array order.
    SalesGoodsDetailSum.GoodsSum[] sales = salesStore.getGoodsSumArray(goods.f_id, countingSpan);
    for (int i = 0; i < sales.length; i++) {
      ElementSums cell = summary.getCell(i);
      cell.add(SummaryItem.SALES_QUANTITY, sales[i].quantity);
      cell.add(SummaryItem.SALES_INCL_TAX, sales[i].salesPrice);
      cell.add(SummaryItem.COST_EXCL_TAX, sales[i].costPrice);
      cell.add(SummaryItem.GROSS_PROFIT, sales[i].grossProfit);
      cell.add(SummaryItem.CUSTOMERS, sales[i].customers);
    }

    BuyingGoodsSum.BuyingGoodsSumStore buyingStore = (BuyingGoodsSum.BuyingGoodsSumStore)session.getRelated(BuyingGoodsSum.class);
    PriceQuantitySum[] buyings = buyingStore.sumByDay(goods.f_id, countingSpan);
    for (int i = 0; i < buyings.length; i++) {
      // A null entry adds nothing, so that cell keeps only its sales items.
      if (buyings[i] == null) continue;
      ElementSums cell = summary.getCell(i);
      cell.add(SummaryItem.PURCHASE_EXCL_TAX, buyings[i].price);
      cell.add(SummaryItem.PURCHASE_QUANTITY, buyings[i].quantity);
    }
    return summary;
  }

  /** 集計のグラフ。期間が無ければnull */
  public RangeChart<String> createChartModel() {
    // Only the span is required; with no goods the title is just the span title and the row is the
    // empty one from getSummary.
    if (countingSpan == null) return null;
    SalesRow row = getSummary();
    // One title per period, and domain.count() fixes how many row cells itemModel reads, cells 0
    // to count-1.
    String[] titles = CountingRecord.periodTitles(countingSpan.getRange(), countingSpan.toDateSpan());
    Domain<String> domain = new Domain<String>("期間", titles);
    RangeChart<String> chart = new RangeChart<String>(
      (goods == null ? "" : goods.getFullName() + "　") + countingSpan.getTitle(), domain);
    // Money items share one bar model and quantities one line model, so each chart kind gets its
    // own value definition.
    chart.add(itemModel(domain, row, new ValueDef("金額"),
      SummaryItem.SALES_INCL_TAX, SummaryItem.COST_EXCL_TAX, SummaryItem.GROSS_PROFIT, SummaryItem.PURCHASE_EXCL_TAX), ChartKind.BAR);
    chart.add(itemModel(domain, row, new ValueDef("数量"),
      SummaryItem.SALES_QUANTITY, SummaryItem.PURCHASE_QUANTITY, SummaryItem.CUSTOMERS), ChartKind.LINE);
    return chart;
  }

  /** 各項目を一つのサンプルとするモデル */
  private ValueModel<String, String> itemModel(Domain<String> domain, SalesRow row, ValueDef def, SummaryItem... items) {
    // Sample i is items[i], and its value at column col is that item read from row cell col. For
    // example, in the money model sample 2 is GROSS_PROFIT, and its column 0 value is the gross
    // profit of the first period.
    ValueModel<String, String> model = new ValueModel<String, String>(null, domain, new ValueDefSet(def));
    for (int i = 0; i < items.length; i++) {
      model.setSample(i, items[i].title);
      for (int col = 0; col < domain.count(); col++) {
        model.setCellValue(i, col, def, row.getCell(col).getValue(items[i]));
      }
    }
    return model;
  }
}
