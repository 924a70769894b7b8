/*
 * Stores allocation rows, each tying an amount from a customer receiving to one customer trade and
 * tagged with a trace and a close number, where 0 marks an open row. close stamps open rows whose
 * trace date is on or before a closing date with a close number, and reopen sets the rows of one
 * close number back to 0. Both then call updateCloseCount once for each affected receiving, and
 * both can run without writing, only collecting ids. deleteBefore removes rows whose trace is
 * dated before a given day. PayAllocationMapping chains schema references from an allocation
 * through its trace and its receiving, and can be refreshed to the allocations of one trade and
 * its returns.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.data.SchemaBase;
import com.cm55.gs.orm.data.Stage;
import com.cm55.gs.orm.data.SchemaRef;
import com.cm55.gs.orm.data.SchemaSet;
import com.cm55.gs.orm.data.IdSource.SchemaEntry;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * 顧客入金を顧客取引に割り当てる消し込みデータ。
 */

@Table2(name = "gs_cust_pay_alloc", prefix = "cpa", //
store = PayAllocation.PayAllocationStore.class, //
indexes = "0:cpa_cust_receiving_id,cpa_cust_trade_id")
public class PayAllocation extends Record {

  /**
   * Used only by deleteBefore, where each trace call is guarded so that its message is built only
   * when tracing is on.
   */
  private static final Logger log = LoggerFactory.getLogger(
      PayAllocation.class);

  @Column(desc = "トレース", ref = Trace.class)
  public Long cpa_trace_id;

  /** 顧客入金データ */
  @Column(desc = "顧客の入金データID", ref = CustomerReceiving.class)
  public Long cpa_cust_receiving_id;

  /** 金額 */
  @Column(desc = "金額（返金の場合はマイナス）", type = Integer.class)
  public GsMoney cpa_amount;

  @Column(desc = "消し込み対象顧客取引ID。取引ごとに消し込みが行われるので常に設定される。", ref = CustomerTrade.class)
  public Long cpa_cust_trade_id;

  /**
   * 0 means not yet closed: close selects only rows with 0, and reopen writes 0 back.
   */
  @Column(desc = "締め番号")
  public int cpa_close_number;

  public String toString() {
    return "amount:" + cpa_amount;
  }

  /**
   * These getters resolve the stored ids through the owning session, calling getById on every
   * call.
   */
  public Trace getTrace() {
    return (Trace) getSession().getById(cpa_trace_id);
  }

  public CustomerReceiving getReceiving() {
    return (CustomerReceiving) getSession().getById(cpa_cust_receiving_id);
  }

  public CustomerTrade getTrade() {
    return (CustomerTrade) getSession().getById(cpa_cust_trade_id);
  }

  public static class PayAllocationStore extends Store<PayAllocation> {

    public PayAllocationStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    public PayAllocation[] findByTradeId(Long tradeId) {
      // Returns the rows of one trade in whatever order the SQL yields them; findByTrade returns
      // the same rows sorted by f_id.
      return getRecordsBySql((ProgressInfo) null, "select f_id from gs_cust_pay_alloc where cpa_cust_trade_id=" + tradeId);
    }

    /**
     * Creates and inserts a row at once; cpa_close_number is not assigned here.
     */
    public void add(Long trace_id, Long receiving_id, GsMoney amount, Long tradeId) {
      PayAllocation alloc = create();
      alloc.cpa_trace_id = trace_id;
      alloc.cpa_cust_receiving_id = receiving_id;
      alloc.cpa_amount = amount;
      alloc.cpa_cust_trade_id = tradeId;
      alloc.insert(null);
    }

    public PayAllocation[] findByTrade(Long tradeId) {
      return sortBy("f_id", getWhere(null, "cpa_cust_trade_id=" + tradeId));
    }

    public PayAllocation[] findByReceiving(Long rec_id) {
      return sortBy("f_id", getWhere(null, "cpa_cust_receiving_id=" + rec_id));
    }

