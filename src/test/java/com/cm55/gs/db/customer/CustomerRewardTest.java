/*
 * The point rules of CustomerReward.Setting: points for a price (fraction cut off, none when the
 * amount per point is not set), which months or years of points are still valid, and when the
 * points of a period run out; a lifetime of 0 never expires.
 */
package com.cm55.gs.db.customer;

import static org.junit.Assert.*;

import com.cm55.gs.db.customer.CustomerReward.MonthPeriod;
import com.cm55.gs.db.customer.CustomerReward.PeriodUnit;
import com.cm55.gs.db.customer.CustomerReward.Setting;
import com.cm55.gs.db.customer.CustomerReward.YearPeriod;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.EDate;
import com.cm55.util.YearMonth;

import org.junit.Test;

public class CustomerRewardTest {

  @Test
  public void pointsForAPriceCutTheFraction() {
    Setting setting = new Setting();
    setting.perAmount = 100;
    assertEquals(12, setting.calcPointsFor(new GsPrice(1299)).toInteger().intValue());
    setting.perAmount = 0;
    assertTrue(setting.calcPointsFor(new GsPrice(1299)).isZero());
  }

  @Test
  public void pointsRunOutAfterTheirLifetime() {
    Setting setting = new Setting();
    setting.setUnit(PeriodUnit.MONTHLY);
    setting.lifetime = 3;
    YearMonth now = new YearMonth();
    assertEquals(new MonthPeriod(now.plusMonths(-2)), setting.getEarliestPeriod());
    assertTrue(setting.isPeriodValid(new MonthPeriod(now.plusMonths(-2))));
    assertFalse(setting.isPeriodValid(new MonthPeriod(now.plusMonths(-3))));
    assertEquals(new MonthPeriod(now.plusMonths(2)), setting.getExpiringPeriod(new MonthPeriod(now)));

    setting.setUnit(PeriodUnit.YEARLY);
    setting.lifetime = 2;
    int year = new EDate().getYear();
    assertTrue(setting.isPeriodValid(new YearPeriod(year - 1)));
    assertFalse(setting.isPeriodValid(new YearPeriod(year - 2)));

    setting.lifetime = 0;
    assertNull(setting.getEarliestPeriod());
    assertTrue(setting.isPeriodValid(new YearPeriod(year - 50)));
  }
}
