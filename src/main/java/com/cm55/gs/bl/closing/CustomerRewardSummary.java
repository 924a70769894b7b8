/*
 * Keeps a customer's unused reward balances. It adds new reward records, checks and consumes
 * balance in record order, and sums balances per month or per year period. Those sums are split
 * into valid and invalid totals by the reward Setting. Built from a customer, all operations work;
 * built from a session alone, the summary covers every customer, and addRewards, canCover and
 * useRewards throw UnsupportedOperationException. slots and the two totals are a cache that load
 * fills and that reset clears after each add or use.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerReward.CustomerRewardStore;
import com.cm55.gs.db.customer.CustomerReward.MonthPeriod;
import com.cm55.gs.db.customer.CustomerReward.Period;
import com.cm55.gs.db.customer.CustomerReward.PeriodUnit;
import com.cm55.gs.db.customer.CustomerReward.YearPeriod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Session.Where;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 顧客の未使用返礼分を取得する。
 *
 * 取得できるのは
 * +未使用返礼の合計額
 * +未使用返礼の内訳（期間と、その額）
 *
 * サマリは顧客に依存しない、つまりあらゆる顧客の返礼に対して、
 * 未使用分を取得することができる。
 *
 * その期間が有効かどうか
 * また、今回の返礼に有効期間を適用した場合、未使用分合計はどうなるか、を取得できる。
 */
public class CustomerRewardSummary {

  private static final Logger logger = LoggerFactory.getLogger(CustomerRewardSummary.class);

  private Session session;
  private Customer customer;
  private CustomerReward.Setting setting;

  private RewardSlot[] slots;

  /**
   * Filled only by load, together with slots; their getters call load first.
   */
  private GsMoney invalidTotal, validTotal;

  /**
   * 顧客から直接生成
   * @param customer 対象の顧客
   */
  public CustomerRewardSummary(Customer customer) {
    assert customer != null;
    this.session = customer.getSession();
    this.customer = customer;
    this.setting = CustomerReward.Setting.load(session);
  }

  /**
   * セッションから生成。顧客は取得できず、返礼を新規作成することもできない
   * @param session セッション
   */
  public CustomerRewardSummary(Session session) {
    this.session = session;
    this.setting = CustomerReward.Setting.load(session);
  }

  public CustomerReward.Setting getSetting() {
    return setting;
  }

  public Customer getCustomer() {
    return customer;
  }

  /**
   * 最も古い返礼の期間を取得する。
   */
  public Period<?> getPeriod() {
    return setting.getEarliestPeriod();
  }

  /**
   * 新たに返礼を作成する
   * @param rewards 返礼額
   * @return 作成した返礼記録。額が0以下ならnull
   */
  public CustomerReward addRewards(GsMoney rewards) {

    if (logger.isTraceEnabled()) logger.trace("addRewards " + rewards);

    if (customer == null) throw new UnsupportedOperationException();
    // A zero or negative amount creates no record and returns null.
    if (rewards.compareTo(GsMoney.ZERO) <= 0) return null;

    YearMonth month = new YearMonth();

    // 返礼記録を新規に作成
    CustomerRewardStore rewardsStore = (CustomerRewardStore) session.getRelated(CustomerReward.class);
    CustomerReward rewardsRec = rewardsStore.newRecord();
    rewardsRec.crd_customer_id = customer.f_id;
    rewardsRec.crd_amount = rewards;
    // The record is stamped with the YearMonth from the no-arg constructor. load groups records by
    // this month or year.
    rewardsRec.setYearMonth(month);
    rewardsRec.insert(null);

    // Clears the cache so the next query includes the new record.
    reset();
    return rewardsRec;
  }

  /**
   * 返礼の使用によって残高が0を下回るかどうかチェックする。
   * 下回る場合はfalseを返す
   * @param rewards 使用する返礼額
   */
  public boolean canCover(GsMoney rewards) {
    assert rewards.compareTo(GsMoney.ZERO) >= 0;

    if (customer == null) throw new UnsupportedOperationException();
    CustomerRewardStore store = (CustomerRewardStore) session.getRelated(CustomerReward.class);

    // Subtracts each record's amount in findRewardIds order until the request is covered. Example:
    // 500 against records of 300 and 400 gives 200, then -200, so the loop stops and returns true.
    // With only the 300 record, 200 stays positive and the result is false. Any record whose
    // synchronize returns non-null also gives false.
    for (Long id: findRewardIds()) {
      CustomerReward rec = store.getRecord(id);
      if (rec.synchronize(null) != null) return false;
      rewards = rewards.subtract(rec.crd_amount);
      if (rewards.compareTo(GsMoney.ZERO) <= 0) break;
    }
    if (rewards.isPositive()) return false;
    return true;
  }

  public void useRewards(GsMoney rewards) {

    assert rewards.compareTo(GsMoney.ZERO) >= 0;

    if (customer == null) throw new UnsupportedOperationException();
    CustomerRewardStore store = (CustomerRewardStore) session.getRelated(CustomerReward.class);

    for (Long id: findRewardIds()) {
      CustomerReward rec = store.getRecord(id);

      // Each record gives up the smaller of the remaining request and its own amount. Example: 500
      // against 300 and 400: the first record drops to 0 and is deleted, 200 remains, and the
      // second is written back as 200.
      GsMoney using = rewards.min(rec.crd_amount);
      rec.crd_amount = rec.crd_amount.subtract(using);
      if (rec.crd_amount.isPositive()) {
        rec.write(null);
      } else {
        rec.delete(null);
      }

      rewards = rewards.subtract(using);
      if (rewards.compareTo(GsMoney.ZERO) <= 0) break;
    }

    // The loop itself does not check for a shortfall; if the records run out first, rewards stays
    // positive and only this assertion reflects it.
    assert rewards.compareTo(GsMoney.ZERO) <= 0;
    reset();  // リロードさせる

  }

