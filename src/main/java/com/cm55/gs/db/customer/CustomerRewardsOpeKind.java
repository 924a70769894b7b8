/*
 * Record for a named kind of customer rewards operation, holding only a name of up to 128
 * characters, with a plain store that adds nothing to BasicStore.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

@Table2(tableName="gs_cust_rewards_ope_kind",
entityType=CustomerRewardsOpeKind.Store.class,
sequence="crk"
)
public class CustomerRewardsOpeKind extends Record {
  
  @Column(size=128)
  public String crk_name;
  
  /**
   * The name alone is the display text, so a record whose name was never set yields null here.
   */
  @Override
  public String toString() {
    return crk_name;
  }
  
  public static class Store extends com.cm55.gs.orm.Store<CustomerRewardsOpeKind> {

    public Store(Session session, TableMapping tableMapping) {
      super(session, tableMapping);
    }
    
  }
  
}
