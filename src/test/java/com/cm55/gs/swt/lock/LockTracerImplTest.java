/*
 * A committed transaction that deletes a record reaches the lock tracer after the record is gone;
 * the tracer still sends its commit event.
 */
package com.cm55.gs.swt.lock;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventHandler;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One standalone database is created for the class and closed after it through
 * AppContext.database.
 */
public class LockTracerImplTest {

  @BeforeClass
  public static void createDatabase() throws Exception {
    TestDatabases.createStandalone("lock-tracer");
  }

  @AfterClass
  public static void closeDatabase() {
    AppContext.database.close();
  }

  public static class Events {
    public boolean committed;
    @EventHandler public void processEvent(LockTracer.ChangedEvent e) {
      if (e.commit) committed = true;
    }
  }

  @Test
  public void deletedRecordStillSendsCommitEvent() {
    Session session = AppContext.database.openSession(null);
    Long id;
    try {
      // The group is written and committed first so it gets an f_id, then deleted and committed,
      // so the record is already gone when the tracer handles the transaction.
      Group2 group = ((Group2.GroupStore) session.getRelated(Group2.class)).newRecord();
      group.grp_name = "削除商事";
      group.write(null);
      assertNull(session.commit(null));
      id = group.f_id;
      group.delete(null);
      assertNull(session.commit(null));
    } finally {
      session.close();
    }

    // The TrxData is built directly and holds only the deletion of that id, so
    // propagateTransaction must send the commit event without finding the record.
    TrxData trxData = new TrxData();
    trxData.delete(id);
    LockTracerImpl tracer = new LockTracerImpl();
    Events events = new Events();
    tracer.addListener(LockTracer.ChangedEvent.class, events);
    tracer.propagateTransaction(trxData);
    assertTrue(events.committed);
  }
}
