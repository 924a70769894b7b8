/*
 * Builds per-customer debit notes for a closing date from unclosed trades, reconciled payment
 * allocations, returns and receivable amounts. The constructor runs four loaders in a fixed order
 * and then merges every customer they found into targetCustomers. The order matters because
 * received and returned amounts are split into new and old by checking the trade IDs already
 * gathered in newCredits. createBinder then inserts a binder with the next close number, writes
 * one note per target customer, marks trades and allocations closed with that number and renders a
 * report into each note, all under one savepoint. assignRecoveryMethods is a separate static
 * routine that gives the first recovery method to trades that have none.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerInfo;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.db.customer.DeliveryNoteBinder;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.customer.debtnote.AccountSheetReport;
import com.cm55.gs.swt.report.PrintBinder;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 計算書作成ツール。
 */
public class DebitNoteGenerator {

  private static final Logger logger = LoggerFactory.getLogger(DebitNoteGenerator.class);

  /** セッション */
  protected Session session;

  /**
   * 候補となる顧客ID
   */
  protected Set<Long> candidateCustomers;

  /** 計算書作成日 */
  protected EDate closingDate;

  /**
   * Keyed by customer ID and filled by loadNewTrades. loadReceived and loadReturned read it to
   * decide whether a trade belongs to this period.
   */
  public Map<Long, NewCreditInfo> newCredits; // <顧客ID, NewCreditInfo>
  /**
   * Sum of every amount added to newCredits, across all candidate customers.
   */
  public GsMoney newCreditTotal = GsMoney.ZERO;

  /**
   * Filled by loadReceived; each entry splits the received money into old and new amounts.
   */
  public Map<Long, ReceivedInfo> receivedInfos; // <顧客ID，回収情報>
  public GsMoney receivedTotal = GsMoney.ZERO;

  /**
   * Keyed by customer ID; unlike the other maps it has no matching total field.
   */
  public Map<Long, ReturnedInfo> returnedInfos;

  /**
   * Filled by loadReceivable; each entry total becomes the note's new charge.
   */
  public Map<Long, ReceivableInfo> receivableInfos;
  public GsMoney receivableTotal = GsMoney.ZERO;

  /**
   * Union of the keys of the four maps, so a customer with only a return or only a receivable
   * still gets a note.
   */
  public Set<Long> targetCustomers;

  /** 指定された顧客IDと計算書作成日に対して、上記を個々に取得します。 */
  public DebitNoteGenerator(ProgressInfo progress, Session session, Set<Long> customerIds, EDate closingDate) {
    this.session = session;
    this.candidateCustomers = customerIds;
    this.closingDate = closingDate;

    if (logger.isTraceEnabled()) {
      logger.trace("GsDNGenerator customers:" + customerIds.size() + ", closingDate:" + closingDate);
    }

    // With a fresh ProgressInfo, the inc and done calls below need no null checks.
    if (progress == null) progress = new ProgressInfo(); // nullならダミー

    // 1. 新規売掛金の調査.顧客ID, 売掛金額
    ProgressInfo p = progress.addChild("計算書調査", 5);
    // Must run before loadReceived and loadReturned, which both read newCredits; loadReturned
    // asserts it is already set.
    loadNewTrades();
    p.inc();

    // 2.回収の取得
    loadReceived();
    p.inc();

    // 3.返品情報の取得
    loadReturned();
    p.inc();

    // 4.請求可能額の取得
    loadReceivable();
    p.inc();

    // --
    // 請求先を算出
    targetCustomers = new HashSet<>();
    // The set removes duplicates; createBinder uses its size to count notes and non-chargeable
    // customers.
    targetCustomers.addAll(receivedInfos.keySet());
    targetCustomers.addAll(receivableInfos.keySet());
    targetCustomers.addAll(newCredits.keySet());
    targetCustomers.addAll(returnedInfos.keySet());
    p.inc();
    progress.done();
  }

