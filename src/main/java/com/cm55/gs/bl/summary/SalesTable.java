/*
 * Builds a monthly sales table where each row is a node of a class tree and each column is one
 * month of the chosen span. Each cell keeps four summed items, with this year at year index 0 and
 * last year at year index 1. setSpan, setClassTree and setTopNode only store their value and drop
 * the cached rows. Every getter calls load, which runs the queries once and fills the rows through
 * query callbacks. The chart methods then read those rows to build growth and trend models.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * 集計表を保持する。
 * 横軸は月次、縦軸は分類。
 */
public class SalesTable {

  
  private static final Logger log = LoggerFactory.getLogger(SalesTable.class);
  
  private Session session;
  
  
  
  private MonthSpan span;  
  /**
   * Same months as span, moved back one year; filled in by setSpan and queried by load for the
   * year index 1 figures.
   */
  private MonthSpan prevYearSpan;
  /**
   * Number of month columns, inclusive of both ends; a span from January to December of one year
   * gives monthsSince 11, plus 1, so 12 columns.
   */
  private int columnCount;
  private EDate today;
  private YearMonth currentMonth;
  
  
  /** どういう分類か。もっとも上位のノード */
  private ClassTree classTree;

  /** 最上位の中から特定の分類ノードのみを表示したい場合は、そこを設定 */
  private ClassTree.Node topNode;
  
  /** 行情報 */
  private List<SalesRow> rows;
  
  /**
   * Items summed into every cell and shown as series by createGeneralChart, in this order.
   */
  private ElementList elements = new ElementList(
    SummaryItem.SALES_INCL_TAX,
    SummaryItem.COST_EXCL_TAX,
    SummaryItem.GROSS_PROFIT,
    SummaryItem.CUSTOMERS
  );
  
  /**
   * today and currentMonth are fixed when the object is built, so a long-lived table keeps
   * splitting monthly and daily sums at that same month.
   */
  public SalesTable(Session session) {
    this.session = session;
    this.today = new EDate();
    this.currentMonth = new YearMonth(today);
  }
  
  /**
   * Must be called before load can produce rows; the value must be non-null, because its start and
   * end are read at once.
   */
  public void setSpan(MonthSpan value) {
    this.span = value;
    YearMonth startMonth =span.getStart();
    YearMonth endMonth = span.getEnd();
    prevYearSpan = new MonthSpan(
      new YearMonth(startMonth.getYear()-1, startMonth.getMonth()),
      new YearMonth(endMonth.getYear()-1, endMonth.getMonth())
    );
    columnCount = span.getEnd().monthsSince(span.getStart())+1;
    // Clears the cached rows so the next getter rebuilds them for the new span.
    reset();
  }
  
  public MonthSpan getSpan() {
    return span;
  }
  
  public void setClassTree(ClassTree value) {
    if (log.isTraceEnabled()) {
      log.trace("setClassTree "+value);
    }
    this.classTree = value;
    reset();
  }
  
  public void setTopNode(ClassTree.Node value) {
    if (log.isTraceEnabled()) {
      log.trace("setTopNode "+value);
    }
    this.topNode = value;
    reset();
  }
  
  /**
   * Setting rows to null is the only cache flag: load rebuilds exactly when rows is null.
   */
  private void reset() {
    if (log.isTraceEnabled()) {
      log.trace("reset");
    }
    rows = null;
  }
  
  /**
   * Returns 0 when the table has no rows, even if a span is set, so empty tables show no columns.
   */
  public int getColumnCount() {
    load(null);
    if (rows.size() == 0) return 0;
    return columnCount;
  }
  
  /**
   * Names step one month at a time from the span start, giving one label per column, such as
   * January, February and so on through the end month.
   */
  public String [] getColumnNames() {
    load(null);
    if (rows.size() == 0) return new String [] {};
    YearMonth month = span.getStart();
    String [] names = new String[columnCount];
    for (int i = 0; i < columnCount; i++) {
      names[i] = month.toString();
      month = month.plusMonths(1);
    }
    return names;
  }
  
  public int getRowCount() {
    load(null);
    return rows.size();
  }
  
  public SalesRow getRow(int index) {
    load(null);
    return rows.get(index);
  }
 
