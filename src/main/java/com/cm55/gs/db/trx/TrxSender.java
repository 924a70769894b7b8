/*
 * Writes a TrxData to an object stream as a TransactionInfo header holding the cell count,
 * followed by one entry per cell written through the TrxRecordWriter methods. Progress is counted
 * as cells are written, and the stream is flushed at the end.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * トランザクションを転送するクラス。
 * 
 */
public class TrxSender extends TrxRecordWriter {
  
  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(TrxSender.class);


  /**
   * コンストラクタ
   * @param session
   */
  public TrxSender(Session session) {
    super(session);
  }

  public void writeTransaction(ProgressInfo progRoot, ObjectOutputStream output, TrxData trxData) throws IOException {
    
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // トランザクション情報
    TransactionInfo info = new TransactionInfo(trxData.size(), null);
    output.writeObject(info);
    
    // 実データ
    ProgressInfo counter = progRoot.addChild(null, trxData.size());
    for (TrxData.TrxCell cell: trxData) {
      
      counter.inc();
      // Operation codes 0, 1 and 2 select insert, update and delete; any other code writes nothing
      // and trips the assertion only when assertions are enabled.
      switch (cell.operation){
      case 0 : writeInsert(output, cell.recordId); break; // 挿入
      case 1 : writeUpdate(output, cell.recordId); break; // 更新
      case 2 : writeDelete(output, cell.recordId); break; // 削除
      default: assert false;
      }
    }
    output.flush();
    progRoot.done();
  }

}