  /**
   * 今期売掛情報を格納します。すなわち、計算書日以前に発生した未締めの売上であって、回収方法が「売掛なし」でないものです。
   */
  private void loadNewTrades() {
    // Holds only on the first call, since newCredits starts null and is set just below.
    assert (newCredits == null);
    if (logger.isTraceEnabled()) {
      logger.trace("getNewTradeInfo");
    }
    newCredits = new HashMap<>();

    // 全部読み取り、候補顧客の絞込はループ内で行います。
    QueryResult qr = session.queryResult(
        "select CT.ctd_customer_id" + ",CT.f_id" + ",CT.ctd_sales_price" + " from gs_cust_trade CT"
            + " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"
            + " left outer join gs_recovery_method RMD on ctd_recovery_method_id=RMD.f_id"
            + " where CT.ctd_valid=1 and CT.ctd_close_number=0 " + " and CT.ctd_recovery_method_id is not null"
            + " and CT.ctd_sales_price > 0"
            // 売掛なしでない
            + " and rmd_no_debt_note = 0"
            // 指定された計算書作成日より前のもの
            + " and TR.trc_date <= ?",
        closingDate);
    // The query keeps valid trades that are still unclosed (close number 0), have a positive sales
    // price, use a recovery method whose no-debt-note flag is 0, and have a trace date on or
    // before closingDate. Filtering to candidate customers happens in the loop.
    try {
      while (qr.next()) {
        // データ取得
        Long customerId = (Long) qr.getObject(0);
        Long tradeId = (Long) qr.getObject(1);
        GsMoney amount = new GsMoney(qr.getInt(2));

        // 指定された顧客IDかどうか
        if (!candidateCustomers.contains(customerId)) {
          continue;
        }

        if (logger.isTraceEnabled())
          logger.trace("newCredit " + customerId + "," + tradeId + "," + amount);

        // 新規売上情報取得
        NewCreditInfo info = newCredits.get(customerId);
        // The first trade of a customer creates its entry. For example, trades of 1000 and 500 for
        // one customer give two trade IDs, a total of 1500, and add 1500 to newCreditTotal.
        if (info == null) {
          info = new NewCreditInfo(customerId);
          newCredits.put(customerId, info);
        }
        info.tradeIds.add(tradeId);
        info.total = info.total.add(amount);
        newCreditTotal = newCreditTotal.add(amount);
      }
    } finally {
      // Closed in finally, so the result is released even if a cast in the loop throws.
      qr.close();
    }
    if (logger.isTraceEnabled())
      logger.trace("getNewTrade " + newCredits.size() + "," + newCreditTotal);
  }