  /**
   * 返礼記録のIDリストを使用すべき順序で取得する。
   * FIFO順となる。
   */
  private Long[] findRewardIds() {

    Where where = new Where();
    where.andWhere("crd_amount > 0");
    where.andWhere("crd_customer_id = "+customer.f_id);

    // A non-null earliest period limits records to that month serial or year and later; null
    // applies no limit. All branches sort by f_id for the FIFO order.
    Period<?> eve = setting.getEarliestPeriod();
    if (eve != null) {
      if (eve instanceof MonthPeriod) {
        where.andWhere("crd_month >= "+((MonthPeriod)eve).getYearMonth().getSerial());
        return session.queryArray(Long.class, "select f_id from gs_cust_rewards"+where+" order by f_id");
      } else {
        where.andWhere("crd_year>="+((YearPeriod)eve).year);
        return session.queryArray(Long.class, "select f_id from gs_cust_rewards"+where+" order by f_id");
      }
    } else {
      return session.queryArray(Long.class, "select f_id from gs_cust_rewards"+where+" order by f_id");
    }
  }

  /**
   * 無効な期間の未使用分の合計を取得する。
   */
  public GsMoney getInvalidTotal() {
    load(null);
    return invalidTotal;
  }

  public GsMoney getValidTotal() {
    load(null);
    return validTotal;
  }


  public int size() {
    load(null);
    return slots.length;
  }

  public RewardSlot getSlot(int row) {
    load(null);
    return slots[row];
  }

  /**
   * この一覧が示す返礼の合計を取得する。
   */
  public class RewardSlot implements Comparable<RewardSlot>{

    private final Period<?> period;
    private final GsMoney available;

    private RewardSlot(Period<?> period, GsMoney available) {
      this.period = period;
      this.available = available;
    }

    public int compareTo(RewardSlot that) {
      // Period is used as a raw type here so that two slots with differently typed periods can be
      // compared.
      return ((Period) period).compareTo(that.period);
    }

    public boolean isValid() {
      return setting.isPeriodValid(period);
    }


    public Period<?> getPeriod() {
      return period;
    }

    public GsMoney getAvailable() {
      return available;
    }

    /** 期間（月単位では年月、年単位では年） */
    public Period<?> getYearMonth() {
      return period;
    }

    public GsMoney getPoints() {
      return available;
    }

  }

  /**
   * リロードする
   */
  private void reset() {
    slots = null;
  }

  /**
   * ロードする
   * @param progRoot 進捗情報。nullの場合は新規作成
   */
  public void load(ProgressInfo progRoot) {

    if (progRoot == null) progRoot = new ProgressInfo();
    if (this.slots != null) {
      progRoot.done();
      return;
    }

    // 条件文
    Where where = new Where();
    // Without a customer the sums cover all customers' records.
    if (customer != null) where.andWhere("crd_customer_id="+customer.f_id);

    Map<Period<?>, RewardSlot> slotMap = new HashMap<Period<?>, RewardSlot>();

    // 月単位検索
    if (setting.getUnit() == PeriodUnit.MONTHLY) {

      // 集計を得る
      QueryResult qr = session.queryResult(
          "select crd_month, sum(crd_amount) from gs_cust_rewards"+where+" group by crd_month");

      // 結果を拾う
      try {
        while (qr.next()) {

          YearMonth month = new YearMonth(qr.getInt(0));
          Period<?> period = new MonthPeriod(month);

          // The summed amount is read as an int and wrapped in GsMoney.
          GsMoney amount = new GsMoney(qr.getInt(1));

          // マップに置く
          RewardSlot slot = new RewardSlot(period, amount);
          slotMap.put(period, slot);
        };
      } finally {
        qr.close();
      }

    } else { // 年単位検索

      // 集計を得る
      QueryResult qr = session.queryResult(
          "select crd_year, sum(crd_amount) from gs_cust_rewards"+where+" group by crd_year");

      // 結果を拾う
      try {
        while (qr.next()) {

          int year = qr.getInt(0);
          Period<?> period = new YearPeriod(year);

          GsMoney amount = new GsMoney(qr.getInt(1));

          // マップに置く
          RewardSlot slot = new RewardSlot(period, amount);
          slotMap.put(period, slot);
        };
      } finally {
        qr.close();
      }
    }

    // バッファにコピー
    slots = slotMap.values().toArray(new RewardSlot[0]);
    Arrays.sort(slots);

    // 合計する
    invalidTotal = GsMoney.ZERO;
    validTotal = GsMoney.ZERO;
    // Each slot adds to exactly one total, chosen by setting.isPeriodValid for its period.
    for (RewardSlot slot:slots) {
      if (slot.isValid()) {
        validTotal = validTotal.add(slot.getAvailable());
      } else {
        invalidTotal = invalidTotal.add(slot.getAvailable());
      }
    }

    progRoot.done();
  }
}
