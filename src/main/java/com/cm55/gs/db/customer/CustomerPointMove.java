/*
 * Maps one row of a per-customer point change table: the date and time of the change, the customer
 * it belongs to, and a signed amount held as GsMoney but declared as an Integer column. The nested
 * Store is the entity type the table annotation names, and it gives session-bound access to these
 * rows.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.YearMonth;

/**
 * The sequence name crm matches the crm_ prefix shared by every column of this record.
 */
@Table2(tableName="gs_cust_rewards_move",
  schema="顧客ポイント用入金増減レコード",
  entityType=CustomerPointMove.Store.class,
  sequence="crm")
@Deprecated
public class CustomerPointMove extends Record {

  /**
   * 操作日付
   */
  @Column(description="操作日付")
  public EDate crm_date;

  /**
   * 操作時刻
   */
  @Column(description="操作時刻")
  public ETime crm_time;

  /**
   * 顧客ID
   */
  @Column(references=Customer.class, description="顧客ID")
  public Long crm_customer_id;

  /**
   * ポイント増減データ
   */
  @Column(description="ポイント増減",type=Integer.class)
  public GsMoney crm_move;

  /**
   * Receives the session and table mapping from its caller and passes both unchanged to
   * BasicStore, which supplies all the generic record access.
   */
  public static class Store extends com.cm55.gs.orm.Store<CustomerPointMove> {
    public Store(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }
    public void validateMove(Long trace_id, Long customer_id, YearMonth month, int move) {
      assert false;
    }
  }


}
