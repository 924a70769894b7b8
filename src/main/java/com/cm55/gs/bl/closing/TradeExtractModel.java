/*
 * The trade search conditions of the trade extract screen, as a ConditionItemList over
 * CustomerTrade ids: each public field is one condition item that the screen sets with
 * setCondition, and each item's load() reads the ids of the valid trades (ctd_valid=1) matching
 * its own condition. The sales amount, gross profit and gross profit rate items take the sales
 * period as their parent, so they count only when a period is given and look only inside it.
 * Listeners get ConditionItemList.ItemEvent after each change.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerTrade.TradeState;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 取引抽出条件
 */
public class TradeExtractModel extends ConditionItemList {

  /** 取引と、そのトレースを結ぶfrom句 */
  private static final String FROM =
      " from gs_cust_trade C left outer join gs_trace T on T.f_id=C.ctd_trace_id where C.ctd_valid=1";

  /** 完了タイプ。ボタンの順は序数の順 */
  public static enum CompletedType {
    /**
     * NONE means no condition: the two item classes that use these enums make the item invalid for
     * NONE. FIXED selects trades in TradeState.FIXED and COMPLETED selects trades in
     * TradeState.COMPLETED.
     */
    NONE("指定無し"), FIXED("進行中"), COMPLETED("完了");

    public final String desc;

    /**
     * Built in declaration order, so LABELS[i] is the label of the constant with ordinal i. A new
     * constant must be added here too, or the buttons and ordinals stop matching.
     */
    public static final String[] LABELS = { NONE.desc, FIXED.desc, COMPLETED.desc };

    CompletedType(String desc) {
      this.desc = desc;
    }
  }

  /** 売掛タイプ。ボタンの順は序数の順 */
  public static enum CreditType {
    /**
     * CASH selects trades with no recovery method and CREDIT selects trades that have one; NONE
     * turns the item off through CreditTypeItem.isValid.
     */
    NONE("指定無し"), CASH("現金"), CREDIT("掛売");

    public final String desc;

    public static final String[] LABELS = { NONE.desc, CASH.desc, CREDIT.desc };

    CreditType(String desc) {
      this.desc = desc;
    }
  }

  public final GoodsItem goods = new GoodsItem();
  /**
   * IdsItem.load passes the chosen goods ids as one Long[] parameter for the ([) marker. The query
   * returns the ids of the valid trades that hold any of those goods, each trade once.
   */
  public final IdsItem goodsIds = new IdsItem("複数商品",
      "select distinct ctg_cust_trade_id from gs_cust_trade_goods G"
      + " left outer join gs_cust_trade C on C.f_id=G.ctg_cust_trade_id"
      + " where C.ctd_valid=1 and G.ctg_goods_id in ([)");
  /**
   * Both customer items share one class. Only the related flag differs: with it, load also takes
   * in the ids the customer store reports as related to the chosen customer.
   */
  public final CustomerItem customer = new CustomerItem("単一顧客", false);
  public final CustomerItem customerGroup = new CustomerItem("顧客世帯・グループ", true);
  public final IdsItem customerIds = new IdsItem("複数顧客",
      "select f_id from gs_cust_trade where ctd_valid=1 and ctd_customer_id in ([)");
  public final CompletedTypeItem completedType = new CompletedTypeItem();
  public final CreditTypeItem creditType = new CreditTypeItem();
  /**
   * This item has no parent, so it looks at every valid trade whatever the sales period. A scale
   * of 1 compares the screen value unchanged.
   */
  public final RangeItem creditBalance = new RangeItem("売掛残額", "C.ctd_receivable_money", "円", 1);
  public final StaffItem staff = new StaffItem();
  public final TerminalItem terminal = new TerminalItem();
  public final SalesPeriodItem salesPeriod = new SalesPeriodItem();
  /**
   * These three items take salesPeriod as parent. Their load therefore restricts the range to
   * trades whose trace date lies in that period.
   */
  public final RangeItem salesAmount = new RangeItem(salesPeriod, "販売額", "C.ctd_sales_price", "円", 1);
  public final RangeItem grossProfit = new RangeItem(salesPeriod, "粗利額", "C.ctd_gross_profit", "円", 1);
  public final RangeItem grossProfitRate =
      new RangeItem(salesPeriod, "粗利率", "C.ctd_gross_profit_rate", "％", 1);

