/*
 * Goods sales summary on a Firebird database the test creates (the server from scripts/firebird.sh):
 * the sums of the chosen goods within the span, one row per goods, and the sales efficiency chart
 * made from them (sales share, gross margin, gross-profit share).
 */
package com.cm55.gs.bl.summary;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.bl.chart.Chart;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.counting.GoodsSalesSum;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database is static and shared by the class's tests; it is created once before them and
 * deleted once after them.
 */
public class GoodsSummaryTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("goods-summary-test");
    database = TestDatabases.create(file, DbUtil.class, NameIndex.class, Goods.class, GoodsSalesSum.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void sumsChosenGoodsAndChartsEfficiency() {
    EDate day = new EDate(2024, 5, 10);
    Session session = database.openSession(null);
    try {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      GoodsSalesSum.GoodsSalesSumMaker sumStore = session.getRelated(GoodsSalesSum.class);
      // The goods ids are kept so the summary can later be asked for them in a chosen order.
      Long[] ids = new Long[2];
      // 商品ごとの売上・原価・粗利。範囲外の日付の分は集計されない
      double[][] sales = { { 300, 200, 100 }, { 100, 50, 50 } };
      for (int i = 0; i < 2; i++) {
        Goods goods = goodsStore.newRecord();
        goods.gds_code = i + 1;
        goods.gds_name = "goods" + i;
        goods.write(null);
        ids[i] = goods.f_id;
        // Each goods gets the same day record twice, on the day and five days later; the span
        // below holds only the first of these.
        for (EDate date: new EDate[] { day, day.plusDays(5) }) {
          GoodsSalesSum sum = sumStore.newRecord();
          sum.sgs_goods_id = goods.f_id;
          sum.sgs_date = date;
          sum.setRange(SumRange.DAY);
          sum.sgs_sales_price = new GsPrice(sales[i][0]);
          sum.sgs_cost_price = new GsPrice(sales[i][1]);
          sum.sgs_gross_profit = new GsPrice(sales[i][2]);
          sum.write(null);
        }
      }
      assertNull(session.commit(null));

      GoodsSummary summary = new GoodsSummary(session);
      // The span runs from the day before to the day after, so only the records dated on the day
      // are summed.
      summary.setDateSpan(new DateSpan(day.plusDays(-1), day.plusDays(1)));
      // The ids are given in reverse order, and the rows follow that order: goods1 comes first as
      // row 0.
      summary.setIds(new Long[] { ids[1], ids[0] });
      assertEquals(2, summary.getRowCount());
      assertEquals("goods1", summary.getRow(0).getName());
      // goods1 totals 100, not 200, which shows that the record dated five days later is left out.
      assertEquals(100, summary.getRow(0).getTotal().getValue(SummaryItem.SALES_INCL_TAX), 0.001);
      // goods0 likewise totals only its one in-span record of 300.
      assertEquals(300, summary.getRow(1).getTotal().getValue(SummaryItem.SALES_INCL_TAX), 0.001);

      Chart chart = summary.getSalesEfficiency();
      // There is one sample per chosen goods.
      assertEquals(2, chart.getSampleCount());
      // cell(1, 0) returns goods0, the second id passed to setIds.
      Chart.SamplePoint p = chart.cell(1, 0);
      assertEquals("goods0", p.getName());
      // goods0 makes 300 of the 400 total sales, which is 75%.
      assertEquals(75, p.getX(), 0.001);          // 売上構成比
      assertEquals(33.33, p.getY(), 0.001);       // 粗利率 100/(100+200)
      // goods0 makes 100 of the 150 total gross profit, which is 66.667%.
      assertEquals(66.667, p.getZ(), 0.001);      // 粗利構成比
    } finally {
      session.close();
    }
  }
}
