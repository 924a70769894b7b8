/*
 * Record for table gs_lending, a lending slip tying a Trace and a Customer to a unique slip
 * number, an expected return date, remarks and a nullable return date that doubles as the returned
 * mark. Its mapper numbers new slips from a counter.
 */
package com.cm55.gs.db.lending;

import com.cm55.gs.InjectorHolder;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.Counter;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.EDate;

@Table2(name="gs_lending", comment="貸出伝票",mapper=Lending.LendingMapper.class, alias="len", indexes={"1:len_expected_date","2:len_returned_date"})
public class Lending extends Record {

  /** 貸し出し時のトレース */
  @Column(references=Trace.class,comment="貸し出し時のトレース")
  public Long len_trace_id;
  
  /** 貸出番号 */
  @Column(comment="貸出番号", unique=true)
  public int len_number;
  
  /** 客ＩＤ */
  @Column(references=Customer.class,comment="貸し出し顧客")
  public Long len_customer_id;
  
  /** 備考 */
  @Column(size=0,nullable=true,comment="備考")
  public String len_remarks;
  
  /** 返却予定日 */
  @Column(comment="返却予定日")
  public EDate len_expected_date;

  /** 返却日・返却済みマーク */
  @Column(nullable=true,comment = "返却日・返却済みマーク")
  public EDate len_returned_date; 
  
  // Both getters resolve the stored ids through the session of this record.
  public Trace getTrace() {
    return getSession().getById(len_trace_id);
  }
  
  public Customer getCustomer() {
    return getSession().getById(len_customer_id);
  }
  
  
  public static class LendingMapper extends Store<Lending> {
    public LendingMapper(Session session, TableMapping mapping) {
      super(session, mapping);
    }
    
    
    @Override
    public Lending create() {
      // The base record is created first and len_number is then taken from the Counter keyed by
      // this table's name, the same scheme LendIndiv's mapper uses for its own table.
      Lending rec = super.create();
      Counter counterHandler = InjectorHolder.get(Counter.class);
      rec.len_number = counterHandler.next(getMapping().getTableName());
      return rec;
    }
  }

  

  
}
