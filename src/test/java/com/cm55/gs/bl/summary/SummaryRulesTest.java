/*
 * The rules sales summaries rest on: a record's date picks its columns (by day, by month, with a
 * twelve-month moving total), a row's total is the sum of its cells, gross margin is derived from
 * profit and cost, and a total row accumulates the rows under it.
 */
package com.cm55.gs.bl.summary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.util.EDate;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;

import org.junit.Test;

/**
 * A stub report supplies dated records, so the column placement, totals and accumulation of the
 * summary classes can be checked without a database.
 */
public class SummaryRulesTest {

  /** 日付と売上を与えられた通りに一行へ集計するレポート */
  static class DatedSales extends SummaryReport {
    /**
     * Each record is {EDate, amount}; the amount goes into the sum untyped.
     */
    final Object[][] records;
    DatedSales(Object[]... records) {
      // There is no session. The element list holds tax-inclusive sales and customers, and the
      // report name is "test".
      super(null, new ElementList(SummaryItem.SALES_INCL_TAX, SummaryItem.CUSTOMERS), "test");
      this.records = records;
    }
    /**
     * The override builds one row: each record adds its amount and one customer to every column
     * that indicesFor gives for its date, and the row list is then replaced by that row alone.
     */
    @Override protected void build(ProgressInfo progRoot) {
      SalesRow row = new SalesRow("row");
      for (Object[] rec: records) {
        // A date may map to several columns, as with a moving total, or to none.
        for (int index: indicesFor((EDate)rec[0])) {
          row.getCell(index).add(SummaryItem.SALES_INCL_TAX, rec[1]);
          row.getCell(index).add(SummaryItem.CUSTOMERS, 1);
        }
      }
      rows = new ArrayList<>();
      rows.add(row);
    }
  }

  @Test
  public void sumsByDayAndMonth() {
    // The span starts on 2024/03/30 and ends two days later on 04/01, so it crosses the month end
    // and has three day columns.
    EDate start = new EDate(2024, 3, 30);
    DatedSales daily = new DatedSales(
      new Object[] { start, 100 }, new Object[] { start.plusDays(2), 250 }, new Object[] { start.plusDays(2), 50 });
    daily.setDateSpan(new DateSpan(start, start.plusDays(2)));
    assertEquals(3, daily.getColumnCount());
    SalesRow row = daily.getRow(0);
    // Column 0 holds the 100 of 03/30, column 1 (03/31) has no record, and column 2 holds 250 + 50
    // = 300.
    assertEquals(100, row.getCell(0).getValue(SummaryItem.SALES_INCL_TAX), 0);
    assertEquals(0, row.getCell(1).getValue(SummaryItem.SALES_INCL_TAX), 0);
    assertEquals(300, row.getCell(2).getValue(SummaryItem.SALES_INCL_TAX), 0);
    // The row total is 100 + 300 = 400, and the customers come to one per record, so 3.
    assertEquals(400, row.getTotal().getValue(SummaryItem.SALES_INCL_TAX), 0);
    assertEquals(3, row.getTotal().getValue(SummaryItem.CUSTOMERS), 0);

    // 月集計：2024/01〜2024/03、移動累計では各月以降12ヶ月の列に入る
    DatedSales monthly = new DatedSales(new Object[] { new EDate(2023, 5, 10), 70 }, new Object[] { new EDate(2024, 2, 1), 30 });
    // Without the moving total, the dates cover exactly January 1 to March 31.
    monthly.setMonthSpan(new MonthSpan(new YearMonth(2024, 1), new YearMonth(2024, 3)), false);
    assertEquals(new EDate(2024, 1, 1), monthly.getStartDate());
    assertEquals(new EDate(2024, 3, 31), monthly.getEndDate());
    // With the moving total, the start moves 11 months back to 2023/02/01, so each month column
    // can sum the twelve months that end with it.
    monthly.setMonthSpan(new MonthSpan(new YearMonth(2024, 1), new YearMonth(2024, 3)), true);
    assertEquals(new EDate(2023, 2, 1), monthly.getStartDate());
    // Only the call itself matters here; the column count it returns is not asserted before
    // indicesFor is queried.
    monthly.getColumnCount();
    // 2023/05/10 lies inside the windows 2023/02–2024/01, 2023/03–2024/02 and 2023/04–2024/03, so
    // it falls in all three columns.
    assertArrayEquals(new int[] { 0, 1, 2 }, monthly.indicesFor(new EDate(2023, 5, 10)));
    SalesRow moving = monthly.getRow(0);
    // 2023/05の分は2024/04まで有効、2024/02の分は2月以降
    assertEquals(70, moving.getCell(0).getValue(SummaryItem.SALES_INCL_TAX), 0);
    assertEquals(100, moving.getCell(1).getValue(SummaryItem.SALES_INCL_TAX), 0);
    assertEquals(100, moving.getCell(2).getValue(SummaryItem.SALES_INCL_TAX), 0);
  }

  @Test
  public void grossMarginAndRowAccumulation() {
    // The margin is profit over profit plus cost: 300 / (300 + 700) × 100 = 30.
    ElementSums sums = new ElementSums();
    sums.add(SummaryItem.GROSS_PROFIT, 300);
    sums.add(SummaryItem.COST_EXCL_TAX, 700);
    assertEquals(30.0, sums.getValue(SummaryItem.GROSS_MARGIN), 0);
    // With no profit and no cost, the margin is 0 rather than a division by zero.
    assertEquals(0, new ElementSums().getValue(SummaryItem.GROSS_MARGIN), 0);

    SalesRow a = new SalesRow("a");
    a.getCell(0).add(SummaryItem.SALES_INCL_TAX, 10);
    SalesRow b = new SalesRow("b");
    b.getCell(1).add(SummaryItem.SALES_INCL_TAX, 5);
    b.getCell(0).add(SummaryItem.SALES_INCL_TAX, 1);
    SalesRow total = new SalesRow("total");
    // accumulate adds cell by cell: column 0 gets 10 + 1 = 11, column 1 gets 5, and the row total
    // is 16.
    total.accumulate(a);
    total.accumulate(b);
    assertEquals(11, total.getCell(0).getValue(SummaryItem.SALES_INCL_TAX), 0);
    assertEquals(5, total.getCell(1).getValue(SummaryItem.SALES_INCL_TAX), 0);
    assertEquals(16, total.getTotal().getValue(SummaryItem.SALES_INCL_TAX), 0);
  }
}
