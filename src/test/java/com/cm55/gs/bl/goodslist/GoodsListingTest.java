/*
 * The goods listing's sales columns on a database made as the standalone start makes it (the
 * server from scripts/firebird.sh): a goods sold in the past year but not in the last week shows
 * zero sales once the count span is changed to seven days.
 */
package com.cm55.gs.bl.goodslist;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.counting.GoodsSalesSum;
import com.cm55.gs.db.counting.SumRange;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import org.junit.Test;

public class GoodsListingTest {

  @Test
  public void changingTheCountSpanClearsSalesOfAGoodsWithNoneInTheNewSpan() throws Exception {
    TestDatabases.createStandalone("goods-listing");
    Session session = AppContext.database.openSession(null);
    try {
      Goods.GoodsStore store = (Goods.GoodsStore) session.getStore(Goods.class);
      Goods goods = store.newRecord();
      goods.gds_registered_date = new EDate();
      goods.gds_code = store.nextCode();
      goods.gds_name = "りんごジュース";
      goods.write(null);
      // 今月の月集計に売上1000円・5個・3人
      GoodsSalesSum.GoodsSalesSumMaker sumStore = session.getStore(GoodsSalesSum.class);
      GoodsSalesSum sum = sumStore.newRecord();
      sum.sgs_date = new EDate().newWithDay(1);
      sum.setRange(SumRange.MONTH);
      sum.sgs_goods_id = goods.f_id;
      sum.sgs_sales_price = new GsPrice(1000);
      sum.sgs_quantity = new GsQuantity(5);
      sum.sgs_customers = 3;
      sum.write(null);
      assertNull(session.commit(null));

      GoodsListing listing = new GoodsListing(session);
      listing.addGoods(goods);
      listing.refreshSlots();
      assertEquals(new GsPrice(1000), listing.getSlot(0).salesAmount);

      // 日集計はないので、7日間では売上なし
      listing.setCountSpan(SumSpan.DAYS_7);
      listing.refreshSlots();
      GoodsListing.GoodsSlot slot = listing.getSlot(0);
      assertEquals(GsPrice.ZERO, slot.salesAmount);
      assertEquals(GsQuantity.ZERO, slot.salesQuantity);
      assertEquals(0, slot.customers);
    } finally {
      session.close();
      AppContext.database.close();
    }
  }
}
