/*
 * Turns a tax-exclusive price into a Price that holds both the total and the original amount. The
 * fields set by the constructor choose the path: nontaxable skips tax, and selling prices without
 * fractions are rounded to money units. excludeTax goes the other way through the same tax object.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tax.RoundingType;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.util.EDate;

/**
 * 商品価格を計算する
 * <br>
 * 消費税、丸め情報により、本体価格から消費税、税込価格を算出する。
 *
 */
public class GoodsPricer {

  public GsConsumptionTax consumptionTax;
  public RoundingType roundingType;
  public PriceDivision priceDivision;
  /**
   * When true, the total gets no tax added.
   */
  public boolean nontaxable;
  /**
   * When true, selling prices keep fractions instead of being rounded.
   */
  public boolean fracSelling;
  
  public GoodsPricer() {
  }
  
  public GoodsPricer(GsConsumptionTax consumptionTax, RoundingType roundingType,
      PriceDivision priceDivision, boolean nontaxable,
      boolean fracSelling) {
    this.consumptionTax = consumptionTax;
    this.roundingType = roundingType;
    this.nontaxable = nontaxable;
    this.priceDivision = priceDivision;
    this.roundingType = roundingType;
    this.priceDivision = priceDivision;  
    this.fracSelling = fracSelling;
  }
  
  /**
   * 消費税抜き価格から、各種価格情報を計算する
   * @param excPrice 消費税抜き価格
   * @return 各種の価格情報返す
   */
  public Price calcPrices(GsPrice excPrice, EDate date) {
    GsPrice total;
    
    // Rounding applies only to selling prices with fracSelling false, and buying prices always
    // keep the unrounded value. Example: a nontaxable selling price with fractions and fracSelling
    // false goes through ceilToMoney.
    if (nontaxable) {
      // 非課税
      if (priceDivision == PriceDivision.SELLING && !fracSelling) {
        // 端数無しの場合、金額単位に丸める。
        total = excPrice.ceilToMoney().toPrice();
      } else {
        total = excPrice;
      }
    } else {
      // 課税
      if (priceDivision == PriceDivision.SELLING && !fracSelling) {
        // 端数無しの場合、丸め処理を行う。
        total = consumptionTax.getTaxed(date, excPrice, roundingType).toPrice();
      } else {
        // No rounding type is passed here, so the taxed value keeps its fractions.
        total = consumptionTax.priceWithTax(date, excPrice);
      }
    }
    
    // 価格情報を構築して返す。
    return new Price(total, excPrice);
  }

  /**
   * Needs consumptionTax to be set, since it is used without a check.
   */
  public GsPrice excludeTax(GsPrice incPrice, EDate date) {
    return consumptionTax.excludeTax(date, incPrice);
  }
  
}