  /**
   * 回収分の情報を得ます。
   */
  private void loadReceived() {
    if (logger.isTraceEnabled()) {
      logger.trace("getReceivedInfo ...");
    }
    receivedInfos = new HashMap<>();

    // Selects unclosed payment allocations with a positive amount whose receiving is RECONCILED.
    // Each allocation is joined to its trade to get the customer ID and the receiving's on-sales
    // flag.
    StringBuilder buf = new StringBuilder();
    buf.append("select ctd_customer_id,cpa_cust_trade_id,cpa_amount,crc_on_sales" + " from gs_cust_pay_alloc CPA"
        + " left outer join gs_cust_receiving CRC on CRC.f_id=cpa_cust_receiving_id"
        + " left outer join gs_cust_trade CTD on CTD.f_id=cpa_cust_trade_id" + " where cpa_close_number=0"
        + " and ctd_customer_id is not null");
    // The state is compared by enum ordinal, so reordering ReceivingState constants changes which
    // rows match.
    buf.append(" and crc_state=" + CustomerReceiving.ReceivingState.RECONCILED.ordinal());
    buf.append(" and cpa_amount>0");

    QueryResult qr = session.queryResult(buf.toString());
    try {
      while (qr.next()) {
        // 得られたデータを格納
        Long customerId = (Long) qr.getObject(0);
        Long tradeId = (Long) qr.getObject(1);
        GsMoney amount = new GsMoney(qr.getInt(2));
        boolean onSales = qr.getInt(3) != 0;
        // Each row loads its trade. Allocations on trades whose recovery method is flagged no debt
        // note are skipped here in Java rather than in SQL; trades with no recovery method are
        // kept.
        CustomerTrade ct = (CustomerTrade) session.getById(tradeId);
        if (ct.ctd_recovery_method_id != null && ct.getRecoveryMethod().rmd_no_debt_note) {
          continue;
        }

        // 指定された顧客IDではない
        if (!candidateCustomers.contains(customerId)) {
          continue;
        }

        // 当社売上に対する受領というのは、その売上が新規売上に含まれている場合のみ
        NewCreditInfo newCreditInfo = newCredits.get(customerId);
        // An allocation from an on-sales receiving is kept only when its trade is one of this
        // customer's new trades. Otherwise it is dropped entirely and not added to receivedTotal.
        if (onSales && (newCreditInfo == null || !newCreditInfo.tradeIds.contains(tradeId))) {
          if (logger.isTraceEnabled())
            logger.trace("onSales ignored");
          continue;
        }
        // 回収情報取得
        ReceivedInfo receivedInfo = receivedInfos.get(customerId);
        if (receivedInfo == null) {
          receivedInfo = new ReceivedInfo(customerId);
          receivedInfos.put(customerId, receivedInfo);
        }
        // 売掛ID番号のリストに追加します。
        receivedInfo.tradeIds.add(tradeId);

        // 新規売上のうちに無ければ、全て前回売上扱い
        if (newCreditInfo == null) {
          if (logger.isTraceEnabled())
            logger.trace("add to oldCredit:" + amount);
          receivedInfo.oldAmount = receivedInfo.oldAmount.add(amount);
        } else {
          if (logger.isTraceEnabled())
            logger.trace("add to newCredit:" + amount);
          // 指定された取引IDに対する入金が、今期発生の売掛に対するものならnewAmountに計上.
          if (newCreditInfo.tradeIds.contains(tradeId)) {
            receivedInfo.newAmount = receivedInfo.newAmount.add(amount);
          } else {
            receivedInfo.oldAmount = receivedInfo.oldAmount.add(amount);
          }
        }

        // Counts every kept allocation, whether it was booked as old or new.
        receivedTotal = receivedTotal.add(amount);
      }
    } finally {
      qr.close();
    }
    if (logger.isTraceEnabled()) {
      logger.trace("getReceivedInfo " + receivedInfos.size() + "," + receivedTotal);
      for (Long id : receivedInfos.keySet()) {
        logger.trace(" " + id + ", " + receivedInfos.get(id));
      }
    }
  }

