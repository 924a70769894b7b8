/*
 * A sale's figures from estimate to receivable, on a database made as the standalone start makes
 * it (the server from scripts/firebird.sh): an estimate of two goods lines, one at its goods' own
 * selling price with tax (250 before the start's 5%) and discounted, keeps its list and sales
 * totals; the sale made from it with part paid in cash leaves the rest as the trade's receivable,
 * which the customer's receivable total then shows. A sales category an estimate is made under is
 * not deleted while the estimate refers to it (its list screen relies on the refusal).
 */
package com.cm55.gs.bl.closing;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class EstimateToReceivableTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("estimate-receivable");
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
  public void estimateBecomesSaleAndLeavesTheUnpaidRestAsReceivable() {
    Session session = AppContext.database.openSession(null);
    try {
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "見積商店";
      group.setYomi("みつもりしょうてん");
      group.write(null);
      Customer customer = group.findCustomer();
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];

      // 見積・販売の新規と同じく、持帰の見積を作る
      TradeModel estimate = new TradeModel(session, Terminal.getCurrent(), staff);
      estimate.setDiscountMethod(DeliveryMethod.BRING_BACK);
      estimate.getCustTrade().ctd_customer_id = customer.f_id;
      estimate.setState(CustomerTrade.TradeState.ESTIMATING);
      estimate.addGoods(goods(session, "ボールペン"), new GsPrice(120), new GsPrice(60), new GsQuantity(2), null);
      Goods note = goods(session, "ノート");
      ((PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class)).setPrice(note.f_id, PriceKind.Selling, new GsPrice(250));
      estimate.addGoods(note, null, new GsPrice(150), new GsQuantity(1), null);
      estimate.setDiscountPrice(1, new GsMoney(50));
      estimate.estimate();
      assertNull(session.commit(null));
      Long tradeId = estimate.getCustTrade().f_id;

      // 見積を開き直して販売とし、200円を現金で受け取る
      TradeModel sale = new TradeModel(session, tradeId, Terminal.getCurrent());
      CustomerTrade trade = sale.getCustTrade();
      assertEquals(CustomerTrade.TradeState.ESTIMATING, trade.getState());
      assertEquals(2, sale.getItemCount());
      assertTrue(trade.ctd_list_price.equalsInt(503));
      assertEquals(453, trade.ctd_sales_price.toInteger().intValue());
      sale.toCashily().setCash(new GsMoney(200));
      sale.completeWithInventory();
      assertNull(session.commit(null));

      trade = ((CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class)).findById(tradeId);
      assertEquals(CustomerTrade.TradeState.FIXED, trade.getState());
      assertEquals(200, trade.ctd_received_amount.toInteger().intValue());
      assertEquals(253, trade.getReceivableMoney().toInteger().intValue());
      assertEquals(253, ((CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class)).sumCustomerReceivable(customer.f_id));
    } finally {
      session.close();
    }
  }

  @Test
  public void salesCategoryInUseIsNotDeleted() {
    Session session = AppContext.database.openSession(null);
    try {
      SalesCategory category = ((SalesCategory.SalesCategoryStore) session.getRelated(SalesCategory.class)).newRecord();
      category.sct_name = "外商訪問";
      category.write(null);
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];
      TradeModel estimate = new TradeModel(session, Terminal.getCurrent(), staff);
      estimate.getCustTrade().ctd_category_id = category.f_id;
      estimate.setState(CustomerTrade.TradeState.ESTIMATING);
      estimate.addGoods(goods(session, "消しゴム"), new GsPrice(80), new GsPrice(40), new GsQuantity(1), null);
      estimate.estimate();
      try {
        category.delete(null);
        fail("a sales category in use was deleted");
      } catch (DbException expected) {
      }
    } finally {
      session.close();
    }
  }
}
