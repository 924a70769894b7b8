/*
 * The register's price change history (単価変更履歴) on a Firebird database the test creates (the
 * server from scripts/firebird.sh): every price change made at a terminal is listed.
 */
package com.cm55.gs.bl.goodslist;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class GoodsPriceListTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("tpr-test");
    database = TestDatabases.create(file, Trace.class, PriceStore.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void listsEveryPriceChange() {
    Session session = database.openSession(null);
    try {
      PriceStore.PriceStoreImpl store = session.getStore(PriceStore.class);
      store.addRecord(1L, 10L, 150, 2L);
      store.addRecord(1L, 11L, 100, 2L);
      assertNull(session.commit(null));

      GoodsPriceList list = new GoodsPriceList(session);
      assertEquals(2, list.size());
      // Both made within one second, so their order in the list is not asserted.
      assertEquals(Set.of(150, 100), Set.of(list.getPriceAt(0).tpr_price, list.getPriceAt(1).tpr_price));
    } finally {
      session.close();
    }
  }
}
