/*
 * The amount of one payment method in a register collection, stored in gs_regi_coll_slot: the
 * balance the register had calculated and the amount actually collected.
 */
package com.cm55.gs.db.register;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * レジ回収金種
 */
@Table2(tableName="gs_regi_coll_slot", entityType=RegisterCollectSlot.RegisterCollectSlotStore.class, sequence="rcs", comment="レジ回収金種")
public class RegisterCollectSlot extends Record {

  @Column(ref=RegisterCollection.class, comment="回収", indexed=true)
  public Long rcs_collection_id;

  @Column(ref=PaymentMethod.class, comment="金種")
  public Long rcs_method_id;

  @Column(comment="計算上の残高", type=Integer.class)
  public GsMoney rcs_calculated = GsMoney.ZERO;

  @Column(comment="回収額", type=Integer.class)
  public GsMoney rcs_collected = GsMoney.ZERO;

  public PaymentMethod getMethod() {
    return getSession().getById(rcs_method_id);
  }

  public static class RegisterCollectSlotStore extends Store<RegisterCollectSlot> {
    public RegisterCollectSlotStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
