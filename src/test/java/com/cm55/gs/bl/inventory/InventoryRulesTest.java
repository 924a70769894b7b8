/*
 * Depot fill settings and loss cancellation on a Firebird database the test creates (the server
 * from scripts/firebird.sh): fill quantities turn into refill points within the display quantity,
 * write keeps records only for non-default rows, and cancelling a loss books each line back to its
 * depot as a storage move and deletes the loss. The daily record keeps a day's stock, which the
 * difference check reads for a past day. The mismatch list shows a goods whose stock has no depot
 * rows at all, and the unlocated list a goods stocked in a depot where it has no location.
 */
package com.cm55.gs.bl.inventory;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.bl.inventory.loss.LossOperations;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.goods.OrderPolicy;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.GoodsInvRecord;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.Loss;
import com.cm55.gs.db.inventory.LossGoods;
import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.EDate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryRulesTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    // 全レコードクラスに、RootIdsの表にないロス関係を加える
    java.util.List<Class<?>> classes = new java.util.ArrayList<>(java.util.Arrays.asList((Class<?>[]) RootIds.tableNumbers));
    // The loss classes are appended only when RootIds lacks them, so no class is mapped twice.
    for (Class<?> c: new Class<?>[] { LossReason.class, Loss.class, LossGoods.class }) if (!classes.contains(c)) classes.add(c);
    TableMapping.setMappingClasses(classes.toArray(new Class[0]));
    file = TestDatabases.tempFile("inv-test");
    // Twelve tables are created; LossReason is mapped but gets no table, and the losses here only
    // store a reason id.
    database = TestDatabases.create(file, Depot.class, DepotFill.class, OrderPolicy.class, Loss.class,
        LossGoods.class, InventoryMove.class, GoodsInventory.class, GoodsInvRecord.class,
        DepotInventory.class, Goods.class, DepotLocation.class, GoodsLocation.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void fillQuantitiesBecomeRefillPointsAndOnlyNonDefaultRowsAreKept() {
    Session session = database.openSession(null);
    try {
      Depot.DepotStore depotStore = session.getRelated(Depot.class);
      Depot depot = depotStore.newRecord();
      depot.dpt_number = 1;
      depot.dpt_name = "店頭";
      depot.write(null);
      DepotFill.DepotFillStore fillStore = session.getRelated(DepotFill.class);
      DepotFill fill = fillStore.newRecord();
      fill.dfl_depot_id = depot.f_id;
      fill.dfl_goods_id = 1L;
      fill.dfl_min_qty = new GsQuantity(2);
      fill.dfl_show_qty = new GsQuantity(10);
      // Goods 1 gets a stored fill row of min 2 and show 10, goods 2 has only an order policy of
      // adequate stock 8, and goods 3 has neither.
      fill.write(null);
      OrderPolicy.OrderPolicyStore policyStore = session.getRelated(OrderPolicy.class);
      OrderPolicy policy = policyStore.newRecord();
      policy.gop_goods_id = 2L;
      policy.gop_adequate_stock = new GsQuantity(8);
      policy.write(null);
      assertNull(session.commit(null));

      SlotModel model = new SlotModel(session, depot, new Long[] { 1L, 2L, 3L });
      // The fill quantity comes out as the display quantity minus the minimum: 10 − 2 = 8.
      assertEquals(8, model.getSlot(0).getFillQuantity().toInt());

      // 適正在庫を展示数に：方針のない商品はゼロになる
      model.useAdequateStock();
      // After the adequate-stock switch, goods 1 shows 0, so a fill of 3 cannot lower its minimum
      // below 0; goods 2 shows 8, so its minimum is 8 − 3 = 5.
      model.setAllFillQuantity(new GsQuantity(3));
      assertEquals(0, model.getSlot(0).minQuantity.toInt());
      assertEquals(5, model.getSlot(1).minQuantity.toInt());
      assertNull(model.validate());
      // Goods 3 has a display quantity of 0, so a minimum of 1 exceeds it and validate reports an
      // error.
      model.getSlot(2).minQuantity = GsQuantity.ONE;
      assertNotNull(model.validate());
      // The minimum is reset to zero so the write below passes validation.
      model.getSlot(2).minQuantity = GsQuantity.ZERO;

      model.write();
      assertNull(session.commit(null));
      // Only goods 2 keeps a row; goods 1, now at min 0 and show 0, no longer holds a stored fill
      // row, and goods 3 never had one.
      Map<Long, DepotFill> stored = fillStore.getGoodsMap(depot.f_id, new Long[] { 1L, 2L, 3L });
      assertEquals(1, stored.size());
      assertEquals(5, stored.get(2L).dfl_min_qty.toInt());
      assertEquals(8, stored.get(2L).dfl_show_qty.toInt());
    } finally {
      session.close();
    }
  }

  @Test
  public void cancellingALossBooksEachLineBackAndDeletesIt() {
    Session session = database.openSession(null);
    try {
      Loss.LossDao lossStore = session.getRelated(Loss.class);
      Loss loss = lossStore.newRecord();
      loss.los_trace_id = 1L;
      loss.los_reason_id = 1L;
      loss.write(null);
      LossGoods.LossGoodsStore goodsStore = session.getRelated(LossGoods.class);
      // Two lines in depot 5: goods 11 with quantity 2 and goods 12 with quantity 3.
      for (long[] gq: new long[][] { {11, 2}, {12, 3} }) {
        LossGoods line = goodsStore.newRecord();
        line.lsg_loss_id = loss.f_id;
        line.lsg_depot_id = 5L;
        line.lsg_goods_id = gq[0];
        line.lsg_quantity = new GsQuantity(gq[1]);
        line.lsg_body_price = new GsPrice(100);
        line.lsg_tax_price = new GsPrice(10);
        line.lsg_carfare = GsPrice.ZERO;
        line.write(null);
      }
      assertNull(session.commit(null));

      // Transaction3 collects the ids written during the delete, and the loop below reads each one
      // back as an inventory move.
      Transaction3 txs = new Transaction3();
      LossOperations.delete(loss, txs);
      assertNull(session.commit(null));

      // One move per line, each a storage into depot 5 with no source depot, adding up to 2 + 3 =
      // 5.
      assertEquals(2, txs.getIds().size());
      int total = 0;
      for (Long id: txs.getIds()) {
        InventoryMove move = session.getById(id);
        assertEquals(InventoryMove.MoveType.STORAGE, move.getMoveType());
        assertEquals(Long.valueOf(5L), move.ivm_dst_depot_id);
        assertNull(move.ivm_src_depot_id);
        total += move.ivm_quantity.toInt();
      }
      assertEquals(5, total);
      assertEquals(0, goodsStore.findByLoss(loss.f_id).length);
      // The count is taken in SQL to check that the loss row itself is gone, not just its lines.
      assertEquals(0, session.queryInt("select count(*) from gs_loss"));
    } finally {
      session.close();
    }
  }

  @Test
  public void theDailyRecordKeepsADaysStockForTheDifferenceCheck() {
    Session session = database.openSession(null);
    try {
      GoodsInventory.GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
      GoodsInventory inv = invStore.newRecord();
      inv.giv_goods_id = 4001L;
      inv.giv_quantity = new GsQuantity(5);
      inv.write(null);
      GoodsInvRecord.GoodsInvRecordStore recStore = session.getRelated(GoodsInvRecord.class);
      // Goods 4001 holds 5 in stock, and yesterday is the past day that gets a record.
      EDate yesterday = new EDate().plusDays(-1);
      // 日次処理の前は「在庫記録が存在しません」となる
      assertNull(recStore.loadDayData(yesterday));
      // makeUp returns true when it builds the day's record; on the second call below it returns
      // false because the record already exists.
      assertTrue(recStore.makeUp(null, yesterday));
      assertEquals(new GsQuantity(5), recStore.loadDayData(yesterday).goodsMap.get(4001L).quantity);
      // 記録済みの日は作り直さない
      assertFalse(recStore.makeUp(null, yesterday));
    } finally {
      session.close();
    }
  }

  @Test
  public void goodsStockWithoutAnyDepotRowIsListedAsMismatched() {
    Session session = database.openSession(null);
    try {
      GoodsInventory.GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
      DepotInventory.DepotInventoryStore depotStore = session.getRelated(DepotInventory.class);
      // 5101: 全体在庫3、デポ別在庫なし（不一致）。5102: 全体2、デポ別2（一致）
      for (long[] gq: new long[][] { {5101, 3}, {5102, 2} }) {
        GoodsInventory inv = invStore.newRecord();
        inv.giv_goods_id = gq[0];
        inv.giv_quantity = new GsQuantity(gq[1]);
        inv.write(null);
      }
      depotStore.setQuantity(1L, 5102L, new GsQuantity(2));
      assertNull(session.commit(null));

      // Stock rows from other tests, such as 4001 with no depot rows, share this database, so only
      // membership is checked, not the whole list.
      List<Long> ids = Arrays.asList(new MismatchedInventoryModel(session).getGoodsList());
      assertTrue(ids.contains(5101L));
      assertFalse(ids.contains(5102L));
    } finally {
      session.close();
    }
  }

  @Test
  public void goodsLocatedInOneDepotIsUnlocatedInAnother() {
    Session session = database.openSession(null);
    try {
      // 他のテストのデポ別在庫は対象外にする
      session.executeUpdate("delete from gs_depot_inventory");
      Depot.DepotStore depotStore = session.getRelated(Depot.class);
      Depot[] depots = new Depot[2];
      // The depots are numbered 11 and 12, apart from depot 1 of the fill test.
      for (int i = 0; i < depots.length; i++) {
        depots[i] = depotStore.newRecord();
        depots[i].dpt_number = 11 + i;
        depots[i].dpt_name = "倉庫" + i;
        depots[i].write(null);
      }
      // Only the first depot gets a location, and goods 6001 is placed there.
      DepotLocation loc = ((DepotLocation.DepotLocationStore) session.getRelated(DepotLocation.class)).newRecord();
      loc.dpl_depot_id = depots[0].f_id;
      loc.write(null);
      GoodsLocation goodsLoc = ((GoodsLocation.GoodsLocationStore) session.getRelated(GoodsLocation.class)).newRecord();
      goodsLoc.glc_goods_id = 6001L;
      goodsLoc.glc_depot_loc_id = loc.f_id;
      goodsLoc.write(null);
      DepotInventory.DepotInventoryStore invStore = session.getRelated(DepotInventory.class);
      // getOrCreate gives 6001 a stock of 2 in both depots, so only the second depot holds it
      // without a location.
      for (Depot depot: depots) {
        DepotInventory inv = invStore.getOrCreate(depot.f_id, 6001L);
        inv.div_quantity = new GsQuantity(2);
        inv.write(null);
      }

      UnlocatedStockList list = new UnlocatedStockList(session);
      List<Long> depotIds = new ArrayList<>();
      for (int i = 0; i < list.size(); i++) depotIds.add(list.slotAt(i).getDepot().f_id);
      assertEquals(Arrays.asList(depots[1].f_id), depotIds);
    } finally {
      // The rollback also undoes the delete of gs_depot_inventory, so this test leaves no trace
      // for the others.
      session.rollback();
      session.close();
    }
  }
}