  /**
   * Fills rows once and reuses them until a setter resets them; progRoot is marked done on every
   * path, including the cached and empty cases.
   */
  public void load(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    if (rows != null) {
      progRoot.done(); return;
    }
    
    if (log.isTraceEnabled()) {
      log.trace("ensure "+(rows != null)+", "+(span != null)+", "+(classTree != null));
    }
    
    // spanもclassTreeも設定されていなければ何も出来ない。
    if (span == null || classTree == null) {
      // An empty list is cached here, so later getters report zero rows instead of failing on a
      // null list.
      rows = new ArrayList<>();
      progRoot.done(); return;
    }
    
    // Rows are built under topNode when one is set, otherwise under the tree root.
    SumRowBuilder nodeCounter = new SumRowBuilder(topNode == null ? classTree.getRoot() : topNode);
      
    Long [] goodsIdsParam = null;
    
    // 商品に対してフィルタリングしなければならない場合。Long [] で条件を指定する。
    if (topNode != null && topNode != classTree.getRoot()) {
      Set<Long> targetIds = nodeCounter.getItemIds();
      // The goods-id filter is passed only when the id set is no larger than
      // session.getUpdateCount(); otherwise every goods row comes back and the callbacks drop
      // goods that map to no row.
      if (targetIds.size() <= session.getUpdateCount()) {
        goodsIdsParam = nodeCounter.getItemIds().toArray(new Long[]{});
      }
    }
    
    // Two progress steps: the first is last year's monthly sums for the whole span at year index
    // 1, and the second is this year's sums chosen by the branch below.
    ProgressInfo progArray = progRoot.addChild(null, 2);
    // 昨年は月のみ
    accumulateMonthly(progArray.addChild(null, 1), goodsIdsParam, nodeCounter, 1, prevYearSpan, 0);
    
    YearMonth startMonth = span.getStart();
    YearMonth endMonth = span.getEnd();
    
    // A span that ends before the current month needs only monthly sums; a span that includes the
    // current month is split into past months, the current month by day, and later months.
    if (endMonth.compareTo(currentMonth) < 0) {
      // 日集計は不要、全月集計
      accumulateMonthly(progArray.addChild(null, 1), goodsIdsParam, nodeCounter, 0, span, 0);
    } else if (currentMonth.compareTo(startMonth) < 0) {
      // 集計期間が今月より後。日集計不要
      accumulateMonthly(progArray.addChild(null, 1), goodsIdsParam, nodeCounter, 0, prevYearSpan, 0);
    } else {
      // 月、日どちらも集計
      ProgressInfo divided = progArray.addChild(null, 3);
      // 昨月までを月集計
      YearMonth prevMonth = currentMonth.plusMonths(-1);
      // With the current month at March and the span starting in January, prevMonth is February,
      // so the first monthly query covers January–February at offset 0.
      YearMonth nextMonth = currentMonth.plusMonths(1);
      // 月集計とは言え、集計期間が一ヶ月未満だと処理しない。
      if (startMonth.compareTo(prevMonth) <= 0) {
        accumulateMonthly(divided.addChild(null, 1), goodsIdsParam, nodeCounter, 0, new MonthSpan(startMonth, prevMonth), 0);
      } else {

        // Counts the skipped step so the three-part progress still reaches its total.
        divided.inc();
      }

      // 今月日集計
      accumulateDaily(divided.addChild(null, 1), goodsIdsParam, nodeCounter);

      // 残り月集計 : 来月から集計対象終月まで。期間が一ヶ月未満なら集計しない
      if (nextMonth.compareTo(endMonth) <= 0) {
        // The offset places these rows after the current month; with a January start and an April
        // nextMonth, monthsSince gives 3, so a row for the first month of the queried span lands
        // in column 3.
        accumulateMonthly(divided.addChild(null, 1), goodsIdsParam, nodeCounter, 0, new MonthSpan(
                new YearMonth(nextMonth.getYear() - 1, nextMonth.getMonth()),
                new YearMonth(endMonth.getYear() - 1, endMonth.getMonth())
                ), nextMonth.monthsSince(startMonth));
      } else {
        divided.inc();
      }
    }
    
    // 階層型である場合、ノードレベルに応じてインデントされるのだが、一番上位を除外する。
    rows = nodeCounter.listRows(1);
    progRoot.done();
  }
  
