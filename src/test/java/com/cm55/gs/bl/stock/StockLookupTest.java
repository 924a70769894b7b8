/*
 * Valid stock on a Firebird database the test creates (the server from scripts/firebird.sh): the
 * goods inventory less every allocation of the goods, zero for goods without inventory row.
 */
package com.cm55.gs.bl.stock;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Firebird database and its temporary file are static, so they are made once before the
 * class's tests run and dropped once after them.
 */
public class StockLookupTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    // The mapping classes are registered first, before TestDatabases.create builds the tables for
    // the two record classes passed to it.
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("stock-test");
    database = TestDatabases.create(file, GoodsInventory.class, InventoryAllocation.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void inventoryLessAllocations() {
    Session session = database.openSession(null);
    try {
      GoodsInventory.GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
      InventoryAllocation.InventoryAllocationStore allocStore = session.getRelated(InventoryAllocation.class);
      // Each pair is {goods id, inventory quantity}: goods 1 holds 10 and goods 2 holds 3, while
      // goods 3 and 4 get no inventory row.
      for (long[] gq: new long[][] { {1, 10}, {2, 3} }) {
        GoodsInventory inv = invStore.newRecord();
        inv.giv_goods_id = gq[0];
        inv.giv_quantity = new GsQuantity(gq[1]);
        inv.write(null);
      }
      // Each pair is {goods id, allocated quantity}, all at depot 1: goods 1 gets two allocations
      // (1 and 3), goods 3 gets one of 2, and goods 2 and 4 get none.
      for (long[] gq: new long[][] { {1, 1}, {1, 3}, {3, 2} }) {
        InventoryAllocation alloc = allocStore.newRecord();
        alloc.sal_goods_id = gq[0];
        alloc.sal_depot_id = 1L;
        alloc.sal_quantity = new GsQuantity(gq[1]);
        alloc.write(null);
      }
      // commit returns null when it succeeds; the lookup below reads the committed rows.
      assertNull(session.commit(null));

      // Goods 4 is asked for although it has neither an inventory nor an allocation row.
      StockLookup lookup = new StockLookup(session, new HashSet<>(Arrays.asList(1L, 2L, 3L, 4L)));
      // Goods 1: 10 in inventory less 1 + 3 allocated gives 6.
      assertEquals(6, lookup.getStock(1L).toInt());
      assertEquals(3, lookup.getStock(2L).toInt());
      // Goods 3 has no inventory row, so it counts as 0 less the 2 allocated, giving -2; stock is
      // allowed to go below zero.
      assertEquals(-2, lookup.getStock(3L).toInt());
      assertEquals(0, lookup.getStock(4L).toInt());
    } finally {
      // The session is closed in finally, so a failed assertion still releases it.
      session.close();
    }
  }
}
