/*
 * The customer extraction conditions of the customer extract page, as a ConditionItemList over
 * Customer ids: each public field is one condition item that the page sets with setCondition.
 * Trade figures count valid trades only (ctd_valid=1), dated by their trace. The purchase amount,
 * visit count and return count items take the purchase period as their parent, so they count
 * only when a period is given and look only inside it. Area nodes hold locations and are turned
 * into the customers living (persons by household) or placed (groups) there; the four optional
 * classification trees hold customers themselves.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.bl.search.CustomerSearch;
import com.cm55.gs.db.br.MoveType;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.MonthDaySpan;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 顧客抽出条件
 */
public class CustomerExtractor extends ConditionItemList {

  /** 有効な顧客取引と、そのトレースを結ぶfrom句 */
  private static final String TRADES =
      " from gs_cust_trade C left outer join gs_trace T on T.f_id=C.ctd_trace_id"
      + " where C.ctd_valid=1 and C.ctd_customer_id is not null";

  /** 顧客とその個人、団体を結ぶfrom句 */
  private static final String CUSTOMERS =
      " from gs_customer C left outer join br_person P on P.f_id=C.cst_person_id"
      + " left outer join br_group G on G.f_id=C.cst_group_id";

  /** 顧客タイプ・性別。ボタンの順は序数の順 */
  public static enum CustomerType {
    /**
     * Each where is a condition on the aliases of CUSTOMERS; NONE has none, and
     * CustomerTypeItem.isValid rejects NONE, so load never reaches its null.
     */
    NONE("指定無し", null), PERSON("個人", "C.cst_person_id is not null"), MALE("男性", "P.psn_sex=1"),
    FEMALE("女性", "P.psn_sex=2"), GROUP("団体", "C.cst_group_id is not null");

    public final String desc;
    final String where;

    /**
     * Descriptions in declaration order, so the label at index i belongs to the constant of
     * ordinal i.
     */
    public static final String[] labels = { NONE.desc, PERSON.desc, MALE.desc, FEMALE.desc, GROUP.desc };

    CustomerType(String desc, String where) {
      this.desc = desc;
      this.where = where;
    }
  }

  /** 抹消タイプ。NONE以外は個人或いは団体の{@link MoveType} */
  public static enum StrikeType {
    /**
     * NONE carries no move type; StrikeTypeItem.isValid rejects it before load calls ordinal on
     * the move type.
     */
    NONE("指定無し", null), ACTIVE("抹消無し", MoveType.NONE), DEAD("死亡・廃業", MoveType.DEAD),
    MOVE("転出", MoveType.MOVE);

    public final String desc;
    final MoveType moveType;

    public static final String[] labels = { NONE.desc, ACTIVE.desc, DEAD.desc, MOVE.desc };

    StrikeType(String desc, MoveType moveType) {
      this.desc = desc;
      this.moveType = moveType;
    }
  }

