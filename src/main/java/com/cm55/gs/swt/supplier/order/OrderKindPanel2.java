/*
 * A list chooser of supplier order kinds, filled from the kind store and labelled with each kind's
 * sok_name.
 */
package com.cm55.gs.swt.supplier.order;

import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.supplier.SupplierOrderKind.SupplierOrderKindStore;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

/**
 * 発注書種類パネル
 *
 */
public class OrderKindPanel2 extends ObjectListBase<SupplierOrderKind> {

  /**
   * コンストラクタ.
   */
  public OrderKindPanel2() {
    this(null);
  }

  /**
   * {@inheritDoc}
   * @param title タイトル
   */
  public OrderKindPanel2(String title) {
    super(false, title);
  }

  @Override
  protected void loadItems() {
    SupplierOrderKindStore kindStore = 
          (SupplierOrderKindStore)session.getStore(SupplierOrderKind.class);
    // Every kind is loaded, and labels is built from objects in the same order, so index i of both
    // arrays names the same kind.
    objects = kindStore.getAll(null);
    labels = new Converter<SupplierOrderKind, String>(String.class) {
      @Override protected String convert(SupplierOrderKind kind) {
        return kind.sok_name;
      }
    }.toTypedArray(objects);
  }
  
}
