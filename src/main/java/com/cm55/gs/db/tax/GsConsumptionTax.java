/*
 * Keeps the consumption-tax rate schedule as two parallel arrays, where dates[i] is the first day
 * on which rates[i] percent applies, and converts prices between tax-exclusive and tax-inclusive
 * forms for a given day. Every calculation goes through getRate, which binary-searches the dates
 * and remembers the last date asked for. The static *Of helpers load the schedule from a Session
 * through DbUtil on each call and then delegate to the instance methods. setSlots replaces the
 * schedule and sorts it by date, which the search needs.
 */
package com.cm55.gs.db.tax;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 消費税率データ
 * 
 */
@Persistent
public class GsConsumptionTax implements Serializable {

  private static final long serialVersionUID = 9130613620853575796L;

  private static final Logger logger = LoggerFactory.getLogger(GsConsumptionTax.class);

  /** 開始日の配列 */
  public EDate dates[];
  /** 消費税率 */
  public int rates[];

  /** 前回のキャッシュ */
  transient private EDate cachedDate;
  /**
   * Cache of the last lookup. It is transient, so a deserialized instance starts with cachedDate
   * null and its first getRate call searches.
   */
  transient private int cachedRate;

  /**
   * Default schedule: a single slot from DefaultValues.MIN_DATE at 5 percent, so every date
   * resolves to 5.
   */
  public GsConsumptionTax() {
    dates = new EDate[] {DefaultValues.MIN_DATE};
    rates = new int[] {5};
  }

  /**
   * The arrays are stored as given. The dates must be ascending and the same length as rates for
   * getRate to work.
   */
  public GsConsumptionTax(EDate[] dates, int[] rates) {
    this.dates = dates;
    this.rates = rates;
  }

  /** ある日付における消費税率を取得する */
  public int getRate(EDate date) {
    // Repeated lookups for an equal date skip the search. setSlots clears this cache whenever the
    // schedule changes.
    if (date.equals(cachedDate)) {
      return cachedRate;
    }
    int idx = Arrays.binarySearch(dates, date);
    // A miss gives -(insertionPoint)-1, and stepping back one slot picks the latest start date
    // before the day. For example, with dates {MIN, D1} and rates {5, 8}, a day after D1 has
    // insertion point 2, so idx becomes 1 and the rate is 8. A day before the first date keeps idx
    // 0.
    if (idx < 0) {
      idx = -idx - 1;
      if (idx != 0) idx--;
    }
    // A clone is kept as the cache key rather than the caller's own instance.
    cachedDate = (EDate) date.clone();
    cachedRate = rates[idx];
    return cachedRate;
  }

  /** 外税:税額計算 */
  public GsPrice taxAmount(EDate date, GsPrice excPrice) {
    // For example, 1000 at 8 percent gives 1000*8/100 = 80.
    return excPrice.multiply(getRate(date)).divide(100);
  }

  /** 外税:税込計算 */
  public GsPrice priceWithTax(EDate date, GsPrice excPrice) {
    // For example, 1000 at 8 percent gives 1000*108/100 = 1080. No rounding to money happens here.
    return excPrice.multiply(100 + getRate(date)).divide(100);
  }

  /** 外税:税込価格を指定の丸め方で金額にする */
  public GsMoney getTaxed(EDate date, GsPrice excPrice, RoundingType type) {
    // The inclusive price is computed unrounded first. The rounding type then chooses whether it
    // is truncated, rounded or raised to a money amount.
    GsPrice priceWithTax = priceWithTax(date, excPrice);
    GsMoney taxed = null;
    switch (type) {
      case FLOOR:
        taxed = priceWithTax.floorToMoney();
        break;
      case ROUND:
        taxed = priceWithTax.roundToMoney();
        break;
      case CEIL:
        taxed = priceWithTax.ceilToMoney();
        break;
      default:
        assert false;
        break;
    }
    if (logger.isTraceEnabled()) logger.trace("getTaxed " + date + ","
        + type + "," + excPrice + "," + taxed);
    return taxed;
  }

  /** 内税:税額計算 */
  public GsPrice extractTax(EDate date, GsPrice incPrice) {
    int rate = getRate(date);
    // Tax inside an inclusive price is price*rate/(100+rate). For example, 1080 at 8 percent gives
    // 1080*8/108 = 80.
    return incPrice.multiply(rate).divide(100 + rate);
  }

  /** 内税:税抜計算 */
  public GsPrice excludeTax(EDate date, GsPrice incPrice) {
    // Subtracting the extracted tax keeps tax plus exclusive price equal to the given inclusive
    // price, for example 1080 - 80 = 1000.
    return incPrice.subtract(extractTax(date, incPrice));
  }

