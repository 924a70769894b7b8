/*
 * The register's price change history (単価変更履歴) on a Firebird database the test creates (the
 * server from scripts/firebird.sh): every price change made at a terminal is listed.
 */
package com.cm55.gs.bl.goodslist;

import static org.junit.Assert.*;

import com.cm55.gs.db.DbConnector;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.tempprice.PriceStore;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.firebird.FirebirdDatabase;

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
    file = new File(System.getProperty("java.io.tmpdir"), "tpr-test-" + System.nanoTime() + ".fdb");
    FirebirdDatabase.createDatabase("localhost", file.getPath(), "sysdba", "masterkey");
    database = DbConnector.createDatabase("localhost", file.getPath(), "sysdba", "masterkey");
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    Session session = database.openSession(null);
    try {
      session.execute("create generator gen_general_id");
      session.commit(null);
      TableMapping.getMapping(Trace.class).createTable(session);
      TableMapping.getMapping(PriceStore.class).createTable(session);
    } finally {
      session.close();
    }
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
