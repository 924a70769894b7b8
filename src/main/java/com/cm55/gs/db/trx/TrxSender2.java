/*
 * Sends the transactions recorded after a given TrxRecord id over an ObjectOutputStream. The
 * constructor looks up the last stored TrxRecord. Unless there is none or it is the given id, it
 * asks the store for the transfer data after that id for the target terminal; otherwise the entry
 * stays null. sendTo then writes a TransactionInfo header with the cell count and the last record
 * id, followed by one entry per cell through the inherited write methods. When the entry is null
 * it writes nothing and returns false.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Transaction Sender。
 *
 */
public class TrxSender2 extends TrxRecordWriter {

  private static final Logger log = LoggerFactory.getLogger(TrxSender2.class);

  /** 指定のSequence ID */
  private Long specLastId;

  /** 最後のRecord。つまり最後のTransactionが属するRecord */
  private TrxRecord storeRecord;

  /** Transaction情報を保持するEntry */
  private TrxRecord.TransferResult entry;

  /**
   * @param specLastId シーケンスレコードID。これより後ろのtransactionが送信される
   */
  public TrxSender2(Session session, Long specLastId, Long toTerminalId) {
    super(session);
    this.specLastId = specLastId;

    // 現在のTransaction Recordを取得する
    TrxRecord.TrxRecordStore trxStore = (TrxRecord.TrxRecordStore)session.getStore(TrxRecord.class);
    // A null result means no TrxRecord exists yet, so entry stays null and sendTo will send
    // nothing.
    storeRecord = trxStore.findLast();
    if (storeRecord == null) {
      // まだ何も無い
      return;
    }

    // specLastIdが含まれるTrxRecordが、最後のTrxRecordと一致するときはすでにすべて送信済みだ
    if (storeRecord.f_id.equals(specLastId)) {
      // 送信に値する新しい情報はない
      return;
    }

    // specLastIdより後の新しいTransferを取得する
    entry = trxStore.getTransferData(specLastId, toTerminalId);
  }

  /**
   * Only usable when the constructor found new data; with a null entry this throws
   * NullPointerException.
   */
  public TrxData getTrxData() { return entry.data; }
  
  public boolean sendTo(ProgressInfo progRoot, ObjectOutputStream writeTo) throws IOException {
    if (progRoot == null) progRoot = new ProgressInfo();
    try {
      if (log.isTraceEnabled())
        log.trace("send " + entry + ", " + storeRecord);

      // Returning before any write leaves the stream untouched, so false tells the caller that no
      // header was sent; the finally block still marks progress done.
      if (entry == null) return false;
      TrxData trxData = entry.data;

      // トランザクション情報を送信する
      TransactionInfo trxInfo = new TransactionInfo(trxData.size(), storeRecord.f_id);
      writeTo.writeObject(trxInfo);

      // トランザクションを送信する
      ProgressInfo progCounter = progRoot.addChild(null, trxData.size());
      for (TrxData.TrxCell trxCell: trxData) {
        progCounter.inc();
        Long recordId = trxCell.recordId;

        // Operation codes 0, 1 and 2 are treated as INSERT, UPDATE and DELETE, the same ordinals
        // the inherited writers put on the stream.
        switch (trxCell.operation) {
          case 0: { // INSERT
            writeInsert(writeTo, recordId);
          }
            break;

          case 1: { // UPDATE
            writeUpdate(writeTo, recordId);
          }
            break;

          case 2: { // DELETE
            writeDelete(writeTo, recordId);
          }
            break;

          default:
            assert false;
        }
      }
      // Flushing pushes all buffered entries out before success is reported.
      writeTo.flush();
      return true;
    } finally {
      progRoot.done();
    }
  }
}