  public TradeExtractModel(Session session) {
    super(session);
    setAllItems(new Item[] { goods, goodsIds, customer, customerGroup, customerIds, completedType,
        creditType, creditBalance, staff, terminal, salesPeriod, salesAmount, grossProfit,
        grossProfitRate });
  }

  /** 単一商品を含む取引 */
  public class GoodsItem extends SetItem<Goods> {
    @Override public String getName() { return "単一商品"; }
    @Override public String getDisplayText() { return condition.toString(); }
    /**
     * distinct is needed because one trade can have several lines of the same goods. The join to
     * gs_cust_trade keeps only lines of valid trades.
     */
    @Override protected void load() {
      ids = session.querySet("select distinct ctg_cust_trade_id from gs_cust_trade_goods G"
          + " left outer join gs_cust_trade C on C.f_id=G.ctg_cust_trade_id"
          + " where C.ctd_valid=1 and G.ctg_goods_id=?", condition.f_id);
    }
  }

  /** ID集合による条件。空集合は該当無し */
  public class IdsItem extends SetItem<Set<Long>> {
    private final String name;
    private final String sql;

    IdsItem(String name, String sql) {
      this.name = name;
      this.sql = sql;
    }

    @Override public String getName() { return name; }
    @Override public String getDisplayText() { return condition.size() + "件"; }
    @Override protected void load() {
      // An empty selection gives an empty id set without querying, so it matches no trade rather
      // than sending an empty in-list.
      if (condition.isEmpty()) ids = new HashSet<>();
      else ids = session.querySet(sql, new Object[] { condition.toArray(new Long[0]) });
    }
  }

  /** 顧客の取引。世帯・グループ指定ではその家族或いは同一グループの顧客の取引も含む */
  public class CustomerItem extends SetItem<Customer> {
    private final String name;
    private final boolean related;

    CustomerItem(String name, boolean related) {
      this.name = name;
      this.related = related;
    }

    @Override public String getName() { return name; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      // The set starts with the chosen customer's own id. A HashSet drops it again if
      // getRelatedIds also returns it, so the array bound to ([) holds no duplicates.
      Set<Long> customerIds = new HashSet<>();
      customerIds.add(condition.f_id);
      if (related) {
        Customer.CustomerStore store = session.getRelated(Customer.class);
        customerIds.addAll(store.getRelatedIds(condition.f_id));
      }
      ids = session.querySet("select f_id from gs_cust_trade where ctd_valid=1 and ctd_customer_id in ([)",
          new Object[] { customerIds.toArray(new Long[0]) });
    }
  }

  /** 完了タイプ */
  public class CompletedTypeItem extends SetItem<CompletedType> {
    @Override public String getName() { return "完了タイプ"; }
    @Override public String getDisplayText() { return condition.desc; }
    /**
     * NONE is treated as no condition, so the item is valid only for FIXED or COMPLETED.
     */
    @Override public boolean isValid() { return super.isValid() && condition != CompletedType.NONE; }
    @Override protected void load() {
      // Only COMPLETED selects TradeState.COMPLETED; any other value selects TradeState.FIXED. The
      // state is bound by its ordinal, matching how ctd_trade_state is compared.
      TradeState state = condition == CompletedType.COMPLETED ? TradeState.COMPLETED : TradeState.FIXED;
      ids = session.querySet("select f_id from gs_cust_trade where ctd_valid=1 and ctd_trade_state=?",
          state.ordinal());
    }
  }

