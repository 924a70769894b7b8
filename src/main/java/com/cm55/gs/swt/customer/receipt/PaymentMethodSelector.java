/*
 * Lists every payment method from the session's PaymentMethodStore as a selectable object,
 * labelled by cpm_name.
 */
package com.cm55.gs.swt.customer.receipt;

import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

public class PaymentMethodSelector extends ObjectListBase<PaymentMethod> {

  public PaymentMethodSelector(String title) {
    super(title);
  }

  @Override  
  protected void loadItems() {
    PaymentMethod.PaymentMethodStore methodStore = (PaymentMethod.PaymentMethodStore)session.getRelated(PaymentMethod.class);
    objects =  methodStore.listAll();
    // labels is built from objects in the same order, so labels[i] names objects[i].
    labels = new Converter<PaymentMethod, String>(String.class) {
      @Override
      public String convert(PaymentMethod pm) {
        return pm.cpm_name;
      }
    }.toTypedArray(objects);;
    
  }

}
