/*
 * Offers every customer contact kind from the session's store as a choice. loadObjects fills
 * objects from the store, then builds the labels array by converting those objects, using each
 * kind's cck_name as its label.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class ContactKindSelector extends ObjectListBase<CustomerContactKind> {
  
  private static final Logger logger = LoggerFactory.getLogger(ContactKindSelector.class);
        
  public ContactKindSelector(boolean none) {
    super(none, "顧客コンタクト区分");
  }

  @Override
  protected void loadObjects() {
    CustomerContactKind.Store store = session.getStore(CustomerContactKind.class);
    objects = store.getAll(null);
    labels = new Converter<CustomerContactKind,String>(String.class) {
      @Override
      public String convert(CustomerContactKind rec) {
        return rec.cck_name;
      }
    }.toTypedArray(objects);
  }
}
