/*
 * Builds a selection menu of every RecoveryMethod in the order findAllSorted returns them, each
 * labelled with its rmd_name. The record and label arrays share one order, so addItems pairs them
 * by index under the top menu.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.db.customer.RecoveryMethod.RecoveryMethodStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

/**
 * 回収方法選択メニュー
 */
public class NameSelectDialog extends SelectionDialog<RecoveryMethod> {

  public NameSelectDialog(Shell parent, Session session) {
    super(parent);
    RecoveryMethodStore store = (RecoveryMethodStore) session.getRelated(RecoveryMethod.class);
    RecoveryMethod[] recs = store.findAllSorted();
    String[] labels = new Converter<RecoveryMethod, String>(String.class) {
      @Override
      public String convert(RecoveryMethod e) {
        return e.rmd_name;
      }
    }.toTypedArray(recs);
    addItems(createTopMenu(), recs, labels);
  }
}
