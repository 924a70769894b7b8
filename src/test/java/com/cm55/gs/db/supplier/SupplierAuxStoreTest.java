/*
 * Import templates of two kinds kept for one supplier on a database made as the standalone start
 * makes it: both are stored and read back, the key being supplier and kind.
 */
package com.cm55.gs.db.supplier;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.orm.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SupplierAuxStoreTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    // This makes the database as the standalone start does and stores it in AppContext.database,
    // which the other methods use.
    TestDatabases.createStandalone("supplier-aux");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  @Test
  public void twoKindsForOneSupplier() {
    Session session = AppContext.database.openSession(null);
    try {
      // A group is written first because the supplier is created from the group's id.
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "付帯商事";
      group.write(null);
      group.findCustomer();
      Supplier supplier = ((Supplier.SupplierStore) session.getRelated(Supplier.class)).createWithGroup(group.f_id);
      assertNull(session.commit(null));

      SupplierAuxStore.AuxStore store = (SupplierAuxStore.AuxStore) session.getRelated(SupplierAuxStore.class);
      // Each kind is stored and committed on its own, so the second setBytes must add a row rather
      // than overwrite the first.
      store.setBytes(supplier.f_id, SupplierAuxStore.AuxStoreKey.GOODS_IMP_TEMPL, new byte[] { 1 });
      assertNull(session.commit(null));
      store.setBytes(supplier.f_id, SupplierAuxStore.AuxStoreKey.PRICE_IMP_TEMPL, new byte[] { 2 });
      assertNull(session.commit(null));

      // Reading back two different arrays for one supplier shows that the kind is part of the key.
      assertArrayEquals(new byte[] { 1 }, store.getBytes(supplier.f_id, SupplierAuxStore.AuxStoreKey.GOODS_IMP_TEMPL));
      assertArrayEquals(new byte[] { 2 }, store.getBytes(supplier.f_id, SupplierAuxStore.AuxStoreKey.PRICE_IMP_TEMPL));
    } finally {
      session.close();
    }
  }
}