  public final NameItem name = new NameItem();
  /**
   * Each flag item compares its column with 1 for true and 0 for false.
   */
  public final FlagItem pointCardRegistered = new FlagItem("ポイントカード登録", "cst_rewards_register");
  public final FlagItem dmRefused = new FlagItem("DM不可", "cst_inhibit_dm");
  /**
   * The condition is a day count; customers without any valid trade never match.
   */
  public final LastVisitItem lastVisitDays = new LastVisitItem();
  public final ReceivableDaysItem receivableDays = new ReceivableDaysItem();
  public final TradeSpanItem deliverySpan = new TradeSpanItem("配送期間", "C.ctd_delivery_date");
  /**
   * Must be declared before the three TradeSumItem fields: field initializers run in textual
   * order, and their constructors read purchaseSpan, which would still be null if it came later.
   */
  public final TradeSpanItem purchaseSpan = new TradeSpanItem("御買上期間", "T.trc_date");
  /**
   * Sums the sales prices of all valid trades in the period; a null where adds no extra filter.
   */
  public final TradeSumItem purchaseAmountSpan = new TradeSumItem("御買上額", "sum(C.ctd_sales_price)", "円", null);
  /**
   * Visits count trades that are not returns; the next item counts those with a return trade id.
   */
  public final TradeSumItem visitCountSpan = new TradeSumItem("来店回数", "count(*)", "回", "C.ctd_return_trade_id is null");
  public final TradeSumItem returnCountSpan = new TradeSumItem("返品回数", "count(*)", "回", "C.ctd_return_trade_id is not null");
  public final PointItem pointSpan = new PointItem();
  public final ReceivableAmountItem receivableAmountSpan = new ReceivableAmountItem();
  public final BirthDateItem birthDateSpan = new BirthDateItem();
  public final BirthYearItem birthYearSpan = new BirthYearItem();
  public final BirthdayItem birthdayRange = new BirthdayItem();
  public final CustomerTypeItem customerType = new CustomerTypeItem();
  public final StrikeTypeItem strikeType = new StrikeTypeItem();
  public final AreaItem areaNodes = new AreaItem();
  /**
   * Four independent classification trees, each added to the item list on its own.
   */
  public final NodeItem[] classificationNodes = {
    new NodeItem("任意分類１"), new NodeItem("任意分類２"), new NodeItem("任意分類３"), new NodeItem("任意分類４")
  };
  public final RankItem customerRank = new RankItem();
  public final ContactSetItem contactSet = new ContactSetItem();
  public final GoodsItem goods = new GoodsItem();
  public final ClipItem clipCustomers = new ClipItem();
  public final UserDefItem userDefinition = new UserDefItem();

  public CustomerExtractor(Session session) {
    super(session);
    setAllItems(new Item[] { name, pointCardRegistered, dmRefused, lastVisitDays, receivableDays,
        deliverySpan, purchaseSpan, purchaseAmountSpan, visitCountSpan, returnCountSpan, pointSpan,
        receivableAmountSpan, birthDateSpan, birthYearSpan, birthdayRange, customerType, strikeType,
        areaNodes, classificationNodes[0], classificationNodes[1], classificationNodes[2],
        classificationNodes[3], customerRank, contactSet, goods, clipCustomers, userDefinition });
  }

  /** 範囲条件を句にし、値をparamsに加える */
  private static String range(String expr, IntSpan span, List<Object> params) {
    // Adds a clause only for a bound that is set, with its value in the same order as the
    // placeholders: start 10 and no end give " and expr>=?" and params [10]; no bounds give an
    // empty string.
    StringBuilder buf = new StringBuilder();
    if (span.getStart() != null) {
      buf.append(" and ").append(expr).append(">=?");
      params.add(span.getStart());
    }
    if (span.getEnd() != null) {
      buf.append(" and ").append(expr).append("<=?");
      params.add(span.getEnd());
    }
    return buf.toString();
  }

  /** 一列目の顧客IDから二列目の数値へのマップ */
  private Map<Long, Integer> queryMap(String sql, List<Object> params) {
    // Rows whose second column is null count as 0; a customer id seen twice keeps the value of its
    // last row.
    Map<Long, Integer> map = new HashMap<>();
    QueryResult qr = session.queryResult(sql, params.toArray());
    try {
      while (qr.next()) {
        // The second column may be any Number, such as a count or a sum, and is narrowed with
        // intValue.
        Number value = qr.getObject(1);
        map.put(qr.getObject(0), value == null ? 0 : value.intValue());
      }
    } finally {
      // Closed in finally so the result is released also when reading fails.
      qr.close();
    }
    return map;
  }