  /** 売掛タイプ。掛売は回収方法のある取引 */
  public class CreditTypeItem extends SetItem<CreditType> {
    @Override public String getName() { return "売掛タイプ"; }
    @Override public String getDisplayText() { return condition.desc; }
    @Override public boolean isValid() { return super.isValid() && condition != CreditType.NONE; }
    @Override protected void load() {
      // The test is written into the SQL text, not bound. CREDIT gives "is not null" and any other
      // value gives "is null", so CASH finds trades with no recovery method.
      ids = session.querySet("select f_id from gs_cust_trade where ctd_valid=1 and ctd_recovery_method_id is "
          + (condition == CreditType.CREDIT ? "not null" : "null"));
    }
  }

  /** スタッフ */
  public class StaffItem extends SetItem<Staff> {
    @Override public String getName() { return "スタッフ"; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      // FROM joins each trade to its trace, so the staff and terminal compared are the ones
      // recorded on the trade's trace, not on its lines.
      ids = session.querySet("select C.f_id" + FROM + " and T.trc_staff_id=?", condition.f_id);
    }
  }

  /** 端末 */
  public class TerminalItem extends SetItem<Terminal> {
    @Override public String getName() { return "端末"; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      ids = session.querySet("select C.f_id" + FROM + " and T.trc_terminal_id=?", condition.f_id);
    }
  }

  /** 売上期間 */
  public class SalesPeriodItem extends DateSpanItem {
    @Override public String getName() { return "売上期間"; }
    @Override public String getDisplayText() { return condition.toString(); }
    @Override protected void load() {
      List<Object> params = new ArrayList<>();
      // toSqlCondition returns the comparison text for the date column and adds its bound values
      // to params. params is therefore converted to an array only after the SQL is built.
      String sql = "select C.f_id" + FROM + " and T.trc_date" + condition.toSqlCondition(params);
      ids = session.querySet(sql, params.toArray());
    }
  }

  /**
   * 値の範囲による条件。親（売上期間）があればその期間内の取引に限る。
   * 画面の値をscaleで割った値を列と比較する。
   */
  public class RangeItem extends SetItem<IntSpan> {
    private final String name;
    private final String column;
    private final String unit;
    private final double scale;

    RangeItem(String name, String column, String unit, double scale) {
      this.name = name;
      this.column = column;
      this.unit = unit;
      this.scale = scale;
    }

    /**
     * Passing the parent to super makes parentItem non-null, which is what makes load add the
     * period restriction.
     */
    RangeItem(Item<?> parent, String name, String column, String unit, double scale) {
      super(parent);
      this.name = name;
      this.column = column;
      this.unit = unit;
      this.scale = scale;
    }

    @Override public String getName() { return name; }
    @Override public String getDisplayText() { return condition.describeWithUnit(unit); }
    /**
     * An open span is not accepted as a condition, so a range item counts only when the span is
     * not open.
     */
    @Override public boolean isValid() { return super.isValid() && !condition.isOpen(); }
    @Override protected void load() {
      List<Object> params = new ArrayList<>();
      StringBuilder sql = new StringBuilder("select C.f_id").append(FROM);
      // The period's values go into params before the range bounds, matching the order of the ?
      // marks in the SQL.
      if (parentItem != null) {
        DateSpan period = getParentCondition();
        sql.append(" and T.trc_date").append(period.toSqlCondition(params));
      }
      // Either bound may be null, giving a one-sided range such as ">= start" only. The bound is
      // divided by scale as a double: a screen value of 5000 with scale 1 is bound as 5000.0, and
      // with scale 100 it would be 50.0.
      if (condition.getStart() != null) {
        sql.append(" and ").append(column).append(">=?");
        params.add(condition.getStart() / scale);
      }
      if (condition.getEnd() != null) {
        sql.append(" and ").append(column).append("<=?");
        params.add(condition.getEnd() / scale);
      }
      ids = session.querySet(sql.toString(), params.toArray());
    }
  }
}
