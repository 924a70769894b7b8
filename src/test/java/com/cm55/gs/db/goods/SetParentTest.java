/*
 * A set's cost split over its parts, on a database made as the standalone start makes it (the
 * server from scripts/firebird.sh), as a set breakup does: the parent's body goes by the parts'
 * purchase costs, and its carfare by the parts' carfares, so that the parts' carfares add up to
 * the parent's (80 over carfares 10 and 30 gives 20 and 60).
 */
package com.cm55.gs.db.goods;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SetParentTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("set-parent");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  private static Goods goods(Session session, String name, int purchase, int carfare) {
    Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
    Goods goods = goodsStore.newRecord();
    goods.gds_code = goodsStore.nextCode();
    goods.gds_name = name;
    goods.write(null);
    PriceSlot.PriceSlotDao prices = session.getRelated(PriceSlot.class);
    prices.setPrice(goods.f_id, PriceKind.StdPurchase, new GsPrice(purchase));
    prices.setPrice(goods.f_id, PriceKind.Carfare, new GsPrice(carfare));
    return goods;
  }

  @Test
  public void carfareIsSplitByThePartsCarfares() {
    Session session = AppContext.database.openSession(null);
    try {
      SetParent.SetParentStore parentStore = session.getRelated(SetParent.class);
      SetParent parent = parentStore.newRecord();
      parent.spr_goods_id = goods(session, "ギフトセット", 0, 0).f_id;
      parent.write(null);
      SetChild.SetChildStore childStore = session.getRelated(SetChild.class);
      for (Goods part: new Goods[] { goods(session, "せっけん", 100, 10), goods(session, "タオル", 300, 30) }) {
        SetChild child = childStore.newRecord();
        child.scd_parent_id = parent.f_id;
        child.scd_goods_id = part.f_id;
        child.scd_quantity = GsQuantity.ONE;
        child.write(null);
      }
      assertNull(session.commit(null));

      PriceSet[] costs = parent.apportionCost(new EDate(), new PriceSet(1000, 0, 80));
      assertEquals(2, costs.length);
      double body = 0, carfare = 0;
      for (PriceSet cost: costs) {
        body += cost.bodyPrice.toDouble();
        carfare += cost.carfare.toDouble();
      }
      assertEquals(1000, body, 0.001);
      assertEquals(80, carfare, 0.001);
    } finally {
      session.close();
    }
  }
}
