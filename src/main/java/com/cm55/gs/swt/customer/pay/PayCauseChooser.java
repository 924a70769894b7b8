/*
 * Offers a menu of payment causes whose pyc_system is null, labelling each with its pyc_name; the
 * records and their labels go to the top menu together, index for index.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.db.pay.PayCause;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class PayCauseChooser extends SelectionDialog<PayCause>
{
  public PayCauseChooser(Shell parentControl, Session tm)
  {
    super(parentControl);
    PayCause.Store store = (PayCause.Store) tm.getStore(PayCause.class);
    PayCause[] causes = store.getWhere(null, "pyc_system is null");
    String[] strings = new String[0];
    // With no matching records the label array stays empty and the converter is never built.
    if (causes.length>0) {
      strings = new Converter<PayCause, String>(String.class) {
        @Override
        public String convert(PayCause t) {
          return t.pyc_name;
        }
      }.toTypedArray(causes);
    }
    addItems(createTopMenu(), causes, strings);
  }
}