    /**
     * 指定期日までの顧客支払取引を消し込む。
     * 
     * @param progressInfo 進捗情報。本メソッドはこれを２つに分割して使う。後半は{@link CustomerReceiving}への更新などに用いる。
     * @param targetCustomers 対象顧客IDセット。nullの場合は全顧客の入金に対する取引消し込みを行う。
     * @param closingDate クローズ期日
     * @param closeNumber 締め番号。nullの場合は、{@link PayAllocation}や{@link CustomerReceiving}を更新せず、
     *        対象IDを集めるのみ。
     * @return 対象となった{@link PayAllocation}及び{@link CustomerReceiving}のFID集合。
     */
    public Set<Long> close(ProgressInfo progressInfo, Set<Long> targetCustomers, EDate closingDate, Integer closeNumber) {
      // Collects allocation ids and receiving ids in the same set, so callers get one mixed
      // collection of ids.
      Set<Long> allIds = new HashSet<>();

      if (progressInfo == null)
        progressInfo = new ProgressInfo();

      // 進捗を二分割し、前半を取引消し込み、後半を{@link CustomerReceiving#updateCloseCount}に用いる
      ProgressInfo progressArray = progressInfo.addChild(null, 2);

      // All writes happen under a savepoint; commit is reached only when no exception was thrown,
      // and the finally block calls rollback on every path.
      Transaction savept = session.setSavePoint();

      try {
        // 締め番号を更新した消し込みが属する{@link CustomerReceiving}のFID集合
        Set<Long> affectedReceivings = new HashSet<>();

        // 期日以前の未締め消し込みレコードを取得する
        PayAllocation recs[] = getRecordsByQuery(null, "select PA.f_id from gs_cust_pay_alloc PA" + " left outer join gs_cust_trade CT on CT.f_id=PA.cpa_cust_trade_id"

            + " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"

            + " where CT.ctd_customer_id is not null " + " and PA.cpa_close_number=0" + " and TR.trc_date <= ?", new Object[] { closingDate });

        // Rows come from a join that needs a customer on the trade, close number 0 and a trace
        // date on or before closingDate; this bound is inclusive, while deleteBefore's is strict.
        ProgressInfo payCounter = progressArray.addChild(null, recs.length);
        for (PayAllocation rec : recs) {
          // Customers are filtered in Java, after loading each row's trade to read
          // ctd_customer_id, so skipped rows still advance the progress count.
          payCounter.inc();
          assert rec.cpa_close_number == 0;
          // 対象とする顧客かどうかを調べる
          if (!(targetCustomers == null || targetCustomers.contains(rec.getTrade().ctd_customer_id)))
            continue;

          // 消し込みレコード
          allIds.add(rec.f_id);
          // 入金データ
          allIds.add(rec.cpa_cust_receiving_id);
          // 新しい締め番号を適用するのであれば更新する
          if (closeNumber != null) {
            // Each row is written at once, while its receiving goes into a set, so a receiving
            // shared by several rows is recounted only once.
            rec.cpa_close_number = closeNumber;
            rec.write(null);
            // 入金データについては後で個別にクローズ状態を調べて更新する
            affectedReceivings.add(rec.cpa_cust_receiving_id);
          }
        }
        payCounter.done();

        // 顧客入金に対する消し込み状況を更新する。
        if (closeNumber != null) {
          // 影響のあった入金についてクローズカウントを更新する
          ProgressInfo updateCounter = progressArray.addChild(null, affectedReceivings.size());
          // In the second half of the progress, each distinct receiving is loaded by id and
          // updateCloseCount is called, after all allocation rows have been written.
          for (Long recId : affectedReceivings) {
            updateCounter.inc();
            CustomerReceiving rec = (CustomerReceiving) session.getRecord(
                recId);
            rec.updateCloseCount();
          }
          updateCounter.done();
        }

        // Commits only after both phases; a run with a null close number writes nothing but still
        // reaches this commit.
        savept.commit();
        return allIds;
      } finally {
        savept.rollback();
      }
    }

    /**
     * 消し込みを再オープンする 指定された締め番号の消し込みを未締め扱いにする
     * 
     * @param closeNumber 締め番号
     * @param doit falseの場合は更新せず、対象IDを集めるのみ
     * @return 対象となった消し込みレコード及び入金データのFID集合
     */
    public Set<Long> reopen(int closeNumber, boolean doit) {
      Set<Long> allIds = new HashSet<>();

      Transaction savept = session.setSavePoint();
      try {
        // 消し込み済取引数を再計算する入金の集合
        Set<Long> affectedReceivings = new HashSet<>();

        // Selects every row with this close number, whatever its date or customer; passing 0 would
        // select all open rows.
        PayAllocation recs[] = getWhere(null, "cpa_close_number=" + closeNumber);

        for (PayAllocation rec : recs) {

          // すべての消し込みレコード
          allIds.add(rec.f_id);
          // 入金データ
          allIds.add(rec.cpa_cust_receiving_id);

          // 実施する場合。
          if (doit) {
            // 消し込みデータの締め番号をクリアする。
            rec.cpa_close_number = 0;
            // Setting the number back to 0 lets the next close pick this row up again.
            rec.write(null);

            // 入金データも一応再集計する
            affectedReceivings.add(rec.cpa_cust_receiving_id);
          }
        }

        // Receivings are recounted once each, after all rows have been reset.
        if (doit) {
          // 消し込みカウントを再計算する
          for (Long recId : affectedReceivings) {
            CustomerReceiving rec = (CustomerReceiving) session.getRecord(
                recId);
            rec.updateCloseCount();
          }
        }

        savept.commit();
      } finally {
        savept.rollback();
      }

      // The ids are returned after the savepoint block, so they are returned only when no
      // exception escaped it.
      return allIds;
    }

