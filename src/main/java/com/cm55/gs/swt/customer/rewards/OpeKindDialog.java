/*
 * Popup menu of every rewards operation kind, built once at construction from the session's store;
 * records and their crk_name strings go to addItems as parallel arrays.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class OpeKindDialog extends SelectionDialog<CustomerRewardsOpeKind> {

  public OpeKindDialog(Shell shell, Session session) {
    super(shell);
    CustomerRewardsOpeKind.Store store =
        (CustomerRewardsOpeKind.Store) session.getRelated(CustomerRewardsOpeKind.class);
    CustomerRewardsOpeKind[] recs = store.getAll(null);
    // Strings keep the order of recs, so menu entry i stands for recs[i].
    String[] strings = new Converter<CustomerRewardsOpeKind, String>(String.class) {
      @Override
      public String convert(CustomerRewardsOpeKind rec) {
        return rec.crk_name;
      }
    }.toTypedArray(recs);
    addItems(createTopMenu(), recs, strings);
  }
}
