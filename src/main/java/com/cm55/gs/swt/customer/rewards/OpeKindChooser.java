/*
 * Selector list of every rewards operation kind, labelled by crk_name; loadItems fills the
 * parallel objects and labels arrays that ObjectListBase displays.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

public class OpeKindChooser extends ObjectListBase<CustomerRewardsOpeKind> {

  public OpeKindChooser() {
    super(null);
  }

  @Override
  protected void loadItems() {
    CustomerRewardsOpeKind.Store store =
        (CustomerRewardsOpeKind.Store) session.getRelated(CustomerRewardsOpeKind.class);
    // getAll(null) returns all kinds, and labels[i] always names objects[i] because both come from
    // this one array.
    objects = store.getAll(null);
    labels = new Converter<CustomerRewardsOpeKind, String>(String.class) {
      @Override
      public String convert(CustomerRewardsOpeKind opeKind) {
        return opeKind.crk_name;
      }
    }.toTypedArray(objects);
  }
}