  /**
   * For each candidate customer, collects valid, unclosed return trades linked to a valid original
   * trade whose recovery method is not flagged no debt note. Return and refund amounts are split
   * into new and old by whether the original trade is a new credit, so newCredits must already be
   * loaded.
   */
  protected void loadReturned() {
    assert (newCredits != null);
    if (logger.isTraceEnabled()) {
      logger.trace("getReturnedInfo");
    }
    // 何か紐付く返品を抽出
    QueryResult qr = session.queryResult("select RET.ctd_customer_id"
        // 顧客ID 0
        + ", RET.f_id" + // 返品ID 1
        ",ORG.f_id" + // 元取引ID 2
        ",RET.ctd_sales_price" + // 返品品物額(該当なければnull) 3
        ",cpa_amount " + // 返金額(該当なければnull) 4
        " from gs_cust_trade RET " + " left outer join gs_cust_trade ORG on RET.ctd_return_trade_id=ORG.f_id"
        + " left outer join gs_recovery_method RMD on ORG.ctd_recovery_method_id=RMD.f_id"
        + " left outer join gs_cust_pay_alloc CPA on cpa_cust_trade_id=RET.f_id" // 返品にリンクした返金
        // (紐付いていれば)
        + " where RET.ctd_close_number=0" + " and RET.ctd_valid=1" + " and ORG.ctd_valid=1"
        + " and ORG.ctd_recovery_method_id is not null"
        // 売掛なしでない
        + " and rmd_no_debt_note = 0"
    );

    returnedInfos = new HashMap<>();

    try {
      while (qr.next()) {
        // データ取得
        Long customerId = (Long) qr.getObject(0);

        // 指定された顧客IDではない
        if (!candidateCustomers.contains(customerId)) {
          continue;
        }

        Long returnId = (Long) qr.getObject(1);

        // 元取引ID
        Long originId = (Long) qr.getObject(2);

        // 品物額
        Number goodsAmount = qr.getNumber(3);

        // 返金額
        Number payBack = qr.getNumber(4);

        // 返品額
        GsMoney returnAmount = GsMoney.ZERO;
        // The stored sign is flipped: 800 becomes -800 and -800 becomes 800. A null column, such
        // as a return with no linked refund allocation, leaves the amount at ZERO.
        if (goodsAmount != null) {
          returnAmount = new GsMoney(-goodsAmount.intValue());
        }

        // 返金額
        GsMoney refundAmount = GsMoney.ZERO;
        if (payBack != null) {
          refundAmount = new GsMoney(-payBack.intValue());
        }

        // 両方ゼロなら対象外
        if (returnAmount.isZero() && refundAmount.isZero()) {
          continue;
        }

        ReturnedInfo info = returnedInfos.get(customerId);
        if (info == null) {
          info = new ReturnedInfo();
          returnedInfos.put(customerId, info);
        }
        // Records the original trade's ID, not the return's, so the note's target trades list the
        // original sale.
        info.tradeIds.add(originId);

        // 新規売上であればnewReturnに、でなければoldReturnに
        NewCreditInfo newCreditInfo = newCredits.get(customerId);
        // Keys on the original trade. A return of a trade sold this period goes to the new fields;
        // anything else, including a customer with no new credits, goes to the old fields.
        if (newCreditInfo != null && newCreditInfo.tradeIds.contains(originId)) {
          info.newReturn = info.newReturn.add(returnAmount);
          info.newRefund = info.newRefund.add(refundAmount);
        } else {
          info.oldReturn = info.oldReturn.add(returnAmount);
          info.oldRefund = info.oldRefund.add(refundAmount);
        }

      }
    } finally {
      qr.close();
    }
    return;
  }

  /**
   * 計算書作成日以前の確定済み取引について、請求可能額の情報を取得します。
   */
  private void loadReceivable() {
    if (logger.isTraceEnabled()) {
      logger.trace("getReceivableInfo");
    }
    receivableInfos = new HashMap<>();

    // Only FIXED trades with positive receivable money, a debt-note recovery method and a trace
    // date on or before closingDate are read. Unlike loadNewTrades, there is no filter on close
    // number or valid flag, so earlier closed trades count while their receivable money stays
    // positive.
    QueryResult qr = session.queryResult("select CT.ctd_customer_id" + ", CT.f_id"
        + ", CT.ctd_receivable_money" +
        // 対象取引を限定
        " from gs_cust_trade CT" + " left outer join gs_trace TR on TR.f_id=CT.ctd_trace_id"
        + " left outer join gs_recovery_method RMD on RMD.f_id=ctd_recovery_method_id" +
        // 算出されている請求可能額があること
        " where CT.ctd_trade_state=" + CustomerTrade.TradeState.FIXED.ordinal() + " and CT.ctd_receivable_money > 0"
        +
        // 回収方法が売掛なしでないこと
        " and rmd_no_debt_note=0" +
        // 計算書作成日以前の取引であること
        " and TR.trc_date <= ?", closingDate);

    try {
      while (qr.next()) {
        // データ取得
        Long customerId = (Long) qr.getObject(0);
        Long tradeId = (Long) qr.getObject(1);
        GsMoney amount = new GsMoney(qr.getInt(2));

        // 指定された顧客IDではない
        if (!candidateCustomers.contains(customerId)) {
          continue;
        }

        // 請求可能額取得
        ReceivableInfo receivableInfo = receivableInfos.get(customerId);
        if (receivableInfo == null) {
          receivableInfo = new ReceivableInfo(customerId);
          receivableInfos.put(customerId, receivableInfo);
        }
        receivableInfo.tradeIds.add(tradeId);
        // This per-customer sum becomes cdn_new_charge, and the grand total becomes the binder's
        // charged total.
        receivableInfo.total = receivableInfo.total.add(amount);
        receivableTotal = receivableTotal.add(amount);
      }
    } finally {
      qr.close();
    }
    if (logger.isTraceEnabled()) {
      logger.trace("getReceivableInfo " + receivableInfos.size() + ",  " + receivableTotal);
    }

  }

