/*
 * Consumption tax rates as the tax setting screen changes them: after new rate periods are set,
 * a price is taxed at the rate of the new period, also for a date already asked before.
 */
package com.cm55.gs.db.tax;

import static org.junit.Assert.*;

import com.cm55.gs.DefaultValues;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.EDate;

import java.util.ArrayList;

import org.junit.Test;

public class GsConsumptionTaxTest {

  @Test
  public void newRatesApplyAfterTheyAreSet() {
    GsConsumptionTax tax = new GsConsumptionTax();
    EDate day = new EDate(2020, 4, 1);
    assertEquals(5, tax.getRate(day));

    ArrayList<GsConsumptionTax.Slot> slots = new ArrayList<>();
    slots.add(new GsConsumptionTax.Slot(DefaultValues.MIN_DATE, 5));
    slots.add(new GsConsumptionTax.Slot(new EDate(2019, 10, 1), 10));
    tax.setSlots(slots);

    assertEquals(10, tax.getRate(day));
    assertTrue(tax.priceWithTax(day, new GsPrice(1000)).equalsInt(1100));
  }
}
