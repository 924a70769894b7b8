/*
 * Computes, for one calendar year and optionally one supplier, monthly buying totals, sales, cost
 * and month-end stock value, and builds a chart from them. Setting the supplier or year discards
 * the results. count, which getSlots and getChartData call, rebuilds them once by running the
 * buying, sales and inventory passes, each adding into the shared months array. Indexes 0 to 11
 * are January to December and index 12 holds the yearly total. A null supplier means every
 * supplier is included.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.bl.chart.ChartKind;
import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.inventory.GoodsInvRecord;
import com.cm55.gs.db.inventory.InventoryData;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.Set;

/**
 * 仕入先別サマリー
 */
public class SupplierAggregator {
 
  private static final Logger log = LoggerFactory.getLogger(SupplierAggregator.class);

  protected Session session;
  protected GsConsumptionTax consumptionTax;
  
  protected Supplier supplier;
  protected int year;
  protected EDate yearStart;
  protected EDate yearEnd;

  /**
   * Null until calculated and again after invalidate; otherwise holds MONTH_COUNT + 1 entries.
   */
  protected Slot[] months;

  public static final int MONTH_COUNT = 12;

  public SupplierAggregator(Session session) {
    this.session = session;

    // とりあえず年を合わせておく
    setYear(new EDate().getYear());
    
    // 消費税設定を取得しておく
    consumptionTax = GsConsumptionTax.loadFromSession(session);
  }

  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
    invalidate();
  }

  /**
   * The year's end is found as the next year's first day minus one day, so the range always covers
   * the whole year.
   */
  public void setYear(int year) {
    this.year = year;
    yearStart = new EDate(year, 1, 1);
    yearEnd = new EDate(year + 1, 1, 1).plusDays(-1);
    invalidate();
  }

  public int getYear() {
    return year;
  }

  /** 再計算フラグ */
  protected void invalidate() {
    months = null;
  }

  public Slot[] getSlots() {
    count(null);
    return months;
  }

  /**
   * Returns at once when results are cached. A null progress is replaced by a fresh one so the
   * passes can always report to it.
   */
  public void count(ProgressInfo prog) {

    if (months != null) return;
    if (prog == null) prog = new ProgressInfo();

    ProgressInfo monthProgs = prog.addChild(null, 4);

    months = new Slot[MONTH_COUNT + 1];
    for (int i = 0; i < months.length; i++) months[i] = new Slot();

    calcBuying(monthProgs.addChild("仕入集計", 1));
    calcSales(monthProgs.addChild("売上集計", 1));
    calcInventory(monthProgs.addChild("在庫集計", 1));

    // The total row adds up buying, gross and cost only, because accumulate does not touch stock,
    // so the total's stock stays zero.
    for (int i = 0; i < MONTH_COUNT; i++) {
      months[MONTH_COUNT].accumulate(months[i]);
    }

    prog.done();
  }

  protected void calcBuying(ProgressInfo prog) {
    if (log.isTraceEnabled()) log.trace("calcBuying ...");
    if (prog == null) prog = new ProgressInfo();

    Session.Where where = new Session.Where();
    // Without a supplier, no supplier condition is added and buying rows of every supplier count.
    if (supplier != null) {
      where.andWhere("GR.sbp_supplier_id=" + supplier.f_id);
    }
    where.andWhere("GR.sbp_charged_date between ? and ?");

    QueryResult result = session.queryResult("select GR.sbp_charged_date, GR.sbp_total_price, GR.sbp_buying_type from "
        + "gs_supp_buying_group GR" + where, yearStart, yearEnd);
    try {
      while (result.next()) {
        prog.activity();
        EDate chargedDate = result.getDate(0);
        GsPrice totalPrice = new GsPrice(result.getNumber(1));
        // The stored buying type is an ordinal into BuyingGroup.GroupKind.
        BuyingGroup.GroupKind buyingType = BuyingGroup.GroupKind.values()[result.getInt(2)];
        if (log.isTraceEnabled()) {
          if (chargedDate.compareTo(new EDate(2007, 12, 1)) >= 0) {
            log.trace("charged:" + chargedDate + ", price:" + totalPrice + ", type:" + buyingType);
          }
        }
        
        final GsPrice _totalPrice;
        // Returns and per-item deductions are negated so they reduce the month's buying: a
        // purchase of 1000 and a return of 200 leave 800.
        switch (buyingType) {
        case RETURN:
        case EACH_DEDUCTION:
          _totalPrice = totalPrice.negate();
          break;
        default:
          _totalPrice = totalPrice;
        }
        // The charged date's month selects the slot (January is index 0), and the integer form of
        // the amount is added.
        months[chargedDate.getMonth() - 1].buying = months[chargedDate.getMonth() - 1].buying.add(_totalPrice.toInteger());
      }
    } finally {
      result.close();
    }

    prog.done();
  }

  protected void calcSales(ProgressInfo _prog) {
    if (log.isTraceEnabled()) log.trace("calcSales... " + yearStart + "," + yearEnd);
    ProgressInfo prog = _prog != null ? _prog : new ProgressInfo();

    Session.Where where = new Session.Where();
    // Only monthly sum rows inside the year are read, with the goods' main supplier as the
    // optional supplier filter.
    if (supplier != null) {
      where.andWhere("GO.gds_main_supplier_id=" + supplier.f_id);
    }
    where.andWhere("GS.sgs_range=" + SumRange.MONTH.ordinal());
    where.andWhere("GS.sgs_date between ? and ?");

    QueryResult result = session.queryResult(
        "select GS.sgs_date, GS.sgs_gross_profit, GS.sgs_cost_price from "
            + "gs_sales_goods_sum GS left outer join gs_goods GO on GO.f_id=GS.sgs_goods_id" + where, yearStart, yearEnd);
    try {
      while (result.next()) {
        prog.activity();
        EDate date = (EDate) result.getObject(0);
        GsPrice grossProfit = new GsPrice(result.getNumber(1));
        GsPrice costPrice = new GsPrice(result.getNumber(2));
        Slot slot = months[date.getMonth() - 1];
        // Gross is the sale amount, rebuilt as profit plus cost: a profit of 300 on a cost of 700
        // adds 1000 to gross and 700 to cost.
        slot.gross = slot.gross.add(grossProfit.add(costPrice));
        slot.cost = slot.cost.add(costPrice);
      }
    } finally {
      result.close();
    }

    prog.done();
  }

  protected void calcInventory(ProgressInfo _prog) {
    ProgressInfo prog = _prog != null ? _prog : new ProgressInfo();

    // Null means no goods filter; otherwise only goods whose main supplier is this supplier count.
    Set<Long> goodsIds = null;
    if (supplier != null) {
      goodsIds = session.querySet("select f_id from gs_goods where gds_main_supplier_id=" + supplier.f_id);
    }

    GoodsInvRecord.GoodsInvRecordStore logStore = (GoodsInvRecord.GoodsInvRecordStore) session.getRelated(GoodsInvRecord.class);
    ProgressInfo subProg = prog.addChild(null, MONTH_COUNT);
    for (int i = 0; i < 12; i++) {
      subProg.inc();
      // 各月の末日
      EDate date = new EDate(year, i + 1, 1).plusMonths(1).plusDays(-1);
      InventoryData.DayData dayData = logStore.loadDayData(date);
      // A month without inventory data keeps a stock value of zero.
      if (dayData == null) continue;

      GsPrice total = GsPrice.ZERO;
      for (InventoryData.GoodsInv inv : dayData.goodsMap.values()) {
        if (goodsIds != null) {
          if (!goodsIds.contains(inv.goodsId)) continue;
        }
        total = total.add(inv.bodyPrice);
      }
      months[i].stock = total;
    }
    prog.done();
  }

  /**
   * One month's figures, or the year's total in the last slot; every value starts at zero.
   */
  public class Slot {
    private GsPrice buying = GsPrice.ZERO;
    private GsPrice gross = GsPrice.ZERO;
    private GsPrice cost = GsPrice.ZERO;
    private GsPrice stock = GsPrice.ZERO;
    public GsPrice getPurchase() {
      return buying;
    }

    public GsPrice getSales() {
      return gross;
    }

    public GsPrice getCost() {
      return cost;
    }

    public GsPrice getStock() {
      return stock;
    }

    public GsPrice getGrossProfit() {
      return gross.subtract(cost);
    }

    /**
     * Returns 0 when gross is zero; otherwise (gross - cost) * 100 / gross, so gross 1000 and cost
     * 700 give 30.
     */
    public double getMarginRate() {
      if (gross.isZero()) return 0;
      return gross.subtract(cost).mulDiv(100, gross).toDouble();
    }

    private void accumulate(Slot other) {
      buying = buying.add(other.buying);
      gross = gross.add(other.gross);
      cost = cost.add(other.cost);
    }

    @Override
    public String toString() {
      return buying + ", " + gross + ", " + cost;
    }
  }

  /**
   * Builds three series over the same twelve-month domain starting at the year's first month: bars
   * for buying, sales and gross profit, a line for stock, and a line for margin rate.
   */
  public RangeChart<?> getChartData() {
    count(null);

    Domain.MonthDomain domain = new Domain.MonthDomain("", new YearMonth(yearStart), MONTH_COUNT);
    RangeChart<YearMonth> model = new RangeChart<YearMonth>("", domain);

    {
      ValueModel<YearMonth, String> priceModel = new ValueModel<YearMonth, String>("", domain,
          new ValueDefSet.SimpleValueDefSet("仕入･売上･粗利金額"));
      try {
        priceModel.setSample(0, "仕入(別)");
        priceModel.setSample(1, "売上(別)");
        priceModel.setSample(2, "粗利");
        // Only the twelve monthly entries are charted; the total row is left out.
        for (int i = 0; i < MONTH_COUNT; i++) {
          Slot slot = months[i];
          priceModel.setCellValueAt(0, i, 0, slot.getPurchase().toDouble());
          priceModel.setCellValueAt(1, i, 0, slot.getSales().toDouble());
          priceModel.setCellValueAt(2, i, 0, slot.getGrossProfit().toDouble());
        }
      } catch (ValueModel.TooManyRowsException e) {
      }
      model.add(priceModel, ChartKind.BAR);
    }

    {
      ValueModel<YearMonth, String> priceModel = new ValueModel<YearMonth, String>("", domain,
          new ValueDefSet.SimpleValueDefSet("在庫金額"));
      try {
        priceModel.setSample(0, "在庫");
        for (int i = 0; i < MONTH_COUNT; i++) {
          Slot slot = months[i];
          priceModel.setCellValueAt(0, i, 0, slot.getStock().toDouble());
        }
      } catch (ValueModel.TooManyRowsException e) {
      }
      model.add(priceModel, ChartKind.LINE);
    }

    {
      ValueDefSet valueDefs = new ValueDefSet(new ValueDef("粗利率(%)"));
      ValueModel<YearMonth, String> priceModel = new ValueModel<YearMonth, String>("", domain, valueDefs);
      try {
        priceModel.setSample(0, "粗利率");
        for (int i = 0; i < MONTH_COUNT; i++) {
          Slot slot = months[i];
          priceModel.setCellValueAt(0, i, 0, slot.getMarginRate());
        }
      } catch (ValueModel.TooManyRowsException e) {
      }
      model.add(priceModel, ChartKind.LINE);
    }

    return model;
  }
}
