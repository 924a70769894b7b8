/*
 * A customer contact links a trace that carries its date and time, a customer, a contact kind and,
 * optionally, a contact set. It also holds a serial number used when it stands alone and a
 * free-form memo. Related records are resolved by id through findById. The store lists a
 * customer's contacts in the order of their trace date and time, and draws serial numbers from a
 * shared counter keyed by the table name. Deleting a contact also deletes its trace inside one
 * transaction.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.util.CounterService;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.ProgressInfo;

/**
 * 顧客コンタクト
 */
@Table2(tableName="gs_cust_contact",
  schema="顧客コンタクト",
  entityType=CustomerContact.Store.class,
  sequence="cct")
public class CustomerContact extends Record {

  /**
   * トレースID
   */
  @Column(references=Trace.class, description="トレースＩＤ", exclusive=true)
  public Long cct_trace_id;

  /**
   * 顧客ID
   */
  @Column(references=Customer.class, description="顧客ID")
  public Long cct_customer_id;

  /**
   * 顧客コンタクト集合ＩＤ（集合に属する場合）。
   * 集合に属さない場合はnull
   */
  @Column(references=ContactSet.class,
    description="顧客コンタクト集合ＩＤ（集合に属する場合）。集合に属さない場合はnull",
    nullable=true, indexed=true)
  public Long cct_contact_set_id;

  /**
   * 顧客コンタクト区分
   */
  @Column(references=CustomerContactKind.class, description="顧客コンタクト区分")
  public Long cct_contact_kind_id;

  /**
   * 個別コンタクト番号。集合でない場合のシリアル番号
   */
  @Column(description="個別コンタクト番号。集合でない場合のシリアル番号", unique=true, nullable=true)
  public Integer cct_number;

  @Column(nullable=true, description="コンタクト内容メモ", size=0)
  public String cct_memo;

  public Trace getTrace() {
    return (Trace)findById(cct_trace_id);
  }

  public Customer getCustomer() {
    return (Customer)findById(cct_customer_id);
  }

  public ContactSet getContactSet() {
    return (ContactSet)findById(cct_contact_set_id);
  }

  public CustomerContactKind getContactKind() {
    return (CustomerContactKind)findById(cct_contact_kind_id);
  }

  /**
   * Removes the contact first and then its trace, and commits only after both deletes return. If
   * either delete throws, commit is skipped and the finally block rolls the transaction back.
   */
  public void deleteCascade(Object sender) {
    Transaction savept = getSession().setSavePoint();
    try {
      delete(sender);
      getTrace().delete(sender);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  static public class Store extends com.cm55.gs.orm.Store<CustomerContact> {
    public Store(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }

    /**
     * The outer join keeps a contact in the list even when its trace row is missing, and the sort
     * goes by the trace's date and then its time.
     */
    public CustomerContact[] findByCustomer(Customer customer) {

      // 日付順に
      return getRecordsBySql((ProgressInfo)null,
        "select CCT.f_id from gs_cust_contact CCT"
        + " left outer join gs_trace TRC on TRC.f_id=cct_trace_id"
        + " where cct_customer_id=" + customer.f_id
        + " order by trc_date, trc_time"
      );
    }


    /**
     * Each call takes the next number from the counter named after this table, which suits
     * cct_number for a contact outside any set.
     */
    public int nextSequence() {
      CounterService counterHandler = InjectorHolder.get(CounterService.class);
      return counterHandler.nextNumber(getTableName());
    }
  }


}
