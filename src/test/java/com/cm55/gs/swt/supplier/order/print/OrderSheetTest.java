/*
 * The order sheet of an order made as the order screens make it (a supplier from a group, two goods
 * lines in one slip group), on a database made as the standalone start makes it (the server from
 * scripts/firebird.sh): its template is found beside OrderSheet, compiled through CompiledTemplate
 * and filled with the order's parameters and one row per line.
 */
package com.cm55.gs.swt.supplier.order.print;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Creates an order with two goods lines in one order group, commits it, builds the JasperPrint of
 * its order sheet and checks the texts printed on its single page.
 */
public class OrderSheetTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    // A single standalone database serves the class; it is closed after all tests through
    // AppContext.database.
    TestDatabases.createStandalone("order-sheet");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  /** 発注明細：商品名、数量、単価 */
  private static void line(Session session, SupplierOrder order, OrderGroup group, String name, int qty, int price) {
    // Each line first creates a goods record under the store's next code, then a SuppOrderGoods
    // row that points at the order, the order group and that goods.
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    Goods goods = goodsStore.newRecord();
    goods.gds_code = goodsStore.nextCode();
    goods.gds_name = name;
    goods.write(null);
    SuppOrderGoods.Store store = session.getRelated(SuppOrderGoods.class);
    SuppOrderGoods og = store.newRecord();
    og.sog_supp_order_id = order.f_id;
    og.sog_order_group_id = group.f_id;
    og.sog_goods_id = goods.f_id;
    // The same quantity and price are written both to the ordered fields and to the adjusted
    // fields.
    og.sog_quantity = new GsQuantity(qty);
    og.sog_adjust_qty = new GsQuantity(qty);
    og.sog_unit_price = new GsPrice(price);
    og.sog_adjust_price = new GsPrice(price);
    og.write(null);
  }

  @Test
  public void orderSheetFillsFromTheOrder() throws Exception {
    Session session = AppContext.database.openSession(null);
    try {
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "アルファ商事";
      group.setYomi("あるふぁしょうじ");
      group.write(null);
      group.findCustomer();
      Supplier supplier = ((Supplier.SupplierStore) session.getRelated(Supplier.class)).createWithGroup(group.f_id);

      // The condition 1=1 matches every staff row and the first is used for the trace, so at least
      // one staff member must exist.
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];
      Trace trace = ((Trace.TraceStore) session.getRelated(Trace.class)).createTrace(Terminal.getCurrent(), staff);
      SupplierOrder order = ((SupplierOrder.SupplierOrderStore) session.getRelated(SupplierOrder.class)).newRecord();
      order.sor_supplier_id = supplier.f_id;
      order.sor_trace_id = trace.f_id;
      order.sor_order_kind_id = 1L;
      // The total is the sum of the two lines: 24 x 70 = 1680 plus 8 x 120 = 960 gives 2640, which
      // the sheet prints as 税別総合計：2,640.
      order.sor_total_price = new GsPrice(24 * 70 + 8 * 120);
      order.write(null);
      OrderGroup orderGroup = ((OrderGroup.OrderGroupStore) session.getRelated(OrderGroup.class)).newRecord();
      orderGroup.sgr_supp_order_id = order.f_id;
      orderGroup.write(null);
      line(session, order, orderGroup, "ボールペン黒", 24, 70);
      line(session, order, orderGroup, "ノートA5", 8, 120);
      // The commit must succeed, shown by a null result, before the sheet is built from the same
      // session.
      assertNull(session.commit(null));

      JasperPrint print = new OrderSheet(session, order, false).createPrint();
      // Both lines fit on one page, so only page 0 is searched.
      assertEquals(1, print.getPages().size());
      List<String> texts = new ArrayList<>();
      // Only text elements are collected, using their full text, so each assertion compares whole
      // printed strings.
      for (JRPrintElement element: ((JRPrintPage) print.getPages().get(0)).getElements()) {
        if (element instanceof JRPrintText) texts.add(((JRPrintText) element).getFullText());
      }
      // The collected list is passed as the message so a failure shows every text that was
      // printed.
      assertTrue(texts.toString(), texts.contains("注　文　書"));
      assertTrue(texts.toString(), texts.contains("アルファ商事　御中"));
      assertTrue(texts.toString(), texts.contains("税別総合計：2,640"));
      // 明細は一行ずつ：品名と金額、伝票番号はグループ内の順
      assertTrue(texts.toString(), texts.contains("ボールペン黒"));
      // 1,680 is the first line's amount, 24 x 70, printed with a thousands separator.
      assertTrue(texts.toString(), texts.contains("1,680"));
      assertTrue(texts.toString(), texts.contains("ノートA5"));
      // 960 is the second line's amount, 8 x 120.
      assertTrue(texts.toString(), texts.contains("960"));
      assertTrue(texts.toString(), texts.contains("-2"));
    } finally {
      session.close();
    }
  }
}
