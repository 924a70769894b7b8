/*
 * Trade extraction on a Firebird database the test creates (the server from scripts/firebird.sh):
 * only valid trades are found, the result is the intersection of the conditions set, the sales
 * amount range counts only while a sales period is given, a sort asked of a condition without
 * values leaves the result as it is, and an empty id set finds nothing.
 */
package com.cm55.gs.bl.closing;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TradeExtractModelTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    // Every record class in RootIds is mapped, but only the four tables passed to create are built
    // in the temporary file.
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("trade-extract");
    database = TestDatabases.create(file, CounterRecord.class, Trace.class, CustomerTrade.class,
        CustomerTradeGoods.class);
    AppContext.database = database; // 取引の連番はカウンタから
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  /**
   * Writes a trace at 10:00 plus the given second and then a trade pointing at it; the second
   * doubles as the serial, and an invalid trade is stored as DELETED.
   */
  private static Long trade(Session session, Long customerId, EDate date, int second, int sales, boolean valid) {
    Trace.TraceStore traceStore = session.getRelated(Trace.class);
    Trace trace = traceStore.newRecord();
    trace.trc_date = date;
    trace.trc_time = new ETime(10, 0, second);
    trace.trc_terminal_id = 1L;
    trace.trc_staff_id = 1L;
    trace.write(null);
    CustomerTrade.TradeStore tradeStore = session.getRelated(CustomerTrade.class);
    CustomerTrade trade = tradeStore.newRecord();
    trade.ctd_trace_id = trace.f_id;
    trade.ctd_customer_id = customerId;
    trade.ctd_category_id = 1L;
    trade.ctd_serial = second;
    trade.ctd_sales_price = new GsMoney(sales);
    trade.setState(valid ? CustomerTrade.TradeState.COMPLETED : CustomerTrade.TradeState.DELETED);
    trade.write(null);
    return trade.f_id;
  }

  /**
   * Wraps the ids in a set, so the assertions do not depend on the order the model returns them
   * in.
   */
  private static Set<Long> ids(Long... ids) {
    return new HashSet<>(Arrays.asList(ids));
  }

  @Test
  public void conditionsIntersectOverValidTradesAndAmountsStayInsideThePeriod() {
    Session session = database.openSession(null);
    try {
      // Data for the test: a is customer 1 on Mar 1 with 1000, b is customer 1 on Apr 1 with 500,
      // the deleted trade is customer 2 on Mar 5 with 2000, and d is customer 2 on Mar 20 with
      // 300.
      Long a = trade(session, 1L, new EDate(2024, 3, 1), 1, 1000, true);
      Long b = trade(session, 1L, new EDate(2024, 4, 1), 2, 500, true);
      trade(session, 2L, new EDate(2024, 3, 5), 3, 2000, false);
      Long d = trade(session, 2L, new EDate(2024, 3, 20), 4, 300, true);
      session.commit(null);

      TradeExtractModel model = new TradeExtractModel(session);
      model.customerIds.setCondition(ids(1L));
      // Customer 1 alone gives a and b.
      assertEquals(ids(a, b), ids(model.getValidIds()));

      model.salesPeriod.setCondition(new DateSpan(new EDate(2024, 3, 1), new EDate(2024, 3, 31)));
      // Adding March drops b, which is dated April.
      assertEquals(ids(a), ids(model.getValidIds()));

      model.customerIds.setCondition(null);
      // Clearing the customer condition leaves March's valid trades, a and d; the deleted Mar 5
      // trade stays out.
      assertEquals(ids(a, d), ids(model.getValidIds()));
      // 値を持たない条件（比較子なし）をソート指定しても同じ結果
      model.salesPeriod.setSortable(true);
      assertEquals(ids(a, d), ids(model.getValidIds()));
      // An IntSpan with no upper bound keeps a at 1000 and drops d at 300.
      model.salesAmount.setCondition(new IntSpan(400, null));
      assertEquals(ids(a), ids(model.getValidIds()));

      // 期間を外すと金額条件も効かなくなる
      model.salesPeriod.setCondition(new DateSpan());
      // With the period emptied the model returns no ids at all, rather than every trade of at
      // least 400.
      assertEquals(0, model.getValidIds().length);
      // An empty goods id set, like the empty period, yields an empty result.
      model.goodsIds.setCondition(new HashSet<Long>());
      assertEquals(0, model.getValidIds().length);
    } finally {
      session.close();
    }
  }
}
