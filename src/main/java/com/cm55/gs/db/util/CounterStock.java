/*
 * Per-terminal cache of counter values in the local gs_counter_stock table, with one row per
 * terminal and counter name and the free blocks held as a serialized PackList. allocatePack reads
 * the row and tries to take a block from the list. When no block is big enough, it fetches a new
 * one from the server through fillPackList and tries again. The updated list is written back in
 * the same session before the block is returned. A lock or duplicate conflict restarts the whole
 * attempt, and any other DbException goes to the caller.
 */
package com.cm55.gs.db.util;

import com.cm55.gs.config.AppContext;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.CounterPack.PackList;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * カウンターのストックを持つレコード。
 * ローカルなレコードとなる。
 *
 */
@Table2(tableName="gs_counter_stock", entityType=CounterStock.CounterStockStore.class,
        sequence="cts", primaryKey="0:cts_terminal_id,cts_name"
        )
public class CounterStock extends Record {

  static private final Logger LOG = LoggerFactory.getLogger(CounterStock.class);

  /**
   * StockStore.
   */
  static public class CounterStockStore extends Store<CounterStock> {
    public CounterStockStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }
  }

  /** 端末ID */
  @Column(reference=Terminal.class, label="端末ID")
  public Long cts_terminal_id;

  /** カウンタ名 */
  @Column(size=80, label="カウンタ名")
  public String cts_name;

  /** 最大ストック数 */
  @Column(label="最大ストック数")
  public int cts_max_stocks = 1000;

  /** 最小ストック数 */
  @Column(label="最小ストック数")
  public int cts_min_stocks = 200;

  /** ストック番号ホルダ */
  @Column(label="ストック番号ホルダ")
  public byte[] cts_stock_holder;

  public PackList getPackList() {
    // A row with no stored holder, or one that decodes to null, starts with an empty list.
    PackList packList = (PackList)ByteCodec.deserialize(cts_stock_holder);
    if (packList == null) packList = new PackList();
    return packList;
  }

  public void setPackList(PackList packList) {
    cts_stock_holder = ByteCodec.serialize(packList);
  }

  /**
   * 次のカウンタ値を取得する。
   *
   * Session無しで使用できる。
   *
   * @param name カウンタ名
   * @return 次の値
   */
  static public int nextNumber(String name) {
    // Takes a one-value pack and returns its only value.
    return allocatePack(name, 1).nextValue();
  }

  /**
   * 指定数のカウンタ値をパックとして取得する。
   * Session無しで使用できる。
   */
  static public CounterPack allocatePack(String counterName, int request) {
    if (request <= 0) throw new IllegalArgumentException();
    // The current terminal's id selects the row, so each terminal draws from its own cache.
    Long terminalId = Terminal.getCurrent().f_id;

    for (;;) {
      try {
        Session session = AppContext.database.openSession();
        try {
          CounterStockStore store = (CounterStockStore)session.getRelated(CounterStock.class);
          // A missing row is created in memory and first stored by the write below.
          CounterStock rec = store.findOne("cts_terminal_id=? and cts_name=?", new Object[] {terminalId, counterName});
          if (rec == null) {
            rec = store.newRecord();
            rec.cts_terminal_id = terminalId;
            rec.cts_name = counterName;
          }

          PackList packList = rec.getPackList();
          if (LOG.isTraceEnabled()) LOG.trace("packList " + packList);
          for (;;) {
            CounterPack newPack = packList.take(request);
            if (newPack != null) {
              rec.setPackList(packList);
              rec.write(null);
              session.commit(null);
              return newPack;
            }
            // The fetch asks for at least request values, and the loop repeats until take finds
            // one pack that large.
            fillPackList(counterName, packList, rec.cts_max_stocks, rec.cts_min_stocks, request);
          }
        } finally {
          session.close();
        }
      } catch (DbException ex) {
        // 競合時は再試行する
        if (ex.type != DbException.ErrorType.LOCK && ex.type != DbException.ErrorType.DUPLICATED) throw ex;
      }
    }
  }

  static private void fillPackList(String counterName, PackList packList, int maxStocks, int minStocks, int request) {
    if (LOG.isTraceEnabled()) LOG.trace("fillPackList total:"+packList.totalCount() + ", max:" + maxStocks + ", min:" + minStocks + ", userReq:" + request);

    int total = packList.totalCount();
    int counterRequest = 0;
    // With min 200 and max 1000, a total of 150 and a request of 5 asks the server for 850, while
    // a total of 300 asks only for the 5 requested.
    if (minStocks > total) counterRequest = maxStocks - total;
    counterRequest = Math.max(counterRequest, request);
    CounterPack newPack = AppContext.rmiClient.getCounterPack(counterName, counterRequest);
    if (LOG.isTraceEnabled()) LOG.trace("got from server " + newPack);
    packList.add(newPack);
  }

}
