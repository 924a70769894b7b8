/*
 * A way of paying a customer (bank transfer, cash ...): its name, description, the standard
 * transfer fee, and whether a paying bank must be chosen. Bills name one; a pay table is built
 * for one method.
 */
package com.cm55.gs.db.pay;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;

/**
 * 支払方法
 */
@Table2(tableName = "gs_pay_method", entityType = PayMethod.Store.class, sequence = "pmd")
public class PayMethod extends Record {

  @Column(size = 50, comment = "名称")
  public String pmd_name;

  @Column(size = 200, comment = "説明", nullable = true)
  public String pmd_desc;

  @Column(type = Integer.class, comment = "標準振込手数料")
  public GsMoney pmd_std_tr_fee = GsMoney.ZERO;

  @Column(comment = "支払元銀行が必要")
  public boolean pmd_needs_source_bank;

  @Override
  public String toString() {
    return pmd_name;
  }

  public static class Store extends com.cm55.gs.orm.Store<PayMethod> {
    public Store(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }
}
