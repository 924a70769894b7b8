/*
 * Stores each saved transaction as a row of gs_transaction holding its time, a serialized TrxData
 * payload, a sent flag and the source terminal id. setData and getData convert the payload to and
 * from bytes, and describe builds a readable summary from the row and the payload counts. The
 * nested store queries rows by f_id: it finds the latest row, counts rows newer than a given id,
 * and merges the payloads of newer rows, except those from the requesting terminal, into one
 * TrxData for transfer.
 */
package com.cm55.gs.db.trx;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.ByteCodec;
import com.cm55.util.ETimestamp;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * トランザクションを表すレコード。
 */
@Table2(name = "gs_transaction", prefix= "trx",
  store = TrxRecord.TrxRecordStore.class, 
  index = "0:trx_time")
public class TrxRecord extends Record {
  
  /**
   * Result of getTransferData: the id of the newest row scanned, together with the merged data of
   * the rows that were kept.
   */
  public static class TransferResult {

    public Long recordId;
    public TrxData data;
    
    private TransferResult(Long lastId, TrxData data) {
      this.recordId = lastId;
      this.data = data;
    }
    
  }
  
  /** ロガー */
  private static final Logger log = LoggerFactory.getLogger(TrxRecord.class);
  /** トランザクションの発生日時 */
  @Column(comment="発生日時。長期保存は意味がなく、一ヶ月程度の保存とするため")
  public ETimestamp trx_time = new ETimestamp();
  /** 転送データ */
  @Column(comment="データ。挿入・更新・削除")
  public byte[] trx_data;
  /** 転送済みの場合はtrue */
  @Column(comment="サーバに送信済（端末の場合のみ）")
  public boolean trx_transfered = false;
  /** トランザクション供給元端末のID */
  @Column(comment="トランザクションソース端末ID", references=Terminal.class, nullable=true)
  public Long trx_source_id;
  
  /**
   * Replaces the whole payload; the bytes written here must be readable by ByteCodec.deserialize
   * in getData.
   */
  public void setData(TrxData data) {
    trx_data = MapCodec.serializeToBytes(data);
  }
  
  public TrxData getData() {
    return (TrxData)ByteCodec.deserialize(trx_data);
  }  
  
  /**
   * The final part comes from deserializing the payload, so each call decodes trx_data again.
   */
  public String describe() {
    StringBuilder buf = new StringBuilder();
    buf.append("ID："+Long.toHexString(f_id)+"\n");
    buf.append("ソース："+trx_source_id+"\n");
    buf.append("発生日時："+trx_time+"\n");
    buf.append("転送済："+trx_transfered+"\n");
    TrxData data = getData();
    buf.append(data.describeCounts()); 
    return buf.toString();
  }

  /**
   * ストア
   */
  public static class TrxRecordStore extends Store<TrxRecord> {


    public TrxRecordStore(Session session, TableMapping mapping)
    {
      super(session, mapping);
    }
    
    /**
     * 直近のトランザクションレコードを返す。
     * @return
     */
    public TrxRecord findLast() {
      // Two steps: the maximum f_id, then a load of that row; an empty table gives null.
      Long lastId = (Long)session.queryObject("select max(f_id) from gs_transaction");
      if (lastId == null) {
        return null;
      }
      return (TrxRecord)session.getRecord(lastId);
    }
    
    /**
     * 指定のIDより新しい、いわゆる積まれた変更数を調べる。
     * @param specLastId 提出側の最新トランザクションID
     * @return specLastIdより新しいトランザクション数
     */
    public int countSince(Long specLastId) {
      Session.Where where = new Session.Where();
      // A null id counts every row; for example, rows 5, 6 and 7 with id 5 give 2.
      if (specLastId != null) where.andWhere("f_id > "+specLastId);
      return session.queryInt("select count(*) from gs_transaction"+where);
    }

    /**
     * specLastIdが認識していない保存済み変更を取得する。
     * @param specLastId 提出側の最新トランザクションID
     * @param terminalId この端末から発生したトランザクションは除外する
     * @return specLastIdより新しいトランザクションのデータ
     */
    public TransferResult getTransferData(Long specLastId, Long terminalId) {
      
      
      if (log.isTraceEnabled()) log.trace("getTransferData "+specLastId+", "+System.currentTimeMillis());
      Session.Where where = new Session.Where();
      // The id is pasted into the SQL text; a null id selects every row.
      if (specLastId != null) where.andWhere("f_id > "+specLastId);
      
      Long[] ids = session.queryArray(Long.class, "select f_id from gs_transaction "+where+" order by f_id");
      
      if (log.isTraceEnabled()) log.trace("records "+ids.length);

      if (ids.length == 0) return null;
      
      TrxData.Builder appender = new TrxData.Builder();
      TrxRecord record = null;
      // Each row is loaded separately; record ends as the last row visited, which is the highest
      // id, whether or not its data was merged.
      for (Long id: ids) {
        record = (TrxRecord)session.getRecord(id);
        // 要求元端末から発生したものは除外する
        if (record.trx_source_id == null || !record.trx_source_id.equals(terminalId)) {
          TrxData trxData = record.getData();
          appender.merge(trxData);
          if (log.isTraceEnabled()) {
            
          }
        }
      }
      
      // If every row was excluded, the result is built from no merges and is still paired with the
      // highest id.
      TrxData result = appender.build();
      if (log.isTraceEnabled()) log.trace("GOT TrxData:"+result.describeCounts()+", "+System.currentTimeMillis());
      
      return new TransferResult(record.f_id, result);
    }

    /**
     * 詳細デバグ用。
     * @param checkId
     * @return
     */
    public String[] describeCells(Long checkId) {
      List<String> result = new ArrayList<>();
      // Scans every stored transaction in id order and keeps one line per transaction whose
      // payload has a cell for checkId, giving its id, time, source and operation type.
      Long[] trxIds = session.queryArray(Long.class, "select f_id from gs_transaction order by f_id");
      for (Long trxId: trxIds) {
        TrxRecord rec = (TrxRecord)session.getRecord(trxId);
        TrxData data = rec.getData();
        TrxData.TrxCell cell = data.getCell(checkId);
        if (cell != null) {
          result.add("id:"+rec.f_id+", time:"+rec.trx_time+", source:"+rec.trx_source_id+ ", type:"+cell.getOperationType());
        }
      }
      return result.toArray(new String[0]);
    }

  }
 
}
