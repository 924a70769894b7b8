/*
 * The result table of 顧客抽出 on a Firebird database the test creates (the server from
 * scripts/firebird.sh): a result id with no customer (here one whose writing was rolled back) shows
 * a blank code cell, as the name cell shows （不明：id）. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.customer.counting;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.util.CounterRecord;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.swt.chooser.ResultTablePanel;

import java.io.File;
import java.lang.reflect.Field;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

public class CustomerExtractPageTest {

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void codeCellOfAMissingCustomerIsBlank() throws Exception {
    // Creates the SWT display on this thread before the page builds any widgets.
    Display.getDefault();
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    // The tables that writing a group and looking up customers touch, created in a fresh database.
    Class<?>[] tables = { Customer.class, CustomerRank.class, Person.class, Group2.class, NameIndex.class,
        CounterRecord.class, DbUtil.class };
    File file = TestDatabases.tempFile("extract-test");
    Database database = TestDatabases.create(file, tables);
    AppContext.database = database;
    Session session = database.openSession(null);
    try {
      // Indices are made per mapped table after the database exists.
      for (Class c: tables) TableMapping.getMapping(c).createIndices(session);
      // Stores a PriceClass.AList through DbUtil before any group is written.
      DbUtil.setInstance(session, new PriceClass.AList());
      Group2 group = ((Group2.GroupStore) session.getStore(Group2.class)).newRecord();
      group.grp_name = "ABC商事";
      group.write(null);
      // Writing the group produced a customer. Its id is kept, then the rollback undoes the write,
      // so in the next session the id has no customer row.
      Long id = group.findCustomer().f_id;
      session.rollback();
      session.close();

      // A new session, so nothing read in the rolled-back one is reused.
      session = database.openSession(null);
      CustomerExtractPage page = new CustomerExtractPage();
      page.resultTable.session = session;
      // columns is a private field of ResultTablePanel, so it is read by reflection.
      Field field = ResultTablePanel.class.getDeclaredField("columns");
      field.setAccessible(true);
      ResultTablePanel.ColumnDef[] columns = (ResultTablePanel.ColumnDef[]) field.get(page.resultTable);
      // Column 0 is the code cell, blank for the missing customer; column 1 is the name cell.
      assertEquals("", columns[0].formatCell(id));
      assertEquals("（不明：" + id + "）", columns[1].formatCell(id));
    } finally {
      session.close();
      database.close();
      file.delete();
    }
  }
}