  /**
   * 月次集計を取得する
   */
  @SuppressWarnings("serial")
  private void accumulateMonthly(final ProgressInfo progRoot, Long [] goodsIdsParam, final SumRowBuilder nodeCounter, final int yearIndex, MonthSpan monthSpan, final int monthOffset) {
    // yearIndex selects which half of each cell is added to, and monthOffset shifts the column
    // computed from the query's own span start.
    if (log.isTraceEnabled()) {
      log.trace("getMonthlySum "+yearIndex+", "+monthSpan+", "+monthOffset);
    }
    // Restricts to monthly summary records dated inside monthSpan, and to the given goods when an
    // id array is passed.
    Session.Where where = new Session.Where();
    where.andWhere("sgd_range="+SumRange.MONTH.ordinal());
    where.andWhere("sgd_date between ? and ?");
    if (goodsIdsParam != null) {
      where.andWhere("sgd_goods_id in ([)");
    }

    StringBuilder sql = new StringBuilder();
    sql.append("select sgd_goods_id, sum(sgd_sales_price), sum(sgd_cost_price), sum(sgd_gross_profit), sum(sgd_customers), sgd_date");
    sql.append(" from gs_sales_goods_detail_sum");
    sql.append(where.toString());
    sql.append("group by sgd_goods_id, sgd_date");

    // Binds the first day of the start month and the last day of the end month; the third value is
    // null when no goods filter applies.
    session.queryAsync(progRoot, sql.toString(), 
        new Object[] {monthSpan.getStart().getFirstDay(), monthSpan.getEnd().getLastDay(), goodsIdsParam}, new QueryResult.RowCallback() {

      @Override
      public void onRow(QueryResult qr) {

        Long goodsId = (Long)qr.getObject(0);
        SalesRow [] rows = nodeCounter.rowsForItem(goodsId);
        // Goods that belong to no row are ignored.
        if (rows.length == 0) return;

        GsPrice salesPrice = new GsPrice(qr.getNumber(1));
        GsPrice costPrice = new GsPrice(qr.getNumber(2));
        GsPrice grossProfit = new GsPrice(qr.getNumber(3));
        int customers = qr.getInt(4);
        EDate date = qr.getDate(5);  

        // Column is the record's month counted from monthSpan's start plus monthOffset; getCell
        // grows the row as needed, so an index past columnCount adds a cell rather than failing.
        int index = new YearMonth(date).monthsSince(monthSpan.getStart()) + monthOffset;
        // A goods item can map to several rows, and each of those rows gets the same amounts
        // added.
        for (SalesRow row:rows) {
          ElementSums cell = row.getCell(index);
          cell.addAt(SummaryItem.SALES_INCL_TAX, yearIndex, salesPrice);
          cell.addAt(SummaryItem.COST_EXCL_TAX, yearIndex, costPrice);
          cell.addAt(SummaryItem.GROSS_PROFIT, yearIndex, grossProfit);
          cell.addAt(SummaryItem.CUSTOMERS, yearIndex, customers);
        }
      }
    });
  }

  /**
   * 日次集計を取得する。
   */
  @SuppressWarnings("serial")
  private void accumulateDaily(ProgressInfo progRoot, Long [] goodsIdsParam, final SumRowBuilder nodeCounter) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // Column of the current month within the span; all daily figures are added into this one cell.
    final int monthIndex = currentMonth.monthsSince(span.getStart());