  /**
   * 請求対象の関連データのIDを調べます。
   */
  public Set<Long> collectTargetIds() {
    // Needs targetCustomers from the constructor. It passes null for progress and close number,
    // whereas createBinder passes the new close number; the ID sets the two stores return are
    // merged.
    Set<Long> resultIds = new HashSet<>();

    // 請求先に対する売掛取得
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
    resultIds.addAll(tradeStore.markClosed(null, targetCustomers, closingDate, null));

    // 請求先に対する入金、請求取得
    PayAllocation.PayAllocationStore recStore = (PayAllocation.PayAllocationStore) session.getStore(PayAllocation.class);
    resultIds.addAll(recStore.close(null, targetCustomers, closingDate, null));

    return resultIds;

  }

  /**
   * 上で取得したデータをもとに、計算書を作成保存します。
   */
  public DeliveryNoteBinder createBinder(ProgressInfo progressInfo, Trace trace) {
    if (logger.isTraceEnabled()) {
      logger.trace("create");
    }
    if (progressInfo == null) {
      progressInfo = new ProgressInfo();
    }

    // 計算書全体をトランザクション管理として処理
    Transaction savept = session.setSavePoint();
    // If any step throws, commit is skipped and the finally block rolls back to the savepoint,
    // undoing the binder, the notes and the close marks written so far.
    try {
      // 処理
      ProgressInfo pa = progressInfo.addChild(null, 5);

      // 1. バインダー作成
      ProgressInfo p = pa.addChild("バインダ作成", 1);
      // 計算書ボリューム作成
      DeliveryNoteBinder.DeliveryNoteBinderStore billStore = (DeliveryNoteBinder.DeliveryNoteBinderStore) session.getStore(DeliveryNoteBinder.class);
      // With a current maximum of 41 this gives 42; the same number is stamped on the binder and
      // passed to markClosed and close below.
      int closeNumber = billStore.getMaxCloseNumber() + 1;
      DeliveryNoteBinder binder = billStore.create();
      binder.cdb_close_number = closeNumber;
      binder.cdb_trace_id = trace.f_id;
      binder.cdb_closed_date = closingDate;
      // Chargeable customers are those with a positive receivable; the rest of the targets are
      // non-chargeable. For example, 12 targets with 9 receivables give 3 non-chargeable.
      binder.cdb_chargeables = receivableInfos.size();
      binder.cdb_non_chargeables = targetCustomers.size() - binder.cdb_chargeables;
      binder.cdb_charged_total = receivableTotal;
      binder.insert(null);
      p.done();

      // 2. 個別計算書作成ループ
      p = pa.addChild("計算書作成", targetCustomers.size());
      for (Long customerId : targetCustomers) {
        // Incremented before the null check, so the counter still reaches the size given to
        // addChild.
        p.inc();
        if (customerId == null) {
          continue;
        }
        createDebitNote(binder, customerId);
      }
      p.done();
      if (logger.isTraceEnabled()) {
        logger.trace("end of all customers");
      }

      // 3.カスタマートレードの締め上げ ********************************
      p = pa.addChild("顧客取引締め操作", 1);
      CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
      // Receives the real close number, so the trades picked for these customers and this date
      // carry this binder's number.
      tradeStore.markClosed(p, targetCustomers, closingDate, closeNumber);
      p.done();
      if (logger.isTraceEnabled()) {
        logger.trace("end of all Trades");
      }

      // 4.入金、請求の締め上げ ****************************************
      p = pa.addChild("入金締め操作", 1);
      PayAllocation.PayAllocationStore recStore = (PayAllocation.PayAllocationStore) session.getStore(PayAllocation.class);
      recStore.close(p, targetCustomers, closingDate, closeNumber);
      p.done();
      if (logger.isTraceEnabled()) {
        logger.trace("end of all Receiving");
      }

      // 5.計算書のボリュームからレポート作成 **************************************
      if (logger.isTraceEnabled()) {
        logger.trace("creating JasperReport");
      }
      // Reads back the notes just inserted by createDebitNote for this binder.
      CustomerDebitNote[] recs = binder.getDeliveryNotes();
      p = pa.addChild("レポート作成", recs.length);
      for (CustomerDebitNote rec : recs) {
        p.inc();
        CustomerDebitNote.Data data = rec.getData();
        // レポート作成
        try {
          // Each note gets its own report, built from the note and the target trade IDs stored in
          // its data; the print is kept in the data and written back with rec.write.
          PrintBinder printBinder = new PrintBinder(true);
          AccountSheetReport report = new AccountSheetReport(session, rec, data.targetTrades);
          data.reportPrint = report.createPrint();
          if (logger.isTraceEnabled()) {
            logger.trace("reportPrint " + data.reportPrint.getPages().size());
          }
          printBinder.addPrint(data.reportPrint);
          printBinder.resetCounter();
        } catch (Exception ex) {
          ex.printStackTrace();
          // Any report failure is wrapped in DbException, which leaves the outer try so the
          // savepoint is rolled back.
          throw new DbException(ex);
        }
        rec.setData(data);
        rec.write(null);
      }
      p.done();
      savept.commit();
      return binder;
    } finally {
      savept.rollback();
    }
  }

