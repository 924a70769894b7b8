/*
 * Records reward points granted to a customer for a month, works out how many points a purchase
 * earns, and reports how many points are still valid. The Setting object holds the earning rate,
 * the lifetime and the lifetime's unit, and is loaded from and saved to the DbUtil store. Its
 * period helpers turn the current date into the earliest period whose points are still valid, and
 * turn a stored period into the last period in which those points stay valid. CustomerRewardStore
 * loads the setting on each call and sums crd_amount from the earliest valid period onward. It
 * returns the total, plus the amount in the oldest period, as a RewardBalance whose toString
 * builds the message shown to the customer.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.CacheMode;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;
import com.cm55.util.YearMonth;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Rows are read through CustomerRewardStore, and the crd prefix matches the column names used in
 * the hand-written SQL below.
 */
@Table2(name = "gs_cust_rewards", store = CustomerReward.CustomerRewardStore.class, prefix = "crd", cacheMode = CacheMode.SECONDARY_IS_CACHE)
public class CustomerReward extends Record {

  @Column(desc = "対象顧客ID", ref = Customer.class)
  public Long crd_customer_id;

  @Column(desc = "対象西暦年")
  public int crd_year;

  @Column(desc = "対象月：西暦年＊１２＋月－１")
  public int crd_month;

  /**
   * Stored in an integer column but held as GsMoney; the queries below sum this column and read
   * each sum back with getInt.
   */
  @Column(desc = "ポイント数", type = Integer.class)
  public GsMoney crd_amount;

  /**
   * Fills both period columns from one YearMonth, because monthly balances filter and group on
   * crd_month while yearly balances use crd_year; leaving one unset would hide the points from the
   * other unit.
   */
  public void setYearMonth(YearMonth month) {
    crd_year = month.getYear();
    crd_month = month.getSerial();
  }

  /**
   * ポイントの有効期間単位。 MONTHLYの場合は１ヶ月単位でポイントの有効／無効が決まる。 YEARLYの場合は一年単位で有効／無効が決まる。
   *
   */
  public static enum PeriodUnit {
    /**
     * Setting.type stores the ordinal of these constants, so reordering them would change the
     * meaning of saved settings.
     */
    MONTHLY("月単位"), YEARLY("年単位");
    public final String desc;

    private PeriodUnit(String desc) {
      this.desc = desc;
    }
  }

  /**
   * ポイントの購入時期間を表す。<br>
   * この情報から、そのポイントが失効する期間を決定できる。<br>
   * {@link MonthPeriod}、{@link YearPeriod}の２種類がある。
   */
  public static abstract class Period<T extends Period<T>> implements Comparable<T> {
  }

  public static class MonthPeriod extends Period<MonthPeriod> {
    /** 年月 */
    private final YearMonth month;

    public MonthPeriod(YearMonth value) {
      this.month = value;
    }

    public MonthPeriod(int y, int m) {
      this.month = new YearMonth(y, m);
    }

    public int getYear() {
      return month.getYear();
    }

    public int getMonth() {
      return month.getMonth();
    }

    public YearMonth getYearMonth() {
      return month;
    }

    public int hashCode() {
      return month.hashCode();
    }

    /**
     * Equality goes by the wrapped YearMonth; getBalance uses it to tell whether a row falls in
     * the oldest period already seen.
     */
    public boolean equals(Object o) {
      if (!(o instanceof MonthPeriod))
        return false;
      return this.month.equals(((MonthPeriod) o).month);
    }

    public String toString() {
      return month.toString();
    }

    @Override
    public int compareTo(MonthPeriod that) {
      return this.month.compareTo(that.month);
    }
  }

  public static class YearPeriod extends Period<YearPeriod> {
    /** 西暦年 */
    public final int year;

    public YearPeriod(int value) {
      this.year = value;
    }

    public int getYear() {
      return year;
    }

    public int hashCode() {
      return (year);
    }

    public boolean equals(Object o) {
      if (!(o instanceof YearPeriod))
        return false;
      if (year == ((YearPeriod) o).year)
        return true;
      return false;
    }

    public String toString() {
      return "" + year;
    }

    @Override
    public int compareTo(YearPeriod that) {
      // Returns the difference of the two years, so a negative result means this period's year
      // comes first.
      return this.year - that.year;
    }
  }

