/*
 * Base for writers that serialize recorded operations to an ObjectOutputStream, one entry per
 * record id. Inserts and updates fetch the current record from the shared session, wrap it in a
 * TrxTransfer, and write the operation ordinal followed by the transfer. A record that is not
 * found is written as -1 with nothing after it. Deletes need no lookup and write the DELETE
 * ordinal followed by the id as a long. Subclasses pass the session in and choose which ids go
 * through which method.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.orm.EntityRegistry;
import com.cm55.gs.orm.OperationType;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Set;

/**
 * Transaction Journalの送信の基底クラス。
 *
 */
public abstract class TrxRecordWriter {

  private static final Logger log = LoggerFactory.getLogger(TrxRecordWriter.class);

  private static final boolean verbose = false;
  
  protected Session session;

  protected TrxRecordWriter(Session session) {
    this.session = session;
  }

  private final EntityRegistry recordDao = InjectorHolder.get(EntityRegistry.class);

  /** insert の送信 */
  protected void writeInserts(ObjectOutputStream writeTo, Set<Long> ids) throws IOException {
    for (Long id: ids) {
      writeInsert(writeTo, id);
    }
  }

  /** insert の送信 */
  protected void writeInsert(ObjectOutputStream writeTo, Long recordId) throws IOException {
    // レコードを取得してTransferに変換し
    Record record = (Record)session.getById(recordId);
    // The record is read at send time, so what goes out is its current state, not its state when
    // the insert was recorded; a record that no longer exists yields -1.
    if (record == null) {
      // レコードが無い時は-1を送信する
      writeTo.writeInt(-1);
      return;
    }
    // The receiver sees the operation ordinal first, then the transfer's own serialized form.
    TrxTransfer transfer = new TrxTransfer(record);

    // オペレーションタイプとTransferを送信する
    writeTo.writeInt(OperationType.INSERT.ordinal());
    transfer.writeTo(writeTo);
  }

  /** Update送信 */
  protected void writeUpdates(ObjectOutputStream writeTo, Set<Long> ids) throws IOException {
    for (Long id: ids) {
      writeUpdate(writeTo, id);
    }
  }

  /** Transferを1個送信 */
  protected void writeUpdate(ObjectOutputStream writeTo, Long recordId) throws IOException {
    // レコードを取得する
    Record record = (Record)session.getById(recordId);
    // Same rule as for inserts: a record missing from the session is written as a lone -1.
    if (record == null) {
      // レコードが無い時は-1を送信する
      writeTo.writeInt(-1);
      return;
    }

    TrxTransfer transfer = new TrxTransfer(record);

    // オペレーションタイプとTransferを送信する
    writeTo.writeInt(OperationType.UPDATE.ordinal());
    transfer.writeTo(writeTo);
  }

  /** 削除情報の送信 */
  protected void writeDeletes(ObjectOutputStream writeTo, Set<Long> ids) throws IOException {
    for (Long id: ids) {
      writeDelete(writeTo, id);
    }
  }

  /** 削除情報の送信 */
  protected void writeDelete(ObjectOutputStream writeTo, Long recordId) throws IOException {
    // オペレーションタイプとレコードIDを送信する
    writeTo.writeInt(OperationType.DELETE.ordinal());
    // No record lookup is made, so a delete is written even when the record is no longer in the
    // session.
    writeTo.writeLong(recordId);
  }

}