  /**
   * 個別の顧客計算書を作成します。
   */
  protected void createDebitNote(DeliveryNoteBinder binder, Long customerId) {
    // The customer lookup is done only to label the trace output.
    if (logger.isTraceEnabled()) {
      CustomerInfo customer = CustomerInfo.find(session, customerId);
      logger.trace("create " + customer.name + ", " + customerId + " ===========================");
    }

    // 当該顧客IDに対する新規売上情報
    NewCreditInfo newCreditInfo = newCredits.get(customerId);
    // 当該顧客IDに対する受領情報
    ReceivedInfo receivedInfo = receivedInfos.get(customerId);
    // 当該顧客IDに対する請求可能額
    ReceivableInfo receivableInfo = receivableInfos.get(customerId);

    CustomerDebitNote.Store dnStore = (CustomerDebitNote.Store) session.getStore(CustomerDebitNote.class);
    CustomerDebitNote previousRec = null;

    // IDが最大のものを取得
    Long oldMaxId;
    // Two queries find the previous note: one by highest ID and one by latest trace date and time.
    // The date-based one decides previousRec, and a mismatch between them is only printed.
    QueryResult qr = session
        .queryResult("select max(f_id) from gs_cust_debit_note where cdn_customer_id=" + customerId);
    try {
      qr.next();
      oldMaxId = (Long) qr.getObject(0);
    } finally {
      qr.close();
    }

    // 日時が最新のものを取得
    Long newMaxId = null;
    qr = session.queryResult(
        "select first 1 CDN.f_id from gs_cust_debit_note CDN left outer join gs_trace TRC on TRC.f_id=cdn_trace_id where cdn_customer_id="
            + customerId + " order by trc_date desc, trc_time desc");
    try {
      if (qr.next()) {
        newMaxId = (Long) qr.getObject(0);
      }
    } finally {
      qr.close();
    }
    // For a customer's first note there is no previous record, and cdn_old_charge keeps the value
    // the store's create gave it.
    if (newMaxId != null) {
      if (!newMaxId.equals(oldMaxId))
        System.err.println("??? " + newMaxId + ", " + oldMaxId);
      previousRec = dnStore.getRecord(newMaxId);
    }

    // レコード作成
    CustomerDebitNote rec = dnStore.create();
    rec.cdn_trace_id = binder.cdb_trace_id;
    rec.cdn_binder_id = binder.f_id;

    // 請求先IDから記録
    rec.cdn_customer_id = customerId;

    // 前回最新計算書が存在すれば、その今回請求額を前回請求額とします。
    if (previousRec != null) {
      // The previous note's new charge is carried forward as this note's old charge.
      rec.cdn_old_charge = previousRec.cdn_new_charge;
    }

    // 対象トレードIDのセット
    Set<Long> targetTrades = new HashSet<>();

    if (logger.isTraceEnabled())
      logger.trace("receivedInfo " + receivedInfo);

    // 回収額の記録
    if (receivedInfo != null) {
      rec.cdn_old_received = receivedInfo.oldAmount;
      rec.cdn_new_received = receivedInfo.newAmount;
      // 全トレードIDを追加
      targetTrades.addAll(receivedInfo.tradeIds);
    }

    if (newCreditInfo != null) {
      // 今期売上申請額の記録
      rec.cdn_new_purchase = newCreditInfo.total;
      // 全トレードIDを追加
      targetTrades.addAll(newCreditInfo.tradeIds);
    }

    if (receivableInfo != null) {
      // 今期請求可能額の記録
      rec.cdn_new_charge = receivableInfo.total;
      // 全トレードIDを追加
      targetTrades.addAll(receivableInfo.tradeIds);
    }

    // 返品 返金
    ReturnedInfo returnedInfo = returnedInfos.get(customerId);
    if (returnedInfo != null) {
      rec.cdn_old_return = returnedInfo.oldReturn;
      rec.cdn_old_refund = returnedInfo.oldRefund;
      rec.cdn_new_return = returnedInfo.newReturn;
      rec.cdn_new_refund = returnedInfo.newRefund;

      targetTrades.addAll(returnedInfo.tradeIds);
    }
    if (logger.isTraceEnabled())
      logger.trace("targetTrades " + targetTrades.size());

    // レコードデータに対象トレードを格納
    CustomerDebitNote.Data data = rec.getData();
    // The target trades are the union of all four trade-ID sets. They are stored before insert so
    // the report step can read them back.
    data.targetTrades = targetTrades;
    rec.setData(data);
    rec.insert(null);

    // Cross-check: old charge minus received, minus returned, plus refunded, plus new purchase
    // should equal the new charge. For example, 10000 - 6000 - 0 + 0 + 3000 = 7000.
    GsMoney calcCharge = rec.cdn_old_charge // 前請求
        .subtract(rec.getReceived()) // 入金
        .subtract(rec.getReturned()) // 返品
        .add(rec.getRefunded()) // 返金
        .add(rec.cdn_new_purchase);
    // A mismatch is only printed to stderr; the note has already been inserted and stays as
    // written.
    if (calcCharge.compareTo(rec.cdn_new_charge) != 0) {
      Customer customer = (Customer) session.getById(customerId);
      System.err.println("＊＊＊プログラムエラー：請求額検算があいません＊＊＊ 計算上の請求額：" + calcCharge);
      System.err.println(" " + customer.cst_code + " " + customer.getName());
      System.err.println(" 前月請求：" + rec.cdn_old_charge);
      System.err.println(" 入金額：" + rec.getReceived());
      System.err.println(" 繰越額：" + rec.getBalance());
      System.err.println(" 今月御買上：" + rec.cdn_new_purchase);
      System.err.println(" 返品額：" + rec.getReturned());
      System.err.println(" 返金額：" + rec.getRefunded());
      System.err.println(" 今回請求：" + rec.cdn_new_charge);
    }
  }

