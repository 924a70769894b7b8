/*
 * Builds monthly totals on first use from four grouped SQL queries: point amounts on receivings,
 * receivings paid with the points payment method, positive reward operations and negative reward
 * operations. Each query returns sums per trace date, and these are merged into one MonthSlot per
 * YearMonth, created when a month is first seen. The slots are then sorted by month and cached.
 * size and getSlot trigger load with no progress object, and later loads return at once. Each
 * MonthSlot keeps double totals and works out a balance from them.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * 月次集計データのモデルクラス。
 *
 */
public class MonthlySummaryModel {
  private static final Logger log = LoggerFactory.getLogger(MonthlySummaryModel.class);

  /** セッション */
  private Session session;

  /**
   * This stays null until the first load and is never rebuilt afterwards, so data written later is
   * not reflected.
   */
  private MonthSlot[] monthSlots;

  /**
   * コンストラクタ
   *
   * @param session Sessionオブジェクト
   */
  public MonthlySummaryModel(Session session) {
    this.session = session;
  }

  public int size() {
    load(null);
    return monthSlots.length;
  }

  public MonthSlot getSlot(int row) {
    load(null);
    return monthSlots[row];
  }

  /**
   * 月ごとの集計を読み込みます。読み込み済みの場合は何もしません。
   * @param progRoot 進捗情報、nullの場合は内部で生成
   */
  public void load(ProgressInfo progRoot) {
    // Callers such as size and getSlot pass null and get a private progress object.
    if (progRoot == null) progRoot = new ProgressInfo();
    // Once loaded, the progress is only marked done. This lets size and getSlot call load on every
    // access without querying again.
    if (monthSlots != null) {
      progRoot.done();
      return;
    }

    // A slot is created the first time any query reports a date in that month. Months with no rows
    // in any of the four queries never appear.
    class SlotMap {
      Map<YearMonth, MonthSlot> map = new HashMap<>();
      MonthSlot slotFor(YearMonth month) {
        MonthSlot slot = map.get(month);
        if (slot != null) return slot;
        slot = new MonthSlot(month);
        map.put(month, slot);
        return slot;
      }
    }
    SlotMap slotMap = new SlotMap();

    // Four child progress steps, one for each query below.
    ProgressInfo progArray = progRoot.addChild(null, 4);
    
    // 受領額
    {
      ProgressInfo progCounter = progArray.addChild(null, 1);
      // Sums non-zero crc_point_amount per trace date, and the dates add up within a month. For
      // example, 100 on the 3rd and 250 on the 20th give 350 for that month.
      QueryResult qr =
        session.queryResult("select trc_date, sum(crc_point_amount) from gs_cust_receiving CRC left outer join gs_trace TRC on TRC.f_id=crc_trace_id where crc_point_amount <> 0 group by trc_date");
      try {
        while (qr.next()) {
          progCounter.activity();
          EDate date = qr.getDate(0);
          MonthSlot slot = slotMap.slotFor(new YearMonth(date));
          slot.receivedAmount += qr.getNumber(1).doubleValue();
        }
      } finally {
        qr.close();
      }
      progCounter.done();
    }


    {
      // ポイントによる支払い
      ProgressInfo progCounter = progArray.addChild(null, 1);
      PaymentMethod.PaymentMethodStore methodStore = (PaymentMethod.PaymentMethodStore)session.getRelated(PaymentMethod.class);
      // The points payment method is looked up by PaymentSystem.POINTS, and its id is joined into the
      // SQL text as a number.
      PaymentMethod pointsMethod = methodStore.findBySystem(PaymentMethod.PaymentSystem.POINTS);
      QueryResult qr = session.queryResult("select trc_date, sum(crc_amount) from gs_cust_receiving CRC left outer join gs_trace TRC on TRC.f_id=crc_trace_id where crc_method_id=" + pointsMethod.f_id + " group by trc_date");
      try {
        while (qr.next()) {
          progCounter.activity();
          EDate date = qr.getDate(0);
          MonthSlot slot = slotMap.slotFor(new YearMonth(date));
          slot.pointsPaid += qr.getNumber(1).doubleValue();
        }
      } finally {
        qr.close();
      }
      progCounter.done();
    }

    {
      // ポイント授与
      ProgressInfo progCounter = progArray.addChild(null, 1);
      // Only positive reward operations are counted as granted.
      QueryResult qr = session.queryResult(
        "select trc_date, sum(cro_amount) from gs_cust_rewards_ope CRO left outer join gs_trace TRC on TRC.f_id=cro_trace_id where cro_amount > 0 group by trc_date");
      try {
        while (qr.next()) {
          progCounter.activity();
          EDate date = qr.getDate(0);
          MonthSlot slot = slotMap.slotFor(new YearMonth(date));
          slot.rewardGranted += qr.getNumber(1).doubleValue();
        }
      } finally {
        qr.close();
      }
      progCounter.done();
    }


    {
      // ポイント使用
      ProgressInfo progCounter = progArray.addChild(null, 1);
      QueryResult qr = session.queryResult(
        "select trc_date, sum(cro_amount) from gs_cust_rewards_ope CRO left outer join gs_trace TRC on TRC.f_id=cro_trace_id where cro_amount < 0 group by trc_date");
      try {
        while (qr.next()) {
          progCounter.activity();
          EDate date = qr.getDate(0);
          MonthSlot slot = slotMap.slotFor(new YearMonth(date));
          // The used sums are negative, so subtracting stores a positive value: a day sum of -300
          // adds 300 to rewardUsed.
          slot.rewardUsed -= qr.getNumber(1).doubleValue();
        }
      } finally {
        qr.close();
      }
      progCounter.done();
    }

    // Slots come out of the HashMap in no set order, so they are sorted by month before being
    // cached.
    monthSlots = slotMap.map.values().toArray(new MonthSlot[0]);
    // ソート
    Arrays.sort(monthSlots, new Comparator<MonthSlot>() {
      public int compare(MonthSlot o1, MonthSlot o2) {
        return o1.month.compareTo(o2.month);
      }
    });

    progRoot.done();
  }


  public class MonthSlot {

    /**
     * The totals are kept as doubles and turned into a new GsMoney on each getter call.
     */
    private YearMonth month;
    private double receivedAmount;
    private double pointsPaid;
    private double rewardGranted;
    private double rewardUsed;

    private MonthSlot(YearMonth month) {
      this.month = month;
    }

    public YearMonth getMonth() { return month; }
    public GsMoney getReceived() { return new GsMoney(receivedAmount); }
    public GsMoney getPointsPaid() { return new GsMoney(pointsPaid); }
    public GsMoney getRewardGranted() { return new GsMoney(rewardGranted); }
    public GsMoney getRewardUsed() { return new GsMoney(rewardUsed); }
    /**
     * Subtracts points paid and rewards used, and adds rewards granted. For example, received
     * 1000, points paid 200, granted 50 and used 30 give 820.
     */
    public GsMoney getBalance() {
      return new GsMoney(
        receivedAmount
        - pointsPaid
        + rewardGranted
        - rewardUsed
      );
    }
  }
}