  /** 生年月日のある個人顧客 */
  private Map<Long, EDate> birthDays() {
    // First collects persons with a birth day, then maps each customer of such a person to it;
    // group customers never appear.
    Person.PersonStore personStore = session.getRelated(Person.class);
    Person[] persons = personStore.getRecordsBySql(null, "select f_id from br_person where psn_birth_day is not null");
    Map<Long, EDate> byPerson = new HashMap<>();
    for (Person person: persons) byPerson.put(person.f_id, person.psn_birth_day);
    Map<Long, EDate> result = new HashMap<>();
    // With no birth days at all, the customer query with an empty id list is skipped.
    if (byPerson.isEmpty()) return result;
    // The whole array of person ids is passed as one parameter for the in-list.
    QueryResult qr = session.queryResult("select f_id, cst_person_id from gs_customer where cst_person_id in ([)",
        new Object[] { byPerson.keySet().toArray(new Long[0]) });
    try {
      while (qr.next()) result.put(qr.getObject(0), byPerson.get((Long)qr.getObject(1)));
    } finally {
      qr.close();
    }
    return result;
  }

  /** 名称 */
  public class NameItem extends SetItem<String> {
    @Override public String getName() { return "顧客名称"; }
    @Override public String getDisplayText() { return condition; }
    /**
     * A blank name is not a condition, so the item is valid only with visible text.
     */
    @Override public boolean isValid() { return super.isValid() && StringUtil.blankToNull(condition) != null; }
    @Override protected void load() {
      // The search itself is CustomerSearch's; null is passed as its first argument.
      ids = new CustomerSearch(session).findIds(null, condition);
    }
  }

  /** 顧客の真偽値の列 */
  public class FlagItem extends SetItem<Boolean> {
    private final String name;
    private final String column;

    FlagItem(String name, String column) {
      this.name = name;
      this.column = column;
    }

    @Override public String getName() { return name; }
    @Override public String getDisplayText() { return condition ? "有り" : "無し"; }
    @Override protected void load() {
      ids = session.querySet("select f_id from gs_customer where " + column + "=?", condition ? 1 : 0);
    }
  }

  /** 最終来店日から指定日数以上経過した顧客 */
  public class LastVisitItem extends SetItem<Integer> {
    @Override public String getName() { return "最終来店日"; }
    @Override public String getDisplayText() { return condition + "日以上"; }
    @Override protected void load() {
      // Keeps customers whose latest trade date is on or before today minus the days: with 30, a
      // customer whose last trade was 29 days ago drops out.
      ids = session.querySet("select C.ctd_customer_id" + TRADES
          + " group by C.ctd_customer_id having max(T.trc_date)<=?", new EDate().plusDays(-condition));
    }
  }

  /** 指定日数以上前の取引に売掛残のある顧客 */
  public class ReceivableDaysItem extends SetItem<Integer> {
    @Override public String getName() { return "売掛期間"; }
    @Override public String getDisplayText() { return condition + "日以上"; }
    @Override protected void load() {
      // A customer matches when any one valid trade on or before the cutoff still has receivable
      // money above 0; distinct removes repeats.
      ids = session.querySet("select distinct C.ctd_customer_id" + TRADES
          + " and C.ctd_receivable_money>0 and T.trc_date<=?", new EDate().plusDays(-condition));
    }
  }

  /** 期間内の取引のある顧客 */
  public class TradeSpanItem extends DateSpanItem {
    private final String name;
    private final String column;

    TradeSpanItem(String name, String column) {
      this.name = name;
      this.column = column;
    }

    @Override public String getName() { return name; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      List<Object> params = new ArrayList<>();
      // toSqlCondition appends the comparison for the column and adds its values to params, so
      // params must go into querySet in that order.
      String sql = "select distinct C.ctd_customer_id" + TRADES + " and " + column + condition.toSqlCondition(params);
      ids = session.querySet(sql, params.toArray());
    }
  }

  /** 御買上期間内の取引の集計値が範囲内の顧客 */
  public class TradeSumItem extends IntSpanItem<Integer> {
    private final String name;
    private final String aggregate;
    private final String unit;
    private final String where;

    TradeSumItem(String name, String aggregate, String unit, String where) {
      // The purchase period is the parent condition; load reads it through getParentCondition.
      super(purchaseSpan);
      this.name = name;
      this.aggregate = aggregate;
      this.unit = unit;
      this.where = where;
    }

