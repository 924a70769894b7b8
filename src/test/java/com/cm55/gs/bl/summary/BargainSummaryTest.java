/*
 * Bargain sales summary on a Firebird database the test creates (the server from scripts/firebird.sh):
 * one row per bargain and goods under a grand-total row, and the transition chart drawn from that
 * total row.
 */
package com.cm55.gs.bl.summary;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.bl.chart.RangeChart;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.bargain.Bargain;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.counting.BargainSum;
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
public class BargainSummaryTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("bargain-summary-test");
    // The database gets only the tables these record classes map; the bargain, its goods and the
    // day sum are each written into one of them.
    database = TestDatabases.create(file, DbUtil.class, NameIndex.class, Goods.class, Bargain.class,
        BargainSum.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void totalRowCarriesTheChart() {
    // One day serves as both the date of the sum record and both ends of the report span.
    EDate day = new EDate(2024, 5, 10);
    Session session = database.openSession(null);
    try {
      Goods goods = ((Goods.GoodsStore) session.getRelated(Goods.class)).newRecord();
      goods.gds_code = 1;
      goods.gds_name = "みかん";
      goods.write(null);
      Bargain bargain = ((Bargain.BargainStore) session.getRelated(Bargain.class)).newRecord();
      bargain.bgn_title = "歳末セール";
      // The bargain is given an empty BargainData before its first write.
      bargain.setBargainData(new BargainData());
      bargain.write(null);
      BargainSum sum = ((BargainSum.BargainSumStore) session.getRelated(BargainSum.class)).newRecord();
      sum.sbs_date = day;
      // The sum is marked as a day record, so it belongs to the single day of the span.
      sum.setRange(SumRange.DAY);
      // The bargain and goods ids are read back after their write calls, and these ids tie the sum
      // to both records.
      sum.sbs_bargain_id = bargain.f_id;
      sum.sbs_goods_id = goods.f_id;
      sum.sbs_sales_price = new GsPrice(150);
      sum.sbs_customers = 1;
      sum.write(null);
      assertNull(session.commit(null));

      SalesSummaryReport report = new SalesSummaryReport(session);
      report.setDateSpan(new DateSpan(day, day));
      // Two rows are expected: the grand-total row at index 0 and the one bargain-and-goods row at
      // index 1.
      assertEquals(2, report.getRowCount());
      // A detail row's name is the bargain title and the goods name joined by a full-width colon.
      assertEquals("歳末セール：みかん", report.getRow(1).getName());
      // The only record is the 150 sales price, so the total row's tax-inclusive sales are 150;
      // the tolerance allows for the double comparison.
      assertEquals(150, report.getRow(0).getTotal().getValue(SummaryItem.SALES_INCL_TAX), 0.001);
      // 合計推移は総合計行から描く
      RangeChart<String> chart = report.getChartModel();
      // The chart must exist and have content, since it is drawn from a total row that holds the
      // 150.
      assertNotNull(chart);
      assertFalse(chart.isEmpty());
    } finally {
      session.close();
    }
  }
}
