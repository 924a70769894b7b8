/*
 * The customers' payment methods in display order, for the payment method list panel; read once
 * from the payment method store. add, remove and the moves change the list; save writes each
 * method's position as its display order.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.PaymentMethod.PaymentMethodStore;
import com.cm55.gs.orm.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 支払方法一覧
 */
public class PayMethodList {

  private final PaymentMethodStore store;
  private final List<PaymentMethod> methods;

  public PayMethodList(Session session) {
    store = (PaymentMethodStore)session.getRelated(PaymentMethod.class);
    methods = new ArrayList<>(Arrays.asList(store.listAll()));
  }

  public int count() {
    return methods.size();
  }

  public PaymentMethod get(int row) {
    return methods.get(row);
  }

  /** 末尾に加え、その行を返す */
  public int add(PaymentMethod method) {
    methods.add(method);
    return methods.size() - 1;
  }

  /** 削除し、次に選択する行を返す。削除できなければ例外 */
  public int remove(int row) {
    store.delete(null, methods.get(row));
    methods.remove(row);
    return Math.min(row, methods.size() - 1);
  }

  /** 一つ上へ移動し、移動後の行を返す */
  public int moveUp(int row) {
    if (row <= 0) return row;
    methods.add(row - 1, methods.remove(row));
    return row - 1;
  }

  /** 一つ下へ移動し、移動後の行を返す */
  public int moveDown(int row) {
    if (row >= methods.size() - 1) return row;
    methods.add(row + 1, methods.remove(row));
    return row + 1;
  }

  /** 並び順を表示順序として書き込む */
  public void save() {
    for (int i = 0; i < methods.size(); i++) {
      PaymentMethod method = methods.get(i);
      if (method.cpm_display_order == i) continue;
      method.cpm_display_order = i;
      store.update(null, method);
    }
  }
}
