/*
 * An external terminal's synchronization through the project's transaction classes, on two new
 * Firebird databases (the server's and the terminal's; the server from scripts/firebird.sh): a
 * record the server has in gs_transaction reaches the terminal through TrxSender2 and TrxAcceptor,
 * and one made on the terminal reaches the server through TrxSender and TrxAcceptor, which records
 * it there under the terminal, so that it is not sent back to it.
 */
package com.cm55.gs.term;

import static org.junit.Assert.*;

import com.cm55.gs.TestDatabases;
import com.cm55.gs.db.IdentityKeys;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.keys.KeyCodec;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.trx.TrxAcceptor;
import com.cm55.gs.db.trx.TrxData;
import com.cm55.gs.db.trx.TrxRecord;
import com.cm55.gs.db.trx.TrxSender;
import com.cm55.gs.db.trx.TrxSender2;
import com.cm55.gs.orm.Database;
import com.cm55.gs.orm.DbSession;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.SessionBuilder;
import com.cm55.gs.orm.SessionListener;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.synch.SessionErr;
import com.cm55.util.ProgressInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * Two databases with the same three tables are created; a depot made on the server side goes down
 * to the terminal, and one made on the terminal goes up to the server, where it is recorded under
 * EXTERNAL.
 */
public class TerminalSynchTest {

  /**
   * These ids go into trx_source_id: INTERNAL marks transactions made on the server side and
   * EXTERNAL those made on the terminal.
   */
  static final Long INTERNAL = 1L, EXTERNAL = 2L;

  /** サーバ無しのセッションリスナ：コミット時の変更を受け取るのみ */
  abstract static class Listener extends ClientSession {
    Listener() {
      super(null);
    }

    /**
     * reset is left empty because these listeners keep no state between commits.
     */
    public void reset() {}
  }

  /** コミット時の変更をgs_transactionに記録するリスナ（内部端末のTerminalSessionHandlerと同じく） */
  static SessionListener recorder(Long source) {
    return new Listener() {
      public SessionErr synchronize(ProgressInfo progress, DbSession session, TrxData trxData) {
        TrxRecord record = ((TrxRecord.TrxRecordStore) session.getStore(TrxRecord.class)).newRecord();
        record.trx_source_id = source;
        record.setData(trxData);
        record.write(null);
        return null;
      }
    };
  }

  /**
   * Opens a session on the given database with the listener installed, writes one depot and
   * commits, so the listener sees exactly that depot's transaction; the commit's result is not
   * checked.
   */
  static Long depot(Database database, SessionListener listener, int number, String name) {
    Session session = database.openSession(new SessionBuilder() {
      protected void onSessionCreated(DbSession s) {
        s.setListener(listener);
      }
    });
    try {
      Depot depot = ((Depot.DepotStore) session.getRelated(Depot.class)).newRecord();
      depot.dpt_number = number;
      depot.dpt_name = name;
      depot.write(null);
      session.commit(null);
      return depot.f_id;
    } finally {
      session.close();
    }
  }

  /**
   * Reads back what was serialized into the byte buffer, as the receiving side would.
   */
  static ObjectInputStream input(ByteArrayOutputStream bytes) throws Exception {
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
  }

  @SuppressWarnings("unchecked")
  @Test
  public void recordsReachTheOtherSide() throws Exception {
    // The table mapping is set before either database is created.
    TableMapping.setMappingClasses((Class[]) RootIds.tableNumbers);
    Class<?>[] tables = { IdentityKeys.class, TrxRecord.class, Depot.class };
    File serverFile = TestDatabases.tempFile("synch-server"), terminalFile = TestDatabases.tempFile("synch-terminal");
    Database server = TestDatabases.create(serverFile, tables);
    Database terminal = TestDatabases.create(terminalFile, tables);

    // サーバ側（内部端末）で作ったデポを、外部端末が受け取る
    Long shop = depot(server, recorder(INTERNAL), 1, "本店");
    ByteArrayOutputStream down = new ByteArrayOutputStream();
    Session s = server.openSession(null);
    // The last transaction record is the one for the shop depot just committed; later counts start
    // after it.
    Long firstTrx = ((TrxRecord.TrxRecordStore) s.getStore(TrxRecord.class)).findLast().f_id;
    try (ObjectOutputStream out = new ObjectOutputStream(down)) {
      new TrxSender2(s, null, EXTERNAL).sendTo(null, out);
    }
    s.close();
    // A null result means the terminal accepted the stream without error.
    assertNull(TrxAcceptor.accept(null, terminal, input(down)));
    s = terminal.openSession(null);
    assertEquals("本店", s.queryObject("select dpt_name from gs_depot where f_id=?", shop));
    s.close();

    // 外部端末で作ったデポは、コミット時に送られ（RemoteTerminalSessionと同じく）、サーバが端末の発生として記録する
    ByteArrayOutputStream up = new ByteArrayOutputStream();
    // The table code is changed only while the terminal creates its depot and is set back to 0
    // before the server accepts the upload.
    KeyCodec.setTableCode(5);
    Long branch = depot(terminal, new Listener() {
      public SessionErr synchronize(ProgressInfo progress, DbSession session, TrxData trxData) {
        // The listener serializes the commit's data into the upload buffer with TrxSender; any
        // failure is returned as a SessionErr with the exception's text.
        try (ObjectOutputStream out = new ObjectOutputStream(up)) {
          new TrxSender(session).writeTransaction(null, out, trxData);
        } catch (Exception ex) {
          return new SessionErr(ex.toString());
        }
        return null;
      }
    }, 2, "支店");
    KeyCodec.setTableCode(0);
    // The recorder given here writes the accepted transaction on the server under EXTERNAL.
    assertNull(TrxAcceptor.accept(null, server, input(up), recorder(EXTERNAL)));
    s = server.openSession(null);
    try {
      assertEquals("支店", s.queryObject("select dpt_name from gs_depot where f_id=?", branch));
      // Exactly one transaction follows the shop's: the terminal's branch depot.
      assertEquals(1, ((TrxRecord.TrxRecordStore) s.getStore(TrxRecord.class)).countSince(firstTrx));
      // Since firstTrx, EXTERNAL gets nothing back, because the only new transaction came from it,
      // while INTERNAL gets that one transaction.
      assertEquals(0, new TrxSender2(s, firstTrx, EXTERNAL).getTrxData().size());
      assertEquals(1, new TrxSender2(s, firstTrx, INTERNAL).getTrxData().size());
    } finally {
      // Both databases are closed before their files are deleted.
      s.close();
      server.close();
      terminal.close();
      serverFile.delete();
      terminalFile.delete();
    }
  }
}