  /**
   * ポイント設定。データベースから読み／書きされるデータだ。
   * 
   */
  @Persistent
  public static class Setting implements Serializable {
    private static final long serialVersionUID = 1L;

    /** １点あたりの金額。 ０以下の場合はポイントを加算しない */
    public int perAmount;
    /** ポイントの利用期間。月数または年数。 ０の場合は無期限、となる */
    public int lifetime = 24;
    /** ポイントの利用期間の単位。月単位か年単位か */
    public int type;
    /** 登録顧客のみを対象とするか */
    public boolean registerOnly;

    /**
     * 指定した顧客にとって、本設定が有効かどうかを調べる。
     */
    public boolean isApplicable(Customer customer) {
      // A null customer never earns points; otherwise registerOnly restricts points to customers
      // whose cst_rewards_register flag is set.
      if (customer == null)
        return false;
      if (!registerOnly)
        return true;
      return customer.cst_rewards_register;
    }

    /**
     * ポイント期間単位を設定する
     */
    public void setUnit(PeriodUnit value) {
      type = value.ordinal();
    }

    /**
     * ポイント期間単位を取得する
     */
    public PeriodUnit getUnit() {
      // type must hold a valid ordinal; its default 0 means MONTHLY, and a value outside the enum
      // makes the array lookup throw.
      return PeriodUnit.values()[type];
    }

    /**
     * 指定された期間のポイントがまだ有効かどうかを調べる
     * 
     * @param period
     *          チェックする期間
     * @return trueであるならば有効
     */
    public boolean isPeriodValid(Period period) {
      // Dispatches on the runtime class, and any Period that is not a MonthPeriod is cast to
      // YearPeriod.
      if (period instanceof MonthPeriod)
        return isMonthValid(((MonthPeriod) period).month);
      else
        return isValid(((YearPeriod) period).year);
    }

    private boolean isMonthValid(YearMonth month) {
      assert getUnit() == PeriodUnit.MONTHLY;
      // ０の場合は無期限
      if (lifetime == 0)
        return true;

      // 現在年月の{@link #lifetime}ヶ月前より後である場合はまだ有効
      YearMonth thisMonth = new YearMonth();
      // The month must be strictly later than the current month minus lifetime: with lifetime 3,
      // the current month and the two before it pass, but the month three back does not, which
      // agrees with getEarliestPeriod.
      if (month.compareTo(thisMonth.plusMonths(-lifetime)) > 0)
        return true;
      return false;
    }

    private boolean isValid(int year) {
      assert getUnit() == PeriodUnit.YEARLY;
      if (lifetime == 0)
        return true;

      // 現在年の{@link #lifetime}年前より後である場合はまだ有効
      int thisYear = new EDate().getYear();
      // Applies the same rule by year: with lifetime 2 and current year Y, years Y and Y-1 are
      // valid and Y-2 is not.
      if (year - (thisYear - lifetime) > 0)
        return true;
      return false;
    }

    /**
     * 
     * 現在有効なポイントの最も古い期間を取得する。
     * 
     * @return 最も古い有効期間。無期限の場合にはnullを返す
     */
    public Period<?> getEarliestPeriod() {
      // lifetime が０の場合は無期限である
      if (lifetime == 0)
        return null;

      YearMonth month = new YearMonth();
      // The unit picks the period class; YEARLY counts lifetime years including the current one,
      // so lifetime 2 in year Y gives Y-1.
      if (getUnit() == PeriodUnit.YEARLY) {
        int year = month.getYear();
        return new YearPeriod(year - (lifetime - 1));
      } else {
        // 現在月を含めて{@link #lifetime}ヶ月分が有効
        return new MonthPeriod(month.plusMonths(-(lifetime - 1)));
      }
    }

    /**
     * 指定された期間から、有効期限が切れる期間を返す。
     * 
     * @param period
     *          いつから
     * @return 有効期限が切れる期間。無期限の場合はnull
     */
    public Period<?> getExpiringPeriod(Period<?> period) {
      // lifetime が０の場合は無期限である
      if (lifetime == 0)
        return null;

      if (period instanceof YearPeriod) {
        YearPeriod yearly = (YearPeriod) period;
        // Returns the last period in which points from the given period are still valid: a
        // YearPeriod Y with lifetime 2 gives Y+1, and month M with lifetime 24 gives M plus 23
        // months. The branch follows the class of the argument, not the configured unit.
        return new YearPeriod(yearly.getYear() + (lifetime - 1));
      } else {
        MonthPeriod monthly = (MonthPeriod) period;
        return new MonthPeriod(monthly.month.plusMonths(lifetime - 1));
      }
    }

