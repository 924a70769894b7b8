/*
 * A register sale's totals, on a database made as the standalone start makes it (the server from
 * scripts/firebird.sh), through TradeModel as the register's sales tab joins it: two goods at their
 * selling price with the start's 5% tax (100 -> 105 three times, 500 -> 525), 500 yen in cash is
 * refused as short, 1000 yen pays the 840 yen sale with 160 change and the trade keeps 840 received,
 * with its gross profit rate as a percent, and its receiving counts no allocation as closed.
 */
package com.cm55.gs.bl.closing;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegisterSaleTest {

  /**
   * The database is created once for the whole class and both tests share it, so the first test
   * commits its goods and trade while the second rolls its work back.
   */
  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("register-sale");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  /**
   * Writes a goods with the store's next code before setting its selling price, because the price
   * slot is keyed by the goods' f_id, which exists only after the write.
   */
  private static Goods goods(Session session, String name, int sellingPrice) {
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    Goods goods = goodsStore.newRecord();
    goods.gds_code = goodsStore.nextCode();
    goods.gds_name = name;
    goods.write(null);
    ((PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class)).setPrice(goods.f_id, PriceKind.Selling, new GsPrice(sellingPrice));
    return goods;
  }

  @Test
  public void cashSaleOfTwoGoodsTotalsAndGivesChange() {
    Session session = AppContext.database.openSession(null);
    try {
      // The unfiltered "1=1" query takes the first staff of the standalone database, so the test
      // depends on that database holding at least one staff row.
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];

      // レジの販売登録と同じく、単価なしで商品を加え、選択行の数量を変える
      TradeModel model = new TradeModel(session, Terminal.getCurrent(), staff);
      model.addGoods(goods(session, "みかん", 100), null, null, GsQuantity.ONE, null);
      model.addGoods(goods(session, "ぶどう", 500), null, null, GsQuantity.ONE, null);
      // Row 0 becomes 3 at 100 and row 1 stays 1 at 500; with the 5% tax that is 105 × 3 + 525 =
      // 840, the sales price asserted below.
      model.setQuantity(0, new GsQuantity(3));
      assertEquals(2, model.getGoodsItems().length);
      assertEquals(840, model.getCustTrade().ctd_sales_price.toInteger().intValue());

      // 預かりが足りなければ精算できない
      Settlement settlement = model.toCashily();
      // A tender of 500 against 840 leaves 340 short, so the over-or-short amount is negative and
      // the status must not be refundable.
      settlement.setCash(new GsMoney(500));
      Settlement.SettlementStatus status = settlement.getStatus();
      assertTrue(status.getOverOrShort().isNegative() && !status.isRefundable());
      // The short tender is removed before the full one is set, so the next status is judged on
      // the 1000 yen tender alone.
      settlement.removeCash();

      settlement.setCash(new GsMoney(1000));
      assertFalse(settlement.getStatus().getOverOrShort().isNegative());
      // 1000 tendered minus the 840 sale gives the 160 change.
      assertEquals(160, settlement.changeDue().toInteger().intValue());
      model.completeWithInventory();
      // The test treats a null result from commit as success, here and after every later write.
      assertNull(session.commit(null));

      CustomerTrade trade = ((CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class))
        .findById(model.getCustTrade().f_id);
      assertEquals(CustomerTrade.TradeState.COMPLETED, trade.getState());
      assertEquals(840, trade.ctd_sales_price.toInteger().intValue());
      assertEquals(840, trade.ctd_received_amount.toInteger().intValue());
      // With all 840 of the 840 sale received, nothing is left receivable.
      assertEquals(0, trade.getReceivableMoney().toInteger().intValue());
      // 原価なしの販売は粗利率 100（返品と同じく％で記録され、取引画面・取引リストはそのまま％として読む）
      assertEquals(100, trade.ctd_gross_profit_rate, 0.01);
      // 締められていない割当ては入金の締め数に入らない
      PayAllocation alloc = ((PayAllocation.PayAllocationStore) session.getRelated(PayAllocation.class)).findByTradeId(trade.f_id)[0];
      CustomerReceiving receiving = (CustomerReceiving) session.getRecord(alloc.cpa_cust_receiving_id);
      receiving.updateCloseCount();
      assertEquals(0, receiving.crc_close_count);
    } finally {
      session.close();
    }
  }

  @Test
  public void goodsInsertedAboveSubtotalJoinsIt() {
    Session session = AppContext.database.openSession(null);
    try {
      Staff staff = ((Staff.StaffStore) session.getRelated(Staff.class)).getWhere(null, "1=1")[0];

      // 二品を小計にまとめ、その上の行に一品を挿し込むと小計に入る
      TradeModel model = new TradeModel(session, Terminal.getCurrent(), staff);
      model.addGoods(goods(session, "りんご", 100), null, null, GsQuantity.ONE, null);
      model.addGoods(goods(session, "もも", 500), null, null, GsQuantity.ONE, null);
      // The group is added after the two goods, and the insert at row 0 pushes the rows down so
      // the group ends at row 3; 200 + 100 + 500 with 5% tax gives the 840 group total.
      TradeModel.TradeGroupItem group = model.addGroup();
      model.insertGoods(0, goods(session, "なし", 200), null, null, GsQuantity.ONE, null);

      assertEquals(group, model.getGroupItem(3));
      assertEquals(group.getRecord().f_id, model.getGoodsItem(0).getRecord().ctg_cust_trade_group_id);
      assertEquals(840, group.getRecord().ctp_sales_total.toInteger().intValue());
    } finally {
      // Rolling back keeps this test's goods, trade and group out of the shared database.
      session.rollback();
      session.close();
    }
  }
}
