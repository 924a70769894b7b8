/*
 * The register drawer's balance per terminal and payment method on a Firebird database the test
 * creates (the server from scripts/firebird.sh): receipts add to it, a voided receipt takes its
 * amount off again, terminals and methods keep apart, and collecting a drawer clears only that
 * terminal's rows.
 */
package com.cm55.gs.db.register;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RegisterBalanceTest {

  private static File file;
  private static Database database;

  @SuppressWarnings("unchecked")
  @BeforeClass
  public static void createDatabase() throws Exception {
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    file = TestDatabases.tempFile("regi-test");
    database = TestDatabases.create(file, RegisterBalance.class);
  }

  @AfterClass
  public static void dropDatabase() {
    database.close();
    file.delete();
  }

  @Test
  public void receiptsAddVoidsSubtractAndCollectionClearsOneTerminal() {
    Session session = database.openSession(null);
    try {
      RegisterBalance.RegisterBalanceDao store = session.getRelated(RegisterBalance.class);
      Long term1 = 1L, term2 = 2L, cash = 10L, card = 11L;
      assertNull(store.find(term1, cash));

      store.addBalance(term1, cash, new GsMoney(1000));
      store.addBalance(term1, cash, new GsMoney(500));
      store.addBalance(term1, card, new GsMoney(300));
      store.addBalance(term2, cash, new GsMoney(700));
      store.subtractBalance(term1, cash, new GsMoney(500)); // 入金の取消
      assertNull(session.commit(null));

      assertEquals(1000, store.find(term1, cash).rgb_balance.toInteger().intValue());
      assertEquals(300, store.find(term1, card).rgb_balance.toInteger().intValue());
      assertEquals(700, store.find(term2, cash).rgb_balance.toInteger().intValue());
      assertEquals(2, store.findByTerminal(term1).length);

      store.deleteByTerminal(term1);
      assertNull(session.commit(null));
      assertEquals(0, store.findByTerminal(term1).length);
      assertEquals(700, store.find(term2, cash).rgb_balance.toInteger().intValue());
    } finally {
      session.close();
    }
  }
}
