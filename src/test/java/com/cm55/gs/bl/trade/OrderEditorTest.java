/*
 * A customer order's total, on a database made as the standalone start makes it, through
 * OrderEditor as the order screen joins it: goods under a subtotal with a 10% discount count at
 * the discounted subtotal, and goods inserted above that subtotal join it.
 */
package com.cm55.gs.bl.trade;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class OrderEditorTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("order-editor");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  private static Goods goods(Session session, String name) {
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    Goods goods = goodsStore.newRecord();
    goods.gds_code = goodsStore.nextCode();
    goods.gds_name = name;
    goods.write(null);
    return goods;
  }

  @Test
  public void subtotalCountsDiscountedAndTakesGoodsInsertedAboveIt() {
    Session session = AppContext.database.openSession(null);
    try {
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];
      OrderEditor editor = new OrderEditor(session).assignTerminal(Terminal.getCurrent(), staff);

      // 100円と500円を小計にまとめて10%引き：600 -> 540
      editor.addGoods(goods(session, "りんご"), new GsPrice(100), null, GsQuantity.ONE, null);
      editor.addGoods(goods(session, "もも"), new GsPrice(500), null, GsQuantity.ONE, null);
      GroupItem group = editor.addGroup();
      group.setDiscountRate(10);
      assertEquals(540, editor.getOrder().cod_sales_price.toInteger().intValue());

      // 小計の上に200円を挿し込むと小計に入る：800 -> 720
      editor.insertGoods(0, goods(session, "なし"), new GsPrice(200), null, GsQuantity.ONE, null);
      assertSame(group, editor.getGroupItem(3));
      assertEquals(720, editor.getOrder().cod_sales_price.toInteger().intValue());
    } finally {
      session.rollback();
      session.close();
    }
  }
}
