/*
 * Correcting open supplier orders against what arrived, on a Firebird database the test creates
 * (the server from scripts/firebird.sh): only processing orders old enough and not yet done are
 * listed, the corrected quantity is the largest of done, bought and reserved, lines already fully
 * bought are left alone, and corrected lines drop out of the adjustable list.
 */
package com.cm55.gs.bl.supplier.incoming;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The database is static and shared by the class's tests; it is created once before them and
 * deleted once after them.
 */
public class IncomingAgainstOrdersTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("incoming-test");
    database = TestDatabases.create(file, Trace.class, SupplierOrder.class, OrderGroup.class,
        SuppOrderGoods.class, BuyingGroup.class, SupplierBuyingGoods.class, OrderChain.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  /** 発注明細：修正数、消化数、仕入済み数、予約数 */
  private static SuppOrderGoods line(Session session, SupplierOrder order, OrderGroup group, int sort,
      int adjust, int done, int bought, int reserved) {
    SuppOrderGoods.Store store = session.getRelated(SuppOrderGoods.class);
    SuppOrderGoods og = store.newRecord();
    og.sog_supp_order_id = order.f_id;
    og.sog_order_group_id = group.f_id;
    og.sog_goods_id = 100L + sort;
    og.sog_quantity = new GsQuantity(adjust);
    og.sog_adjust_qty = new GsQuantity(adjust);
    og.sog_done = new GsQuantity(done);
    og.sog_sort_order = sort;
    og.write(null);
    if (bought > 0) {
      SupplierBuyingGoods.BuyingGoodsStore bgStore = session.getRelated(SupplierBuyingGoods.class);
      SupplierBuyingGoods bg = bgStore.newRecord();
      bg.sbg_buying_group_id = 1L;
      bg.sbg_goods_id = og.sog_goods_id;
      bg.sbg_order_goods_id = og.f_id;
      bg.sbg_quantity = new GsQuantity(bought);
      bg.write(null);
    }
    if (reserved > 0) {
      OrderChain.OrderChainFinder chainStore = session.getRelated(OrderChain.class);
      OrderChain chain = chainStore.newRecord();
      chain.coc_cust_trade_goods_id = 1L;
      chain.coc_supp_order_goods_id = og.f_id;
      chain.coc_goods_id = og.sog_goods_id;
      chain.coc_quantity = new GsQuantity(reserved);
      chain.write(null);
    }
    return og;
  }

  private static int adjustQty(Session session, SuppOrderGoods og) {
    // The value is read straight from the table, so it shows the committed correction rather than
    // the in-memory record.
    return session.queryInt("select sog_adjust_qty from gs_supp_order_goods where f_id=?", og.f_id);
  }

  @Test
  public void listsOpenOrdersAndCorrectsToWhatArrived() {
    Session session = database.openSession(null);
    try {
      Trace.TraceStore traceStore = session.getRelated(Trace.class);
      Trace trace = traceStore.newRecord();
      // The order's trace is dated ten days back, and its age is what the day count filters on.
      trace.trc_date = new EDate().plusDays(-10);
      trace.trc_time = new ETime();
      trace.trc_terminal_id = 1L;
      trace.trc_staff_id = 1L;
      trace.write(null);
      SupplierOrder.SupplierOrderStore orderStore = session.getRelated(SupplierOrder.class);
      SupplierOrder order = orderStore.newRecord();
      order.sor_supplier_id = 1L;
      order.sor_trace_id = trace.f_id;
      order.sor_order_kind_id = 1L;
      order.write(null);
      OrderGroup.OrderGroupStore groupStore = session.getRelated(OrderGroup.class);
      OrderGroup group = groupStore.newRecord();
      group.sgr_supp_order_id = order.f_id;
      group.write(null);
      // Line a: 5 bought is more than 3 done and 2 reserved, so its corrected quantity is 5.
      SuppOrderGoods a = line(session, order, group, 0, 10, 3, 5, 2); // 5 bought is the largest
      line(session, order, group, 1, 4, 4, 0, 0);                      // done: not listed
      SuppOrderGoods c = line(session, order, group, 2, 6, 2, 0, 7);   // reservations exceed the order
      SuppOrderGoods d = line(session, order, group, 3, 3, 1, 3, 0);   // fully bought
      assertNull(session.commit(null));

      IncomingModel model = new IncomingModel(session);
      // With 20 days the ten-day-old order is not listed; with 7 it is, so the day count acts as
      // the minimum age. Line b is left out because all 4 of its 4 are done.
      model.setDayCount(20);
      assertEquals(0, model.size());
      model.setDayCount(7);
      assertEquals(3, model.size());
      // The three listed slots are a, c and d, in sort order.
      assertEquals(a.f_id, model.getSlot(0).getOrderGoods().f_id);
      assertEquals(5, model.getSlot(0).getAdjustedQuantity().toInt());
      // Line c's 7 reserved is the largest of done, bought and reserved, even though only 6 were
      // ordered.
      assertEquals(7, model.getSlot(1).getAdjustedQuantity().toInt());
      // Restricting to adjustable slots drops line d, whose largest of done, bought and reserved
      // (3) already equals its ordered 3.
      model.setAdjustable(true);
      assertEquals(2, model.size());

      model.setAdjustable(false);
      // The correction is applied to all three listed slots, with adjustable off so that d is
      // among them.
      model.adjustSlots(null, new int[] { 0, 1, 2 });
      assertNull(session.commit(null));
      assertEquals(5, adjustQty(session, a));
      assertEquals(7, adjustQty(session, c));
      // Line d keeps its 3 unchanged.
      assertEquals(3, adjustQty(session, d));
      model.setAdjustable(true);
      // After the correction, no line's adjusted quantity differs from its target, so the
      // adjustable list is empty.
      assertEquals(0, model.size());
    } finally {
      session.close();
    }
  }
}
