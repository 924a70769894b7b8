/*
 * Prices of goods with consumption tax: the rate in force on a date, the selling price with tax
 * rounded to whole money by the trade setting's rounding, prices that keep their fraction,
 * goods without tax, and the price without tax taken back out of a price with tax.
 */
package com.cm55.gs.db.goods;

import static org.junit.Assert.*;

import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tax.RoundingType;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.Price;
import com.cm55.util.EDate;

import org.junit.Test;

/**
 * Tests GoodsPricer and GsConsumptionTax against one fixed rate table, using the days just before
 * and on the change from 8% to 10%. The selling helper builds a SELLING pricer from a price
 * without tax. Its flags choose between goods without tax and prices that keep their fraction.
 */
public class GoodsPricerTest {

  private static final EDate BEFORE = new EDate(2019, 9, 30);
  private static final EDate AFTER = new EDate(2019, 10, 1);

  /**
   * The rates are 5% from 1997-04-01, 8% from 2014-04-01 and 10% from 2019-10-01.
   */
  private final GsConsumptionTax tax = new GsConsumptionTax(
      new EDate[] {new EDate(1997, 4, 1), new EDate(2014, 4, 1), new EDate(2019, 10, 1)},
      new int[] {5, 8, 10});

  /**
   * The price passed in is the price without tax, and it is priced as of the given date.
   */
  private Price selling(RoundingType rounding, boolean nontaxable, boolean frac, double exc, EDate date) {
    return new GoodsPricer(tax, rounding, PriceDivision.SELLING, nontaxable, frac)
        .calcPrices(new GsPrice(exc), date);
  }

  @Test
  public void rateInForceOnDate() {
    assertEquals(8, tax.getRate(BEFORE));
    assertEquals(10, tax.getRate(AFTER));
    // A date before the first entry still gets the first rate, 5.
    assertEquals(5, tax.getRate(new EDate(1990, 1, 1)));
  }

  @Test
  public void sellingPriceRoundedToMoney() {
    // 98 + 10% = 107.8
    assertEquals(new GsPrice(108), selling(RoundingType.ROUND, false, false, 98, AFTER).getTotal());
    assertEquals(new GsPrice(107), selling(RoundingType.FLOOR, false, false, 98, AFTER).getTotal());
    assertEquals(new GsPrice(108), selling(RoundingType.CEIL, false, false, 98, AFTER).getTotal());
    // 98 × 1.08 = 105.84 floors to 105. The body stays 98, so the tax is 105 − 98 = 7.
    Price p = selling(RoundingType.FLOOR, false, false, 98, BEFORE);   // 8%: 105.84
    assertEquals(new GsPrice(105), p.getTotal());
    assertEquals(new GsPrice(98), p.getBody());
    assertEquals(new GsPrice(7), p.getTax());
  }

  @Test
  public void fractionKeptAndNoTax() {
    assertEquals(new GsPrice(107.8), selling(RoundingType.FLOOR, false, true, 98, AFTER).getTotal());
    // With BUYING the total stays 107.8 even though the fraction flag is false, so rounding to
    // whole money applies to the selling price here.
    Price buying = new GoodsPricer(tax, RoundingType.FLOOR, PriceDivision.BUYING, false, false)
        .calcPrices(new GsPrice(98), AFTER);
    assertEquals(new GsPrice(107.8), buying.getTotal());
    // When the goods are without tax, the total equals the 98 passed in and the tax is zero,
    // whatever the rounding.
    Price free = selling(RoundingType.ROUND, true, false, 98, AFTER);
    assertEquals(new GsPrice(98), free.getTotal());
    assertTrue(free.getTax().isZero());
  }

  @Test
  public void priceWithoutTaxFromPriceWithTax() {
    GoodsPricer pricer = new GoodsPricer(tax, RoundingType.ROUND, PriceDivision.SELLING, false, false);
    // 108 / 1.08 = 100 before the change, and 110 / 1.10 = 100 after it.
    assertEquals(new GsPrice(100), pricer.excludeTax(new GsPrice(108), BEFORE));
    assertEquals(new GsPrice(100), pricer.excludeTax(new GsPrice(110), AFTER));
  }
}