    @Override public String getName() { return name; }
    @Override public String getDisplayText() { return condition.describeWithUnit(unit); }
    @Override protected void load() {
      List<Object> params = new ArrayList<>();
      // Because the period is the parent, the count or sum only covers trades dated inside it.
      DateSpan period = getParentCondition();
      String sql = "select C.ctd_customer_id, " + aggregate + TRADES + " and T.trc_date" + period.toSqlCondition(params)
          + (where == null ? "" : " and " + where) + " group by C.ctd_customer_id having 1=1";
      // Period values go into params before the range values, matching the placeholders: for visit
      // count 3 to 5 the tail reads "having 1=1 and count(*)>=? and count(*)<=?" with 3 and 5
      // last.
      valueMap = queryMap(sql + range(aggregate, condition, params), params);
    }
  }

  /** 有効なポイント合計 */
  public class PointItem extends IntSpanItem<Integer> {
    @Override public String getName() { return "ポイント数"; }
    @Override public String getDisplayText() { return condition.describeWithUnit("ﾎﾟｲﾝﾄ"); }
    @Override protected void load() {
      CustomerReward.CustomerRewardStore store = session.getRelated(CustomerReward.class);
      // Summing per customer with the range is left to the reward store.
      valueMap = store.sumByCustomer(condition);
    }
  }

  /** 売掛残額合計 */
  public class ReceivableAmountItem extends IntSpanItem<Integer> {
    @Override public String getName() { return "売掛額"; }
    @Override public String getDisplayText() { return condition.describeWithUnit("円"); }
    @Override protected void load() {
      List<Object> params = new ArrayList<>();
      String sql = "select C.ctd_customer_id, sum(C.ctd_receivable_money)" + TRADES
          + " group by C.ctd_customer_id having 1=1" + range("sum(C.ctd_receivable_money)", condition, params);
      valueMap = queryMap(sql, params);
    }
  }

  /** 生年月日の範囲 */
  public class BirthDateItem extends DateSpanItem {
    @Override public String getName() { return "生年月日"; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      List<Object> params = new ArrayList<>();
      // Only person customers can match, since the birth day is read from the joined person.
      ids = session.querySet("select C.f_id" + CUSTOMERS + " where P.psn_birth_day" + condition.toSqlCondition(params),
          params.toArray());
    }
  }

  /** 生年の範囲 */
  public class BirthYearItem extends IntSpanItem<Integer> {
    @Override public String getName() { return "生年"; }
    @Override public String getDisplayText() { return condition.describeWithUnit("年"); }
    @Override protected void load() {
      // A new map on each load, so results of a previous condition never remain.
      valueMap = new HashMap<>();
      // The year is filtered in Java, not SQL: a birth day in 1980 with a range of 1970 to 1990
      // puts the customer in valueMap with 1980.
      for (Map.Entry<Long, EDate> e: birthDays().entrySet()) {
        int year = e.getValue().getYear();
        if (condition.contains(year)) valueMap.put(e.getKey(), year);
      }
    }
  }

  /** 誕生日（月日）の範囲 */
  public class BirthdayItem extends SetItem<MonthDaySpan> {
    @Override public String getName() { return "誕生日"; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      // Starts from an empty set, so with no birth days no customer matches.
      ids = new HashSet<>();
      for (Map.Entry<Long, EDate> e: birthDays().entrySet()) {
        // Whether a birth day falls in the span is decided by MonthDaySpan.containsDate.
        if (condition.containsDate(e.getValue())) ids.add(e.getKey());
      }
    }
  }

  /** 顧客タイプ・性別 */
  public class CustomerTypeItem extends SetItem<CustomerType> {
    @Override public String getName() { return "顧客タイプ・性別"; }
    @Override public String getDisplayText() { return condition.desc; }
    @Override public boolean isValid() { return super.isValid() && condition != CustomerType.NONE; }
    @Override protected void load() {
      // The where of the chosen constant is appended as it is.
      ids = session.querySet("select C.f_id" + CUSTOMERS + " where " + condition.where);
    }
  }