  /**
   * Recover Methodが設定されていない売りを設定する。
   * これは強制であり、↑の計算書生成と無関係に可能である。
   */
  public static void assignRecoveryMethods(Session session) {
    // Maps each valid trade that has no recovery method to its sales price, which is then reduced
    // by the money already received.
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getStore(CustomerTrade.class);
    CustomerTrade[] targetTrades = tradeStore.getWhere(null, "ctd_recovery_method_id is null and ctd_valid=1");
    Map<Long, GsMoney> tradeMap = new HashMap<>();
    for (CustomerTrade ct : targetTrades) {
      tradeMap.put(ct.f_id, ct.ctd_sales_price);
    }

    // 本社売上による回収があるものを除去
    StringBuilder buf = new StringBuilder();
    // Reads amounts allocated from reconciled on-sales receivings. Several allocations on the same
    // trade are subtracted in turn.
    buf.append("select T.f_id,A.cpa_amount from gs_cust_pay_alloc A"
        + " left outer join gs_cust_receiving R on R.f_id=A.cpa_cust_receiving_id"
        + " left outer join gs_cust_trade T on T.f_id=A.cpa_cust_trade_id");
    buf.append(" and R.crc_on_sales=1");
    buf.append(" and R.crc_state=" + CustomerReceiving.ReceivingState.RECONCILED.ordinal());

    QueryResult rs = session.queryResult(buf.toString());
    try {
      while (rs.next()) {
        Long id = (Long) rs.getObject(0);
        if (id == null)
          continue;
        GsMoney amount = new GsMoney(rs.getInt(1));
        GsMoney value = tradeMap.get(id);
        if (value == null)
          continue;
        value = value.subtract(amount);
        if (value.isNegative())
          assert (false);
        // For example, a price of 1000 with allocations of 600 and 400 drops to 400 and then 0,
        // and the trade is removed. With only the 600 allocation, 400 remains and the trade gets a
        // method.
        if (value.isZero()) {
          tradeMap.remove(id);
        } else {
          // 残額を保持し、複数の回収を積算する
          tradeMap.put(id, value);
        }
      }
    } finally {
      rs.close();
    }
    // Returns without committing when every trade is fully covered.
    if (tradeMap.size() == 0)
      return;

    // 残りの取引に最初の回収方法を設定する
    RecoveryMethod.RecoveryMethodStore rmStore = (RecoveryMethod.RecoveryMethodStore) session
        .getStore(RecoveryMethod.class);
    RecoveryMethod[] rms = rmStore.getAll(null);
    for (Long id : tradeMap.keySet()) {
      CustomerTrade trade = tradeStore.getRecord(id);
      // Uses the first element of getAll, so which method is assigned depends on the order the
      // store returns.
      trade.ctd_recovery_method_id = rms[0].f_id;
      trade.write(null);
    }
    // Commits the writes made in the loop above.
    session.commit(null);
  }