    /**
     * トレース日付が指定した日付より前の消し込みデータを削除する。
     * 
     * @param date 指定日
     */
    public void deleteBefore(EDate date) {
      if (log.isTraceEnabled())
        log.trace("deleteAllBefore " + date);
      Transaction savept = session.setSavePoint();
      try {
        // 指定日より前の消し込みデータ
        Set<Long> ids = session.querySet("select CPA.f_id from gs_cust_pay_alloc CPA"
            + " left outer join gs_trace TRC on TRC.f_id=cpa_trace_id" + " where trc_date < ?", date);
        // The query keeps rows whose trace date is strictly before date; ids is a set, so each row
        // is deleted once.
        if (log.isTraceEnabled())
          log.trace("count " + ids.size());
        int count = 0;
        for (Long id : ids) {
          PayAllocation rec = (PayAllocation) session.getRecord(
              id);
          rec.delete(null);
          count++;
          if (log.isTraceEnabled())
            log.trace("" + count + "/" + ids.size());
        }
        // The deletions take effect only at this commit, and an exception from any delete skips
        // it.
        savept.commit();
      } finally {
        savept.rollback();
      }
    }
  }

  public static class PayAllocationMapping extends SchemaBase<PayAllocation> {

    public SchemaRef traceMapping; // 自分のトレースへの参照
    public SchemaRef tradeMapping; // トレースのStaffへの参照
    public SchemaRef tradeReturnMapping; // StaffのPersonへの参照
    public SchemaRef receivingMapping; // 自分の入金データへの参照
    public SchemaRef paymentMethodMapping; // 自分の入金データ支払方法への参照

    public SchemaRef customerMapping; // 入金データの顧客への参照
    /**
     * Join built on customerMapping, giving access to the customer of the allocation's receiving.
     */
    public CustomerJoin customerRef;

    @SuppressWarnings("unchecked")
    public PayAllocationMapping(Session session) {
      super(session, PayAllocation.class);
      {
        // Order matters: query is assigned first, and each SchemaRef is built from a stage
        // assigned earlier in this initializer, so moving an entry ahead of its parent would pass
        // a null.
        Stage entries[] = {
            query = new SchemaEntry<PayAllocation>(PayAllocation.class),
            traceMapping = new SchemaRef<Trace>(Trace.class, query),
            tradeMapping = new SchemaRef<Staff>(Staff.class, traceMapping),
            tradeReturnMapping = new SchemaRef<Person>(Person.class, tradeMapping),
            receivingMapping = new SchemaRef<CustomerReceiving>(CustomerReceiving.class, query),
            paymentMethodMapping = new SchemaRef<PaymentMethod>(PaymentMethod.class, receivingMapping),
            customerMapping = new SchemaRef<Customer>(Customer.class, receivingMapping),
            customerRef = new CustomerJoin(customerMapping)
            };
        // The stages are stored in the inherited list field as one SchemaSet.
        list = new SchemaSet(session, entries);
      }

    }

    /**
     * 指定された取引に関連する消し込み情報を設定する。
     * 
     * @param tradeId 取引ID。nullの場合はクリアする
     */
    public void refreshByTradeId(Long tradeId) {
      // 検索対象は、引数の取引と、引数の取引を返品先とする取引である。
      if (tradeId == null) {
        // A null trade clears the ids and returns before any store is looked up.
        clear();
        return;
      }

      CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(
          CustomerTrade.class);

      // Gathers the trades that name this trade as their return target and then adds the trade
      // itself, so a sale and its returns are shown together.
      Set<Long> idSet = tradeStore.idSetWhere("ctd_return_trade_id=" + tradeId);
      idSet.add(tradeId);

      // The id array is passed as the single parameter that fills the bracketed IN placeholder,
      // and the result is sorted in ascending order before setIds.
      PayAllocationStore allocStore = (PayAllocationStore) session.getStore(
          PayAllocation.class);
      // 指定されたIDセットに属する取引IDを持つPayAllocationを探す
      Long ids[] = allocStore.findIds("cpa_cust_trade_id in ([)", new Object[] { idSet.toArray(new Long[0]) });
      // ソートする
      Arrays.sort(ids);
      // セットする
      setIds(ids);
    }
  }

}