  /** 開始日と税率の組 */
  public static class Slot implements Comparable<Slot> {
    public Slot(EDate date, int rate) {
      this.date = date;
      this.rate = rate;
    }

    public EDate date;
    public int rate;

    /**
     * Ordering is by date only, and setSlots sorts on it.
     */
    @Override
    public int compareTo(Slot that) {
      return this.date.compareTo(that.date);
    }
  }

  /**
   * Pairs dates[j] with rates[j] in their current order. The slots share the EDate objects with
   * this instance.
   */
  public ArrayList<Slot> toSlotList() {
    ArrayList<Slot> result = new ArrayList<Slot>();
    for (int j = 0; j < dates.length; j++) {
      result.add(new Slot(dates[j], rates[j]));
    }
    return result;
  }

  /** 配列に変更する */
  public void setSlots(ArrayList<Slot> slotList) {
    if (logger.isTraceEnabled()) logger.trace("purSlotList " + slotList.size());
    // The list must hold at least one slot, because slots[0] is read without a check. Sorting by
    // date restores the ascending order that getRate's binary search needs.
    Slot[] slots = slotList.toArray(new Slot[] {});
    Arrays.sort(slots);
    EDate prevDate = slots[0].date;
    int prevRate = slots[0].rate;
    // With assertions enabled, adjacent slots must differ in both date and rate.
    for (int j = 1; j < slots.length; j++) {
      assert !prevDate.equals(slots[j].date);
      assert prevRate != slots[j].rate;
      prevDate = slots[j].date;
      prevRate = slots[j].rate;
    }

    dates = new EDate[slots.length];
    rates = new int[slots.length];
    // Clears the cache so getRate cannot return a rate from the old schedule.
    cachedDate = null;
    for (int i = 0; i < slots.length; i++) {
      dates[i] = slots[i].date;
      rates[i] = slots[i].rate;
      if (logger.isTraceEnabled()) logger.trace(" " + i + ":" + dates[i] + ", " + rates[i]);
    }
  }

  /** sessionから消費税率データを取得する */
  static public GsConsumptionTax loadFromSession(Session session) {
    return DbUtil.getInstance(session, GsConsumptionTax.class, true);
  }

  /** sessionからその日付における消費税率を求める */
  static public int rateOf(Session session, EDate date) {
    GsConsumptionTax gst = DbUtil.getInstance(session, GsConsumptionTax.class, true);
    return gst.getRate(date);
  }

  /** sessionの税率でその日付における税込価格を求める */
  static public GsPrice priceWithTaxOf(Session session, EDate date, GsPrice price) {
    return loadFromSession(session).priceWithTax(date, price);
  }

  /** sessionの税率でその日付における税込金額を丸めて求める */
  static public GsMoney taxedOf(Session session, EDate date, GsPrice excPrice,
      RoundingType type) {
    return loadFromSession(session).getTaxed(date, excPrice, type);
  }

  /** sessionの税率でその日付における外税の税額を求める */
  static public GsPrice taxAmountOf(Session session, EDate date, GsPrice excPrice) {
    return loadFromSession(session).taxAmount(date, excPrice);
  }

  /** sessionの税率でその日付における内税の税額を求める */
  static public GsPrice extractTaxOf(Session session, EDate date, GsPrice incPrice) {
    return loadFromSession(session).extractTax(date, incPrice);
  }

  /** sessionの税率でその日付における税抜価格を求める */
  static public GsPrice excludeTaxOf(Session session, EDate date, GsPrice incPrice) {
    return loadFromSession(session).excludeTax(date, incPrice);
  }

  /** 品物について、その日における税法に従う価格を計算する */
  static public Price goodsPriceOf(Session session, Goods goods, EDate date,
      GsPrice bodyPrice, boolean noFracTaxed) {
    // セッションから取得する
    GsConsumptionTax ct = loadFromSession(session);
    GsPrice totalPrice;
    if (noFracTaxed) {
      // 取引設定の丸め方で税込金額を求める
      GsCustTradeSetting tc = GsCustTradeSetting.load(session);
      // With noFracTaxed, the inclusive price is rounded to money using the trade setting's tax
      // rounding and then turned back into a price. Otherwise the unrounded inclusive price is
      // kept.
      totalPrice = ct.getTaxed(date, bodyPrice, tc.getTaxRound()).toPrice();
    } else {
      totalPrice = ct.priceWithTax(date, bodyPrice);
    }
    // The result pairs the inclusive total with the untaxed body price.
    return new Price(totalPrice, bodyPrice);
  }
}
