/*
 * Maps the reward-point operation table. Each row links a trace, an operation kind and a customer
 * to an amount, and the getters resolve those ids through getReferenced. The store's
 * findByCustomer returns one customer's operations ordered by their trace's date and time.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.util.ProgressInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 顧客ポイント操作。
 * ポイントの増減を行った履歴
 */
@Table2(
  tableName="gs_cust_rewards_ope",
  entityType=RewardsOperation.RewardsOperationStore.class,
  schema="顧客ポイント操作。ポイントの増減を行った履歴",
  sequence="cro"
) 
public class RewardsOperation extends Record {

  private static final Log log = LogFactory.getLog(RewardsOperation.class);

  /** トレース */
  @Column(references=Trace.class)
  public Long cro_trace_id;
  
  /** 種類 */
  @Column(references=CustomerRewardsOpeKind.class)
  public Long cro_kind_id;
  
  /** 顧客ID */
  @Column(references=Customer.class)
  public Long cro_customer_id;
  
  /** 金額 */
  @Column(type=Integer.class)
  public GsMoney cro_amount;
  
  public Trace getTrace() {return getSession().getById(cro_trace_id);}
  
  public CustomerRewardsOpeKind getKind() {return getSession().getById(cro_kind_id);}
  
  public Customer getCustomer() {return getSession().getById(cro_customer_id);}
  
  
  public static class RewardsOperationStore extends  Store<RewardsOperation> {

    public RewardsOperationStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * The trace table is joined only to sort by trc_date, then trc_time. The outer join keeps
     * operations that have no matching trace. The select returns f_id only, and getRecordsBySql
     * builds the records from those ids.
     */
    public RewardsOperation[] findByCustomer(Long customerId) {
    
      return getRecordsBySql((ProgressInfo)null, 
          "select O.f_id from gs_cust_rewards_ope O "+
          "left outer join gs_trace T on T.f_id=O.cro_trace_id " +
          "where O.cro_customer_id=" + customerId + " " +
          "order by T.trc_date,T.trc_time");
    }
    
  }
  
}
