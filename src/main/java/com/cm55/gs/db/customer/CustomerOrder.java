/*
 * Maps one customer order row: its totals, gross profit, state, and optional references to a
 * trace, customer, person in charge and sales category, which getReferenced resolves on demand.
 * Line groups live in a separate table, and getLines fetches them through the session's related
 * store. The nested store adds nothing beyond the base Store.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 受注。
 * 明細のグループは{@link CustomerOrderGroup}として、cop_sort_order順に取得する。
 */
@Table2(
  tableName = "gs_cust_order",
  entityType = CustomerOrder.TradeOrderStore.class,
  sequence = "cod"
)
public class CustomerOrder extends Record {

  private static final Logger log = LoggerFactory.getLogger(CustomerOrder.class);

  @Column(label = "トレース", refersTo = Trace.class)
  public Long cod_trace_id;

  public Trace getTrace() {
    return (Trace) getSession().getById(cod_trace_id);
  }

  @Column(label = "シリアル番号", primaryKey = true)
  public int cod_serial;

  /**
   * Starts at GsPrice.ZERO so a new order never holds a null profit; it is stored as a double
   * column.
   */
  @Column(label = "粗利", type = Double.class)
  public GsPrice cod_gross_profit = GsPrice.ZERO;

  @Column(label = "粗利率")
  public float cod_gross_profit_rate;

  @Column(label = "取引顧客", nullable = true, refersTo = Customer.class)
  public Long cod_customer_id;
  
  /** 担当者 */
  @Column(label = "担当者", nullable = true, refersTo = Person.class)
  public Long cod_in_charge_id;

  @Column(label = "販売区分", refersTo = SalesCategory.class)
  public Long cod_category_id;

  @Column(label = "受注の状態")
  private int cod_order_state;

  @Column(label = "原価合計金額(別)：原価の合計", type = Double.class, nullable = true)
  public GsPrice cod_cost_price;

  /**
   * Returns null without any lookup when no person in charge is set.
   */
  public Person getInChargePerson() {
    if (cod_in_charge_id == null) return null;
    return (Person) getSession().getById(cod_in_charge_id);
  }

  /**
   * Stores only the person's id; passing null clears the assignment.
   */
  public void setInCharge(Person person) {
    if (person == null) cod_in_charge_id = null;
    else cod_in_charge_id = person.f_id;
  }

  @Column(
    label = "定価合計金額(込)：メーカー希望価格ではなく、標準的な販売価格の合計。\n明細行ごとに切り上げた値ではないので、税込販売価格が小数点を含む場合は小数点数になる。",
    type = Double.class
  )
  public GsPrice cod_list_price = GsPrice.ZERO;

  /**
   * Defaults to zero rather than null. This total is stored as an integer column, while the list
   * and cost totals use double and may keep fractions.
   */
  @Column(label = "販売合計金額(込)：値引き後の販売価格合計", type = Integer.class)
  public GsMoney cod_sales_price = GsMoney.ZERO;

  @Column(label = "備考", size = 0, nullable = true)
  public String cod_remarks;

  /** 顧客 */
  public Customer getCustomer() {
    return (Customer) getSession().getById(cod_customer_id);
  }

  /**
   * Runs a new query on every call, selecting groups whose cop_cust_order_id equals this order's
   * f_id, ordered by cop_sort_order.
   */
  public CustomerOrderGroup[] getLines() {
    CustomerOrderGroup.CustomerOrderGroupStore groupStore = (CustomerOrderGroup.CustomerOrderGroupStore) getSession().getRelated(CustomerOrderGroup.class);
    return groupStore.getWhere(null, "cop_cust_order_id=" + f_id + " order by cop_sort_order");
  }

  public static class TradeOrderStore extends Store<CustomerOrder> {

    public TradeOrderStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }

}
