/*
 * Stores records through the program's own Database and Session on a Firebird database that the
 * test creates (the server from scripts/firebird.sh): makes a record class's table, inserts,
 * reads back by id and by a query, updates under the version check, and sees a duplicate key come
 * back as the DbException subclass that FirebirdDatabase.translateError gives.
 */
package com.cm55.gs.orm;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.orm.firebird.FirebirdDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DatabaseSessionTest {

  @Table2(tableName = "orm_test_item", entityType = Item.ItemStore.class)
  public static class Item extends Record {
    private static final long serialVersionUID = 1L;

    @Column(unique = true, size = 20, description = "名前")
    public String name;

    public static class ItemStore extends Store<Item> {
      public ItemStore(Session session, TableMapping mapping) {
        super(session, mapping);
      }
    }
  }

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses(new Class[] { Item.class });
    file = TestDatabases.tempFile("orm-test");
    database = TestDatabases.create(file, Item.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  private static Item insert(Session session, String name) {
    Item.ItemStore store = session.getStore(Item.class);
    Item item = store.newRecord();
    item.name = name;
    item.write(null);
    return item;
  }

  @Test
  public void storesReadsAndUpdatesUnderVersionCheck() {
    Session session = database.openSession(null);
    Long id;
    try {
      id = insert(session, "apple").f_id;
      assertNull(session.commit(null));
    } finally {
      session.close();
    }

    session = database.openSession(null);
    try {
      Item byId = session.getById(id);
      assertEquals("apple", byId.name);
      Item.ItemStore store = session.getStore(Item.class);
      Item[] found = store.queryRecords(null, "name=?", new Object[] { "apple" });
      assertEquals(1, found.length);
      assertEquals(id, found[0].f_id);

      byId.name = "banana";
      byId.write(null);
      assertEquals(1, byId.f_rec_version);
      assertNull(session.commit(null));
    } finally {
      session.close();
    }

    // A copy read before that update still holds version 0 and may not overwrite it.
    session = database.openSession(null);
    try {
      Item stale = session.getById(id);
      assertEquals("banana", stale.name);
      stale.f_rec_version = 0;
      stale.name = "cherry";
      try {
        stale.write(null);
        fail();
      } catch (MissingException expected) {
      }
      assertEquals(0, stale.f_rec_version);
    } finally {
      session.close();
    }
  }

  @Test
  public void duplicateKeyComesBackAsDuplicateException() {
    Session session = database.openSession(null);
    try {
      insert(session, "melon");
      try {
        insert(session, "melon");
        fail();
      } catch (DuplicateException expected) {
        assertEquals(DbException.ErrorType.DUPLICATED, expected.type);
      }
    } finally {
      session.close();
    }
  }

  /** 個人一覧 selects a person's customer, null for a person without one: the selection is cleared */
  @Test
  public void selectingNoRecordClearsTheSelection() {
    Session session = database.openSession(null);
    try {
      Item.ItemStore store = session.getStore(Item.class);
      Item kiwi = insert(session, "kiwi");
      store.select(this, kiwi);
      assertSame(kiwi, store.getPendingChange().loadUnique());
      store.select(this, (Item) null);
      assertTrue(store.getPendingChange().cleared);
      assertFalse(store.getPendingChange().isUnique());
    } finally {
      session.close();
    }
  }

  /** メーカー選択 reads the makers placed in its tree by id: an id without a row is left out */
  @Test
  public void recordMapByIdsLeavesOutAnIdWithoutRow() {
    Session session = database.openSession(null);
    try {
      Item.ItemStore store = session.getStore(Item.class);
      Item fig = insert(session, "fig");
      Map<Long, Item> map = store.getRecordMapByIds(Arrays.asList(fig.f_id, fig.f_id + 1000));
      assertEquals(1, map.size());
      assertSame(fig, map.get(fig.f_id));
    } finally {
      session.close();
    }
  }
}
