/*
 * The status line of 支払 > 支払実行's dialogs, on a database made as the standalone start makes it
 * (the server from scripts/firebird.sh): the single payment (新規単数) and the several payments
 * (新規複数) tell the pay date picked before the table is written.
 */
package com.cm55.gs.bl.closing;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import org.junit.Test;

public class PayTableStatusTest {

  @Test
  public void statusLineTellsThePayDate() throws Exception {
    TestDatabases.createStandalone("pay-status");
    Session session = AppContext.database.openSession(null);
    try {
      PayMethod method = ((PayMethod.Store) session.getStore(PayMethod.class)).newRecord();
      method.pmd_name = "振込";
      method.write(null);
      PayTableEditor single = new PayTableEditor(method);
      single.setDate(new EDate(2026, 12, 28));
      assertTrue(single.describe(), single.describe().startsWith("支払日：2026/12/28"));
      PayTableBuilder several = new PayTableBuilder(session, method);
      several.setDate(new EDate(2026, 12, 30));
      several.updateTotals();
      assertTrue(several.payTable.toString(), several.payTable.toString().startsWith("支払日：2026/12/30"));
    } finally {
      session.close();
      AppContext.database.close();
    }
  }
}
