/*
 * The customers' payment methods in display order, for the payment method list panel; read once
 * from the payment method store.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.PaymentMethod.PaymentMethodStore;
import com.cm55.gs.orm.Session;

/**
 * 支払方法一覧
 */
public class PayMethodList {

  private final PaymentMethod[] methods;

  public PayMethodList(Session session) {
    PaymentMethodStore store = (PaymentMethodStore)session.getRelated(PaymentMethod.class);
    methods = store.listAll();
  }

  public int count() {
    return methods.length;
  }

  public PaymentMethod get(int row) {
    return methods[row];
  }
}
