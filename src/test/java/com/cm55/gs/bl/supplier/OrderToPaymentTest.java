/*
 * An order followed to its payment on a database made as the standalone start makes it (the server
 * from scripts/firebird.sh): a supplier made as the supplier list makes it orders two lines, the
 * incoming check (入荷検品) takes all of one line and part of the other against the order, the buying
 * slip taken from the order carries the ordered quantities and prices and the quantities come in,
 * is refused without the supplier's slip number and written with it, and the pay schedule made
 * for the slip's total carries the system pay cause the schedule screens show. The supplier debt
 * list puts the pay day of a month-end close in the month after the close.
 */
package com.cm55.gs.bl.supplier;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.bl.supplier.incoming.UndeliveredStock;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.pay.PayCause;
import com.cm55.gs.db.pay.PaySchedule;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.supplier.incoming.IncomingSetting;
import com.cm55.util.EDate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Both tests work in the shared standalone database that createStandalone builds and that
 * AppContext.database holds, and they find their own supplier among any others already there.
 */
public class OrderToPaymentTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("order-payment");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  /** 発注明細：数量、単価 */
  private static void line(Session session, SupplierOrder order, OrderGroup group, int sort, int qty, int price) {
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    Goods goods = goodsStore.newRecord();
    goods.gds_code = goodsStore.nextCode();
    goods.gds_name = "商品" + sort;
    goods.write(null);
    SuppOrderGoods.Store store = session.getRelated(SuppOrderGoods.class);
    SuppOrderGoods og = store.newRecord();
    og.sog_supp_order_id = order.f_id;
    og.sog_order_group_id = group.f_id;
    og.sog_goods_id = goods.f_id;
    og.sog_quantity = new GsQuantity(qty);
    og.sog_adjust_qty = new GsQuantity(qty);
    og.sog_unit_price = new GsPrice(price);
    og.sog_adjust_price = new GsPrice(price);
    og.sog_sort_order = sort;
    og.write(null);
  }

  @Test
  public void monthEndClosePaysNextMonth() {
    Session session = AppContext.database.openSession(null);
    try {
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "末締商事";
      group.write(null);
      group.findCustomer();
      Supplier supplier = ((Supplier.SupplierStore) session.getRelated(Supplier.class)).createWithGroup(group.f_id);
      // 末日締め（締日0）、10日払い
      supplier.setClosePayDates(new Supplier.ClosePayDate[] { new Supplier.ClosePayDate(0, 10) });
      supplier.write(null);
      assertNull(session.commit(null));

      SupplierDebtList list = new SupplierDebtList(session);
      list.setToday(new EDate(2027, 1, 15));
      // The list may hold other suppliers, so the loop looks for this supplier by id, returns once
      // it has checked it, and fails if it never finds it.
      for (int i = 0; i < list.size(); i++) {
        SupplierDebtList.SupplierSlot slot = list.getSlot(i);
        if (!slot.supplier.f_id.equals(supplier.f_id)) continue;
        assertEquals("2026/12/31", slot.getClosingDate().toString());
        assertEquals("2027/01/10", slot.getPayDate().toString());
        return;
      }
      fail("supplier not listed");
    } finally {
      session.close();
    }
  }

  @Test
  public void orderedLinesAreBoughtAndScheduledForPayment() {
    Session session = AppContext.database.openSession(null);
    try {
      // 仕入先一覧の新規と同じく、グループから仕入先を作る
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "テスト商事";
      group.setYomi("てすとしょうじ");
      group.write(null);
      group.findCustomer();
      Supplier supplier = ((Supplier.SupplierStore) session.getRelated(Supplier.class)).createWithGroup(group.f_id);

      // The first staff row of the standalone database records who placed the order.
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];
      // The trace ties the order to the current terminal and staff, and saveAll and the buying
      // write later reuse the same trace and staff.
      Trace trace = ((Trace.TraceStore) session.getRelated(Trace.class)).createTrace(Terminal.getCurrent(), staff);
      SupplierOrder order = ((SupplierOrder.SupplierOrderStore) session.getRelated(SupplierOrder.class)).newRecord();
      order.sor_supplier_id = supplier.f_id;
      order.sor_trace_id = trace.f_id;
      order.sor_order_kind_id = 1L;
      order.write(null);
      OrderGroup orderGroup = ((OrderGroup.OrderGroupStore) session.getRelated(OrderGroup.class)).newRecord();
      orderGroup.sgr_supp_order_id = order.f_id;
      orderGroup.write(null);
      // The two lines are 24 units at 70 and 8 units at 120.
      line(session, order, orderGroup, 0, 24, 70);
      line(session, order, orderGroup, 1, 8, 120);
      assertNull(session.commit(null));

      // 入荷設定のデポで入荷検品：一行目は全数、二行目は5個
      IncomingSetting setting = IncomingSetting.load(session);
      // Stock and allocation both go to the depot of the current terminal; the setting is stored
      // through DbUtil before the incoming check runs.
      Depot depot = session.getById(Terminal.getCurrent().trm_depot_id);
      setting.setStockDepot(depot);
      setting.setAllocDepot(depot);
      DbUtil.setInstance(session, setting);
      SuppOrderGoods[] ordered = ((SuppOrderGoods.Store) session.getRelated(SuppOrderGoods.class)).findByOrderGroupId(orderGroup.f_id);
      UndeliveredStock incoming = new UndeliveredStock(null, session, supplier);
      // The first line takes the quantity properQuantity suggests; the done sum of 29 checked
      // below shows this is the full 24.
      incoming.add(supplier, ordered[0].getGoods(), incoming.properQuantity(supplier, ordered[0].getGoods()), false);
      incoming.add(supplier, ordered[1].getGoods(), new GsQuantity(5), false);
      assertEquals("2 件の受け入れを行います。\n", incoming.getProgressMessage());
      incoming.saveAll(trace);
      assertNull(session.commit(null));
      // The done quantities come to 24 + 5 = 29.
      assertEquals(29, session.queryInt("select sum(sog_done) from gs_supp_order_goods where sog_order_group_id=?", orderGroup.f_id));

      // The buying slip is built from the order group, so it carries one line per order line.
      AbstractBuyingGroup buying = new AbstractBuyingGroup.PlainOrderBuyingGroup(session.getById(orderGroup.f_id));
      assertEquals(2, buying.getCount());
      assertEquals(24, buying.getBuyingGoods(0).sbg_quantity.toInt());
      assertEquals(5, buying.getBuyingGoods(1).sbg_done.toInt());
      assertTrue(buying.getBuyingGoods(1).sbg_unit_price.equalsInt(120));
      buying.recalcTotals();
      // The total uses the ordered quantities: 24 × 70 + 8 × 120 = 1680 + 960 = 2640.
      assertEquals(24 * 70 + 8 * 120, buying.getBuyingGroup().sbp_total_price.toInteger().intValue());

      // 納品書番号が無ければ書き込まない
      assertEquals("納品書番号が指定されていません", buying.writeBuyingGroup(Terminal.getCurrent(), staff, this));
      buying.getBuyingGroup().sbp_delivery_number = "A-1001";
      assertNull(buying.writeBuyingGroup(Terminal.getCurrent(), staff, this));
      assertNull(session.commit(null));
      // The written lines' quantity × price again sums to 2640, the same as the recalculated
      // total.
      assertEquals(2640, session.queryInt("select sum(sbg_quantity*sbg_unit_price) from gs_supp_buying_goods where sbg_buying_group_id=?",
          buying.getBuyingGroup().f_id));

      // 請求書の総額で支払予定を作る
      PaySchedule schedule = ((PaySchedule.PayScheduleStore) session.getRelated(PaySchedule.class))
          .createSchedule(supplier, new GsMoney(2640), new EDate().plusDays(20));
      assertNull(session.commit(null));
      // The schedule is charged to the customer record behind the supplier's group.
      assertEquals(supplier.getCustomer().f_id, schedule.psc_customer_id);
      assertEquals(2640, session.queryInt("select psc_pay_amount from gs_pay_schedule where f_id=?", schedule.f_id));
      PayCause cause = schedule.getCause();
      // The cause carries the supplier-invoice system code and is the same record that
      // PayCause.supplierInvoice returns.
      assertEquals(Integer.valueOf(PayCause.SUPPLIER_INVOICE), cause.pyc_system);
      assertEquals(cause.f_id, PayCause.supplierInvoice(session).f_id);
    } finally {
      session.close();
    }
  }
}
