/*
 * Base of the class-node sales charts (trend and rank). showChart reads the goods sales sums of
 * every goods item under the node within the domain's span, keeps the best sellers by sales
 * amount, hands them to createChart and lists them beside the chart. Selecting a listed goods
 * item sends a ChartEvents.GoodsSelectEvent.
 */
package com.cm55.gs.swt.goods.chart;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.Domain.SpanDomain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.query.criteria.DateCriteria;
import com.cm55.gs.bl.query.criteria.MonthCriteria;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.swt.chart.ChartPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

abstract class GoodsSalesChartBase extends BasePanel {

  /** チャートに載せる商品の最大数 */
  static final int MAX_GOODS = 10;

  @Bound public Grid goodsGrid;

  /**
   * The chart panel's first type argument is the domain's key type, which the subclass's
   * createChart decides.
   */
  private ChartPanel<Object, String> chartPanel;

  /** 売上金額の多い順の商品 */
  protected List<GoodsSales> goodsList = new ArrayList<>();

  GoodsSalesChartBase() {
    addChildren(chartPanel = new ChartPanel<>());
    panelItem = new FormItem(this, new HorizontalLayout(new Item[] {
        chartPanel.getPanelItem(), new FieldItem("goodsGrid", Grid.class)
    }, new int[] { 75, 25 }));
  }

  @Override
  protected void initialize() {
    goodsGrid.setColumns(new Column[] {
      new Column("商品", null) {
        @Override protected String getText(int row) {
          // Grid rows follow goodsList, which showChart has already sorted and cut to the best
          // sellers.
          return goodsList.get(row).goods.getFullName();
        }
      },
      new RightTextColumn("売上金額", "1234567890") {
        @Override protected String getText(int row) {
          // The total is shown with thousands separators and no decimals; for example, 1234567.4
          // is shown as 1,234,567.
          return String.format("%,.0f", goodsList.get(row).total);
        }
      }
    });
    goodsGrid.setRowSelect(true);
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
  }

  /** 一商品の期間中の売上 */
  protected static class GoodsSales {
    public final Goods goods;
    /**
     * sales holds one entry per domain column, added up from the matching sum rows. total is the
     * sum over all columns.
     */
    public final double[] sales;
    public double total;
    GoodsSales(Goods goods, int columns) {
      this.goods = goods;
      this.sales = new double[columns];
    }
  }

  /** ノード以下の商品の売上を表示する */
  public void showChart(SpanDomain<?> domain, ClassTree.Node node) {
    // The ids collected from the node and everything below it select which goods' sums are read.
    Set<Long> ids = node.collectAllIds();
    Map<Long, GoodsSales> map = new HashMap<>();
    // With no ids, no query runs, the map stays empty, and the grid and chart get an empty goods
    // list.
    if (!ids.isEmpty()) {
      Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getRelated(Goods.class);
      session.queryAsync(null,
        "select sgs_goods_id, sgs_date, sgs_sales_price from gs_sales_goods_sum"
          + " where sgs_range=? and sgs_date between ? and ? and sgs_goods_id in ([)",
        new Object[] { rangeOf(domain).ordinal(), domain.getStart(), domain.getEnd(), ids.toArray(new Long[0]) },
        new QueryResult.RowCallback() {
          @Override public void onRow(QueryResult qr) {
            Long goodsId = qr.getLong(0);
            // Dates the domain cannot place give a negative column and are skipped, so they count
            // neither in sales nor in total.
            int col = domain.indexOf(qr.getDate(1));
            if (col < 0) return;
            GoodsSales gs = map.get(goodsId);
            // A GoodsSales entry is created the first time an id appears, sized to the domain's
            // column count.
            if (gs == null) map.put(goodsId, gs = new GoodsSales(goodsStore.findById(goodsId), domain.count()));
            // Several rows of the same goods item and column add up, and each row's amount also
            // feeds total.
            gs.sales[col] += qr.getDouble(2);
            gs.total += qr.getDouble(2);
          }
        });
    }
    List<GoodsSales> list = new ArrayList<>(map.values());
    // Sorted by total in descending order, so the best seller comes first.
    list.sort((a, b) -> Double.compare(b.total, a.total));
    // Keeps at most MAX_GOODS (10) entries; for example, 25 goods items keep the top 10, and 4
    // keep all 4. This is a view of the sorted list.
    goodsList = list.subList(0, Math.min(MAX_GOODS, list.size()));
    goodsGrid.setRowCount(goodsList.size());
    @SuppressWarnings("unchecked")
    Domain<Object> d = (Domain<Object>)domain;
    chartPanel.showData(createChart(node.getName(), d));
  }

  /** 売上上位の商品（goodsList）のチャートを作成する */
  protected abstract RangeChart<?> createChart(String title, Domain<Object> domain);

  /** ドメインの種類に対応する集計範囲 */
  static SumRange rangeOf(SpanDomain<?> domain) {
    // Day domains and day criteria read daily sums, month domains and month criteria read monthly
    // sums, and any other domain reads yearly sums.
    if (domain instanceof Domain.DayDomain || domain instanceof DateCriteria) return SumRange.DAY;
    if (domain instanceof Domain.MonthDomain || domain instanceof MonthCriteria) return SumRange.MONTH;
    return SumRange.YEAR;
  }

  @EventHandler
  public void goodsSelection(GridSelectionEvent e) {
    // The selected row indexes goodsList, which matches the grid rows set in showChart.
    int row = goodsGrid.getSelectedRow();
    if (row < 0) return;
    dispatch(new ChartEvents.GoodsSelectEvent(goodsList.get(row).goods));
  }
}