    /**
     * データベースから読み込む。
     */
    public static Setting load(Session session) {
      // The setting is kept in the DbUtil basic store under Setting.class, and save writes back
      // under the same key.
      DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(
          DbUtil.class);
      return prefStore.getInstance(Setting.class, true);
    }

    /**
     * データベースに保存する。
     */
    public static void save(Session session, Setting setting) {
      DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getStore(
          DbUtil.class);
      prefStore.putInstance(Setting.class, setting);
    }

    /**
     * 指定した金額に対する加算ポイント数を計算する。
     * <p>
     * 端数は切り捨てする。
     */
    public GsMoney calcPointsFor(GsPrice price) {
      // A rate of zero or less turns off earning and also avoids dividing by zero; otherwise
      // integer division truncates, so perAmount 100 and price 1250 give 12 points.
      if (perAmount <= 0)
        return GsMoney.ZERO;
      return new GsMoney(price.toInteger() / perAmount);
    }
  }

  /**
   * 指定された取引における加算ポイント数を計算する。
   * <p>
   * {@link PaymentMethod#cpm_add_points}でない場合は０を返す。
   * 
   * @param session セッション
   * @param paymentMethod 支払方法
   * @param price 対象金額
   * @return 加算ポイント数
   */
  public static GsMoney calcPoints(Session session, PaymentMethod paymentMethod, GsMoney price) {
    // Only payment methods flagged cpm_add_points earn points, and the setting is loaded only
    // after that check passes.
    if (!paymentMethod.cpm_add_points)
      return GsMoney.ZERO;
    Setting setting = Setting.load(session);
    return setting.calcPointsFor(price.toPrice());
  }

  /**
   * Snapshot of a customer's valid points: totalAmount covers all valid periods, and
   * expiringAmount is the part in the oldest period that has points, which expires at the end of
   * expiringPeriod. expiringPeriod is null when points never expire or none were found.
   */
  public static class RewardBalance {
    public final GsMoney totalAmount;
    public final Period<?> expiringPeriod;
    public final GsMoney expiringAmount;

    private RewardBalance(GsMoney totalAmount, Period<?> expiringPeriod, GsMoney expiringAmount) {
      // Whenever an expiry is reported, the expiring amount may not exceed the total.
      assert (expiringPeriod == null || (totalAmount.compareTo(expiringAmount) >= 0));
      this.totalAmount = totalAmount;
      this.expiringPeriod = expiringPeriod;
      this.expiringAmount = expiringAmount;
    }

    public String toString() {
      // A zero total gives a fixed no-balance message and skips the expiry text.
      if (totalAmount.isZero()) {
        return "ポイント残高はありません";
      }

      StringBuilder s = new StringBuilder();
      s.append("ポイント残高は " + totalAmount + " 点です。");

      if (expiringPeriod == null) {
        return s.toString();
      }

      // With a total of 500 and 200 expiring, the message uses the うち 200 点は form; when all 500
      // expire it uses the shorter これは form.
      if (expiringAmount.equals(totalAmount)) {
        s.append("これは");
      } else {
        s.append("うち " + expiringAmount + " 点は");
      }

      // A MonthPeriod prints its YearMonth followed by 末に, while a YearPeriod prints only the bare
      // number, so 年末に is appended instead.
      if (expiringPeriod instanceof MonthPeriod) {
        s.append(expiringPeriod + "末に");
      } else {
        s.append(expiringPeriod + "年末に");
      }

      s.append("期限切れになります。");
      return s.toString();
    }
  }

  public static class CustomerRewardStore extends Store<CustomerReward> {