  /** 抹消タイプ */
  public class StrikeTypeItem extends SetItem<StrikeType> {
    @Override public String getName() { return "抹消タイプ"; }
    @Override public String getDisplayText() { return condition.desc; }
    @Override public boolean isValid() { return super.isValid() && condition != StrikeType.NONE; }
    @Override protected void load() {
      // coalesce takes the person's striked value and falls back to the group's when the customer
      // has no person; it is compared with the move type's ordinal.
      ids = session.querySet("select C.f_id" + CUSTOMERS + " where coalesce(P.psn_striked, G.grp_striked)=?",
          condition.moveType.ordinal());
    }
  }

  /** 地区。ノードの所在地に住む個人顧客と、所在地にある団体顧客 */
  public class AreaItem extends NodeItem {
    AreaItem() {
      super("地区範囲");
    }

    @Override protected void load() {
      // super.load leaves a map keyed by location id; it is swapped for a map keyed by customer id
      // with the same values.
      super.load();
      Map<Long, Integer> locations = valueMap;
      valueMap = new HashMap<>();
      // No locations means no customers, and both queries are skipped.
      if (locations.isEmpty()) return;
      Object[] params = { locations.keySet().toArray(new Long[0]) };
      // Person customers are placed by their household's location.
      QueryResult qr = session.queryResult("select C.f_id, H.hsh_location_id from gs_customer C"
          + " join br_person P on P.f_id=C.cst_person_id join br_household H on H.f_id=P.psn_household_id"
          + " where H.hsh_location_id in ([)", params);
      try {
        while (qr.next()) valueMap.put(qr.getObject(0), locations.get((Long)qr.getObject(1)));
      } finally {
        qr.close();
      }
      // Group customers by their own location; a customer id found by both queries keeps the
      // group's value, the later put.
      qr = session.queryResult("select C.f_id, G.grp_location_id from gs_customer C"
          + " join br_group G on G.f_id=C.cst_group_id where G.grp_location_id in ([)", params);
      try {
        while (qr.next()) valueMap.put(qr.getObject(0), locations.get((Long)qr.getObject(1)));
      } finally {
        qr.close();
      }
    }
  }

  /** 顧客ランク */
  public class RankItem extends SetItem<CustomerRank> {
    @Override public String getName() { return "顧客ランク"; }
    @Override public String getDisplayText() { return condition.crn_name; }
    @Override protected void load() {
      // Matches on the rank's id only.
      ids = session.querySet("select f_id from gs_customer where cst_rank_id=?", condition.f_id);
    }
  }

  /** 一括コンタクトの対象顧客 */
  public class ContactSetItem extends SetItem<ContactSet> {
    @Override public String getName() { return "一括コンタクト"; }
    @Override public String getDisplayText() { return condition.ccs_title; }
    @Override protected void load() {
      // A customer matches with any contact record of the set; distinct drops repeats.
      ids = session.querySet("select distinct cct_customer_id from gs_cust_contact where cct_contact_set_id=?",
          condition.f_id);
    }
  }

  /** 商品を御買上の顧客 */
  public class GoodsItem extends SetItem<Goods> {
    @Override public String getName() { return "御買上商品"; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      // Customers with at least one valid trade that has a row for the goods.
      ids = session.querySet("select distinct C.ctd_customer_id from gs_cust_trade_goods TG"
          + " join gs_cust_trade C on C.f_id=TG.ctg_cust_trade_id"
          + " where C.ctd_valid=1 and C.ctd_customer_id is not null and TG.ctg_goods_id=?", condition.f_id);
    }
  }

  /** クリップの顧客 */
  public class ClipItem extends ListItem {
    /**
     * Only the name is its own; the list handling comes from ListItem.
     */
    @Override public String getName() { return "顧客クリップ"; }
  }
}
