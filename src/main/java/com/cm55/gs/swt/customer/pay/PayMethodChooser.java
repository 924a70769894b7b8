/*
 * Selection dialog listing every PayMethod that the session's store returns from findAll, each
 * labeled by its pmd_name. The methods and labels arrays line up index for index, so a chosen
 * label maps back to its method.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class PayMethodChooser extends SelectionDialog<PayMethod> {

  public PayMethodChooser(Shell shell, Session session) {
    super(shell);
    PayMethod.Store methodStore = (PayMethod.Store)session.getRelated(PayMethod.class);
    final PayMethod [] methods = methodStore.getAll(null);
    String [] strings = new Converter<PayMethod, String>(String.class){
      @Override
      public String convert(PayMethod rec) {
        return rec.pmd_name;
      }
    }.toTypedArray(methods);
    addItems(createTopMenu(), methods, strings);
  }
}