    // 今月日集計、1日から今日手前まで
    if (1 < today.getDay()) {
      // Runs only after the 1st of the month, because the range ends at yesterday and would be
      // empty on day 1.
      Session.Where where = new Session.Where();
      where.andWhere("sgd_range="+SumRange.DAY.ordinal());
      where.andWhere("sgd_date between ? and ?");
      if (goodsIdsParam != null) {
        where.andWhere("sgd_goods_id in ([)");
      }
      StringBuilder sql = new StringBuilder();
      sql.append("select sgd_goods_id, sum(sgd_sales_price), sum(sgd_cost_price), sum(sgd_gross_profit), sum(sgd_customers)");
      sql.append(" from gs_sales_goods_detail_sum");
      sql.append(where.toString());
      sql.append("group by sgd_goods_id");
      // Covers the first of the current month through yesterday; rows are grouped by goods only,
      // so each goods adds one total.
      session.queryAsync(progRoot, sql.toString(), new Object[] { currentMonth.getFirstDay(), today.plusDays(-1), goodsIdsParam },
              new QueryResult.RowCallback() {

        @Override
        public void onRow(QueryResult qr) {

          Long goodsId = (Long) qr.getObject(0);

          SalesRow[] rows = nodeCounter.rowsForItem(goodsId);
          if (rows.length == 0) {
            return;
          }

          GsPrice salesPrice = new GsPrice(qr.getNumber(1));
          GsPrice costPrice = new GsPrice(qr.getNumber(2));
          GsPrice grossProfit = new GsPrice(qr.getNumber(3));
          int customers = qr.getInt(4);

          for (SalesRow row : rows) {
            ElementSums cell = row.getCell(monthIndex);
            cell.addAt(SummaryItem.SALES_INCL_TAX, 0, salesPrice);
            cell.addAt(SummaryItem.COST_EXCL_TAX, 0, costPrice);
            cell.addAt(SummaryItem.GROSS_PROFIT, 0, grossProfit);
            cell.addAt(SummaryItem.CUSTOMERS, 0, customers);
          }

        }
      });
    }