    public CustomerRewardStore(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    /**
     * 現在のポイント残高を取得する。
     */
    public RewardBalance getBalance(Customer customer) {
      // The setting is reloaded on each call, so the current lifetime and unit always apply.
      Setting setting = Setting.load(session);

      // 現在有効な最も古い期間を取得する。
      Period<?> eve = setting.getEarliestPeriod();
      int totalAmount = 0;
      Period<?> oldestPeriod = null;
      int oldestAmount = 0;

      // 無期限の場合はnull
      if (eve == null) {
        // 全期間のポイントを合計する
        Number number = (Number) session.queryObject(
            "select sum(crd_amount) from gs_cust_rewards where crd_customer_id=" + customer.f_id);
        // The sum comes back empty when the customer has no rows; the total then stays 0 and,
        // since no oldest period is set, no expiry is reported.
        if (number != null)
          totalAmount = number.intValue();
      } else if (eve instanceof MonthPeriod) {
        MonthPeriod monthlyEve = (MonthPeriod) eve;
        // Groups by month serial from the earliest valid month in ascending order, so the first
        // row is the oldest month that still holds points.
        QueryResult qr = session.queryResult("select crd_month, sum(crd_amount) from gs_cust_rewards where crd_customer_id=" + customer.f_id
            + " and crd_month >=" + monthlyEve.getYearMonth().getSerial() + " group by crd_month" + " order by crd_month");
        try {
          while (qr.next()) {
            YearMonth month = new YearMonth(qr.getInt(0));
            int amount = qr.getInt(1);
            totalAmount += amount;
            // The first row fixes the oldest period, and its sum becomes the expiring amount;
            // later rows only add to the total.
            if (oldestPeriod == null) {
              oldestPeriod = new MonthPeriod(month);
              oldestAmount += amount;
            } else if (oldestPeriod.equals(new MonthPeriod(month))) {
              oldestAmount += amount;
            }
          }
        } finally {
          qr.close();
        }
      } else {
        YearPeriod yearlyEve = (YearPeriod) eve;
        // Follows the same steps keyed on crd_year for the yearly unit.
        QueryResult qr = session.queryResult(
            "select crd_year, sum(crd_amount) from gs_cust_rewards" + " where crd_customer_id=" + customer.f_id + " and crd_year>=" + yearlyEve.getYear() + " group by crd_year"
                + " order by crd_year");
        try {
          while (qr.next()) {
            int year = qr.getInt(0);
            int amount = qr.getInt(1);
            totalAmount += amount;
            if (oldestPeriod == null) {
              oldestPeriod = new YearPeriod(year);
              oldestAmount += amount;
            } else if (oldestPeriod.equals(new YearPeriod(year))) {
              oldestAmount += amount;
            }
          }
        } finally {
          qr.close();
        }
      }

      Period<?> expiringPeriod = null;
      // expiringPeriod stays null when no row was found or the lifetime is unlimited, and
      // oldestAmount is then 0.
      if (oldestPeriod != null) {
        expiringPeriod = setting.getExpiringPeriod(oldestPeriod);
      }
      return new RewardBalance(new GsMoney(totalAmount), expiringPeriod, new GsMoney(oldestAmount));
    }

    /**
     * 有効期間内のポイント合計が条件を満たす顧客について、顧客IDと合計ポイントのマップを取得する
     */
    public Map<Long, Integer> sumByCustomer(IntSpan condition) {
      // Maps each customer id to that customer's sum of valid points; customers with no rows in
      // the valid range, or whose sum falls outside the span, do not appear.
      Map<Long, Integer> map = new HashMap<>();

      // ポイント設定を取得
      Setting setting = Setting.load(session);
      // 期間取得
      Period<?> eve = setting.getEarliestPeriod();

      // 有効期間を指定する句を生成する
      Session.Where where = new Session.Where();
      // With an unlimited lifetime no period filter is added, and every row counts toward the
      // sums.
      if (eve != null) {
        if (eve instanceof MonthPeriod) {
          where.andWhere("crd_month >= " + ((MonthPeriod) eve).getYearMonth().getSerial());
        } else {
          where.andWhere("crd_year >= " + ((YearPeriod) eve).year);
        }
      }

      // The where text is joined directly after the table name, and the span's SQL range follows
      // the HAVING sum, so the database filters out non-matching customers.
      QueryResult qr = session.queryResult("select crd_customer_id, sum(crd_amount) from gs_cust_rewards" + where + " group by crd_customer_id"
          + " having sum(crd_amount) " + condition.toSqlRange());
      try {
        while (qr.next()) {
          // The customer id is read as a Long object; GROUP BY yields one row per customer, so
          // each key is put once.
          Long customerId = (Long) qr.getObject(0);
          int amount = qr.getInt(1);
          map.put(customerId, amount);
        }
      } finally {
        qr.close();
      }
      return map;
    }
  }
}
