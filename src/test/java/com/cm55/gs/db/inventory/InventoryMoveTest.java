/*
 * Stock moves on a Firebird database the test creates (the server from scripts/firebird.sh): a
 * storage, a move between depots and a delivery, each written as an InventoryMove and then run
 * from the stored record as the delayed transaction does, keep the depot quantities and the goods
 * total in step, rows that exist being updated in place; a delivery of more than a depot holds
 * takes that depot to zero, not below, while the goods total drops by the quantity delivered. A
 * Transaction3 merged into another and run again (as an incoming save does) runs each move once.
 */
package com.cm55.gs.db.inventory;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveOperation;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction3;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class InventoryMoveTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("inv-test");
    database = TestDatabases.create(file, Goods.class, InventoryMove.class, GoodsInventory.class,
        DepotInventory.class, EarliestLimit.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  private static void run(Session session, DelayedTrx op) {
    InventoryMove move = session.getById(op.getRecordId());
    assertTrue(move.toDelayedTrx().execute(session));
  }

  private static int depot(Session session, Long goodsId, Long depotId) {
    DepotInventory.DepotInventoryStore store = session.getStore(DepotInventory.class);
    return store.findOne("div_goods_id=" + goodsId + " and div_depot_id=" + depotId).div_quantity.toInteger();
  }

  private static int total(Session session, Long goodsId) {
    GoodsInventory.GoodsInventoryStore store = session.getStore(GoodsInventory.class);
    return store.findOne("giv_goods_id=" + goodsId).giv_quantity.toInteger();
  }

  @Test
  public void storageMoveAndDeliveryKeepDepotsAndTotalInStep() {
    Session session = database.openSession(null);
    try {
      Goods.GoodsStore goodsStore = session.getStore(Goods.class);
      Goods rec = goodsStore.newRecord();
      rec.write(null);
      Long goods = rec.f_id, depotA = 10L, depotB = 11L;
      run(session, new AddToDepot(session, goods, new GsQuantity(10), null, depotA, MoveType.STORAGE));
      assertEquals(10, depot(session, goods, depotA));
      assertEquals(10, total(session, goods));

      run(session, new MoveOperation(session, null, goods, new GsQuantity(4), depotA, depotB));
      assertEquals(6, depot(session, goods, depotA));
      assertEquals(4, depot(session, goods, depotB));
      assertEquals(10, total(session, goods));

      run(session, new SubFromDepot(session, null, goods, new GsQuantity(7), depotA, MoveType.DELIVERY));
      assertEquals(0, depot(session, goods, depotA));
      assertEquals(4, depot(session, goods, depotB));
      assertEquals(3, total(session, goods));
      assertNull(session.commit(null));
    } finally {
      session.close();
    }
  }

  @Test
  public void mergedTransactionRunsEachMoveOnce() {
    Session session = database.openSession(null);
    try {
      Goods rec = ((Goods.GoodsStore) session.getStore(Goods.class)).newRecord();
      rec.write(null);
      Transaction3 inner = new Transaction3()
          .addId(new AddToDepot(session, rec.f_id, new GsQuantity(5), null, 12L, MoveType.STORAGE).getRecordId());
      inner.tryExecute(session);
      new Transaction3().merge(inner).tryExecute(session);
      assertEquals(5, depot(session, rec.f_id, 12L));
      assertEquals(5, total(session, rec.f_id));
    } finally {
      session.close();
    }
  }
}