    // 閏年対策:2月29日を除いて、昨年の今日から昨年同月末日まで
    // 除いた場合、本年分はダミーの0値
    if (!(today.getMonth() == 2 && today.getDay() == 29)) {
      // This block runs on every day except February 29.
      Session.Where where = new Session.Where();
      where.andWhere("sgd_range="+SumRange.DAY.ordinal());
      where.andWhere("sgd_date between ? and ?");
      if (goodsIdsParam != null) {
        where.andWhere("sgd_goods_id in ([)");
      }
      StringBuilder sql = new StringBuilder();
      sql.append("select sgd_goods_id, sum(sgd_sales_price), sum(sgd_cost_price), sum(sgd_gross_profit), sum(sgd_customers)");
      sql.append(" from gs_sales_goods_detail_sum");
      sql.append(where.toString());
      sql.append("group by sgd_goods_id");
      // Covers the same day one year ago through the last day of that month one year ago.
      session.queryAsync(progRoot, sql.toString(), new Object[] { today.plusYears(-1), currentMonth.plusYears(-1).getLastDay(), goodsIdsParam },
              new QueryResult.RowCallback() {

        @Override
        public void onRow(QueryResult qr) {
          Long goodsId = (Long) qr.getObject(0);

          SalesRow[] rows = nodeCounter.rowsForItem(goodsId);
          if (rows.length == 0) {
            return;
          }

          GsPrice salesPrice = new GsPrice(qr.getNumber(1));
          GsPrice costPrice = new GsPrice(qr.getNumber(2));
          GsPrice grossProfit = new GsPrice(qr.getNumber(3));
          int customers = qr.getInt(4);

          for (SalesRow row : rows) {
            ElementSums cell = row.getCell(monthIndex);
            cell.addAt(SummaryItem.SALES_INCL_TAX, 0, salesPrice);
            cell.addAt(SummaryItem.COST_EXCL_TAX, 0, costPrice);
            cell.addAt(SummaryItem.GROSS_PROFIT, 0, grossProfit);
            cell.addAt(SummaryItem.CUSTOMERS, 0, customers);
          }
        }
      });
    }
    // Marks the daily step done even when both queries were skipped.
    progRoot.done();
  }

  /**
   * 成長率グラフを生成する。
   * 縦軸：成長率
   * 横軸：日付
   * 系列：前年、今年、成長率
   * 一行目のみとする。
   */
  public RangeChart<String> createGrowthChart() {
    // getColumnNames triggers load, so the domain matches the loaded columns.
    Domain <String>timeDomain = new Domain<String>("年月", getColumnNames());
    RangeChart<String> model = new RangeChart<String>("合計推移　"+getSpan(), timeDomain);
    // Returns null when there are no rows; only the first row is charted.
    if (getRowCount() == 0) return null;
    SalesRow row = getRow(0);

    ValueDef valueDef;
    ValueModel <String,String> valueModel;
    
    // 前年と今年
    valueDef = new ValueDef("金額");
    valueModel = new ValueModel<>(null, timeDomain, new ValueDefSet(valueDef));
    int seriesIndex;
    seriesIndex = 0;
    valueModel.setSample(seriesIndex, "前年");
    for (int x = 0; x < timeDomain.count(); x++) {
      // Year index 1 is last year's sales, shown as the first bar series.
      valueModel.setCellValue(seriesIndex, x, valueDef, row.getCell(x).getValueAt(SummaryItem.SALES_INCL_TAX, 1));
    }
    seriesIndex = 1;
    valueModel.setSample(seriesIndex, "本年");
    for (int x = 0; x < timeDomain.count(); x++) {
      valueModel.setCellValue(seriesIndex, x, valueDef, row.getCell(x).getValueAt(SummaryItem.SALES_INCL_TAX, 0));
    }
    model.add(valueModel, ChartKind.BAR);

    // 成長率
    valueDef = new ValueDef("成長率(%)");
    valueModel = new ValueModel<>(null, timeDomain, new ValueDefSet(valueDef));
    valueModel.setSample(0, "成長率");
    for (int x = 0; x < timeDomain.count(); x++) {
      ElementSums cell = row.getCell(x);
      SummaryItem element = SummaryItem.SALES_INCL_TAX;

      // Growth is (new − old) / old × 100; with old 200 and new 250 the value is 25.0.
      double yearOld = cell.getValueAt(element, 1);
      double yearNew = cell.getValueAt(element, 0);
      Double value = null;
      if (yearOld != 0) {
        value = (yearNew-yearOld) / yearOld * 100.0;
      }
      // Months with zero sales last year get no point, which also avoids dividing by zero.
      if (value == null) continue;
      valueModel.setCellValue(0, x, valueDef, value);
    }
    model.add(valueModel, ChartKind.LINE);
    return model;
  }


  /**
   * 推移グラフモデルを取得する。
   */
  public ValueModel<String,String> createGeneralChart() {
    load(null);
    
    if (log.isTraceEnabled()) log.trace("getGenralChartModel");
    
    StringBuilder s = new StringBuilder();
    s.append("実績・予測　"+getSpan());
    
    // 項目を数値系列とする
    SummaryItem [] elementArray = elements.toArray();
    // One value definition per summary item, using the item title as both arguments.
    ValueDefSet defs = new ValueDefSet(
        new Converter<SummaryItem, ValueDef>(ValueDef.class) {
          @Override
          public ValueDef convert(SummaryItem e) {
            return new ValueDef(e.title, e.title);
          }
        }.toTypedArray(elements.toArray())
    );

    // 列名をX軸とする
    String [] columnNames = getColumnNames();
    Domain <String>timeDomain = new Domain<String>("", columnNames);
    // モデルを作成する。
    ValueModel<String,String> chartModel = new ValueModel<>(s.toString(), timeDomain, defs);

    // 行がサンプルとなる
    try {
      // Each table row becomes one sample, named with its indented label.
      for (int row = 0; row < getRowCount(); row++) {
        SalesRow sumRow = getRow(row);
        if (log.isTraceEnabled()) log.trace("row:"+row+", "+sumRow.name);
        
        // サンプル名、小計を出力
        chartModel.setSample(row, sumRow.getIndentedName());

        // 各項目を出力
        for (int i = 0; i < elementArray.length; i++) {
          // Sample-level values are the row totals for each item, taken from SalesRow.getTotal.
          chartModel.setValueAt(row, i, sumRow.getTotal().getValue(elementArray[i]));
        }

        // 各列の数値を出力
        for (int col = 0; col < timeDomain.count(); col++) {
          Double [] ds = new Double[elementArray.length];
          for (int i = 0; i < elementArray.length; i++) {
            ElementSums cell = sumRow.getCell(col);
            SummaryItem element = elementArray[i];

            // Cell values are the year-over-year growth percent per item, computed as in
            // createGrowthChart; cells with zero last-year value are left unset.
            double yearOld = cell.getValueAt(element, 1);
            double yearNew = cell.getValueAt(element, 0);
            Double value = null;
            if (yearOld != 0) {
              value = (yearNew-yearOld) / yearOld * 100.0;
            }
            if (log.isTraceEnabled()) {
              log.trace("col:"+col+", "+yearOld+", "+yearNew+", "+value);
            }
            if (value == null) continue;
            chartModel.setCellValueAt(row, col, i, (double)value);
          }
        }
      }
      return chartModel;
    } catch (ValueModel.TooManyRowsException e) {
    }
    return chartModel;
  }

}
