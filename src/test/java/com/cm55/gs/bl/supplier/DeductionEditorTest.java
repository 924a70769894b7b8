/*
 * A supplier deduction on a database made as the standalone start makes it: saved with an amount,
 * then set to zero and saved again, is removed, as saveDeduction tells.
 */
package com.cm55.gs.bl.supplier;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Session;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests reach the database through AppContext.database after createStandalone has built it,
 * and the class closes it afterwards.
 */
public class DeductionEditorTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("deduction-editor");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  @Test
  public void zeroAmountRemovesSavedDeduction() {
    Session session = AppContext.database.openSession(null);
    try {
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "値引商事";
      group.write(null);
      // findCustomer is called on the written group before createWithGroup makes the supplier from
      // the group's id.
      group.findCustomer();
      Supplier supplier = ((Supplier.SupplierStore) session.getRelated(Supplier.class)).createWithGroup(group.f_id);
      assertNull(session.commit(null));

      DeductionEditor editor = new DeductionEditor(supplier);
      editor.setDeductionAmount(new GsMoney(500));
      // Saving a non-zero amount returns the id of the new deduction row.
      Long id = editor.saveDeduction();
      assertNotNull(id);
      assertNull(session.commit(null));
      // The count query shows that the row exists after the commit.
      assertEquals(1, session.queryInt("select count(*) from gs_supp_deduction where f_id=?", id));

      // The second editor is opened on the saved deduction, so that saving it with zero works on
      // the existing row.
      editor = new DeductionEditor(supplier, (SupplierDeduction) session.getById(id));
      editor.setDeductionAmount(GsMoney.ZERO);
      // With a zero amount, saveDeduction returns null, and once committed the row is gone.
      assertNull(editor.saveDeduction());
      assertNull(session.commit(null));
      assertEquals(0, session.queryInt("select count(*) from gs_supp_deduction where f_id=?", id));
    } finally {
      session.close();
    }
  }
}
