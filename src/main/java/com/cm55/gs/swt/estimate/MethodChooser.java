/*
 * Fills an ObjectListBase with every recovery method from the store, labelled by rmd_name, as
 * index-aligned objects and labels arrays.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

/**
 * 回収方法の選択ダイアログです。
 *
 */
public class MethodChooser extends ObjectListBase<RecoveryMethod> {
    /**
     * noneSelection is passed straight to the base; the title-only constructor fixes it to false.
     */
    public MethodChooser(boolean noneSelection, String title) { super(noneSelection, title); }
    public MethodChooser(String title) { super(false, title); }

  @Override
  protected void loadItems() {
    RecoveryMethod.RecoveryMethodStore store = (RecoveryMethod.RecoveryMethodStore) session.getStore(RecoveryMethod.class);    
    this.objects = store.getAll(null);
    this.labels = new Converter<RecoveryMethod, String>(String.class) {
      public String convert(RecoveryMethod m) { return m.rmd_name; }}
    .toTypedArray(objects);
  }
          
}
