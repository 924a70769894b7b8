/*
 * Turns a goods' price without tax into its value with tax on a date (and back), by the
 * consumption tax rates in force then. A non-taxable goods has no tax. A selling price of goods
 * whose selling price has no fraction is rounded to whole money by the trade setting's rounding;
 * other prices keep the fraction of the tax calculation.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tax.RoundingType;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.util.EDate;

/**
 * 商品価格の税計算
 */
public class PriceCalculator {

  private final GsConsumptionTax tax;
  private final RoundingType roundingType;
  private final PriceDivision division;
  private final boolean nontaxable;
  private final boolean fracSelling;

  public PriceCalculator(GsConsumptionTax tax, RoundingType roundingType, PriceDivision division,
      boolean nontaxable, boolean fracSelling) {
    this.tax = tax;
    this.roundingType = roundingType;
    this.division = division;
    this.nontaxable = nontaxable;
    this.fracSelling = fracSelling;
  }

  /** 販売価格で小数点以下が無効なら税込金額を丸める */
  private boolean rounds() {
    return division == PriceDivision.SELLING && !fracSelling;
  }

  /** 税抜価格から、その日の税込・税抜の組を求める */
  public Price valueOf(GsPrice excPrice, EDate date) {
    if (nontaxable) return new Price(excPrice, excPrice);
    GsPrice incPrice;
    if (rounds()) incPrice = tax.getTaxed(date, excPrice, roundingType).toPrice();
    else incPrice = tax.priceWithTax(date, excPrice);
    return new Price(incPrice, excPrice);
  }

  /** 税込価格から、その日の税抜価格を求める */
  public GsPrice exclPriceOf(GsPrice incPrice, EDate date) {
    if (nontaxable) return incPrice;
    return tax.excludeTax(date, incPrice);
  }
}
