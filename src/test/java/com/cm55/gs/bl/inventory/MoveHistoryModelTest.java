/*
 * The move history (在庫移動履歴) on a Firebird database the test creates (the server from
 * scripts/firebird.sh): the moves the stock operations record are listed for the chosen day only,
 * and a chosen move type narrows them to that type.
 */
package com.cm55.gs.bl.inventory;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveOperation;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MoveHistoryModelTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    // Every record class in RootIds is mapped, but only the inventory move table is created.
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("move-hist-test");
    database = TestDatabases.create(file, InventoryMove.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void movesOfTheDayAndType() {
    Session session = database.openSession(null);
    try {
      // Each operation writes an inventory move and hands back its id: 10 stored into depot 10 and
      // 3 delivered out of it, both stamped today.
      Long storage = new AddToDepot(session, 1L, new GsQuantity(10), null, 10L, MoveType.STORAGE).getRecordId();
      Long delivery = new SubFromDepot(session, null, 1L, new GsQuantity(3), 10L, MoveType.DELIVERY).getRecordId();
      // a move of the day before, at its last second
      EDate yesterday = new EDate().plusDays(-1);
      // The move of 2 from depot 10 to 11 is rewritten to 23:59:59 yesterday, one second before
      // today's range starts.
      InventoryMove old = session.getById(new MoveOperation(session, null, 1L, new GsQuantity(2), 10L, 11L).getRecordId());
      old.ivm_timestamp = new ETimestamp(yesterday, new ETime(23, 59, 59));
      old.write(null);

      MoveHistoryModel model = new MoveHistoryModel(session);
      // The model starts on today, so it lists the storage and the delivery; both are written
      // within the same moment, so the storage's position is not asserted.
      assertEquals(2, model.getCount());
      assertTrue(model.getMove(0).f_id.equals(storage) || model.getMove(1).f_id.equals(storage));

      model.setMoveType(MoveType.DELIVERY);
      assertEquals(1, model.getCount());
      assertEquals(delivery, model.getMove(0).f_id);

      // The type filter is cleared before the date changes, so yesterday's list holds just the
      // MOVE, with nothing narrowed by type.
      model.setMoveType(null);
      model.setDate(yesterday);
      assertEquals(1, model.getCount());
      assertEquals(MoveType.MOVE, model.getMove(0).getMoveType());
    } finally {
      session.close();
    }
  }

  @Test
  public void moveAtMidnightBelongsToItsDay() {
    Session session = database.openSession(null);
    try {
      EDate day = new EDate(2020, 3, 2);
      InventoryMove move = session.getById(new MoveOperation(session, null, 2L, new GsQuantity(1), 10L, 11L).getRecordId());
      // A timestamp built from the date alone must count in that day and not in the day before;
      // moves from the other test are dated today and yesterday, so they do not reach 2020-03-02.
      move.ivm_timestamp = new ETimestamp(day);
      move.write(null);

      MoveHistoryModel model = new MoveHistoryModel(session);
      model.setDate(day);
      assertEquals(1, model.getCount());
      model.setDate(day.plusDays(-1));
      assertEquals(0, model.getCount());
    } finally {
      session.close();
    }
  }
}