  /**
   * One customer's new-period trade IDs and the sum of their sales prices.
   */
  private static class NewCreditInfo {
    private final Long customerId;

    private Set<Long> tradeIds;

    private GsMoney total = GsMoney.ZERO;

    private NewCreditInfo(Long customerId) {
      this.customerId = customerId;
      tradeIds = new HashSet<>();
    }

  }

  /**
   * One customer's FIXED trade IDs and the sum of their receivable money.
   */
  private static class ReceivableInfo {

    private final Long customerId;

    private Set<Long> tradeIds;

    private GsMoney total = GsMoney.ZERO;

    private ReceivableInfo(Long customerId) {
      this.customerId = customerId;
      tradeIds = new HashSet<>();
    }

  }

  /**
   * One customer's paid trade IDs, with the amount split into payments on old trades and on new
   * trades.
   */
  private static class ReceivedInfo {
    private final Long customerId;

    private Set<Long> tradeIds;

    private GsMoney oldAmount = GsMoney.ZERO;
    private GsMoney newAmount = GsMoney.ZERO;

    private ReceivedInfo(Long customerId) {
      this.customerId = customerId;
      tradeIds = new HashSet<>();
    }

    public String toString() {
      return "ReceivedInfo oldAmount:" + oldAmount + ", newAmount:" + newAmount;
    }
  }

  /**
   * Holds the original trade IDs of one customer's returns. The new fields hold returns of this
   * period's sales and the old fields hold the rest.
   */
  private static class ReturnedInfo {
    private Set<Long> tradeIds = new HashSet<>();
    private GsMoney oldReturn = GsMoney.ZERO;

    private GsMoney oldRefund = GsMoney.ZERO;

    private GsMoney newReturn = GsMoney.ZERO;

    private GsMoney newRefund = GsMoney.ZERO;
  }
}
