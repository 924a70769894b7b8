/*
 * Builds a selection dialog of the depots the store reports as displayed, labelling each one by
 * its dpt_name. Records and labels are passed in the same order, so the label at index i belongs
 * to the record at index i.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class DepotSelectDialog extends SelectionDialog<Depot> {

  public DepotSelectDialog(Shell shell, Session session) {
    super(shell);
    
    Depot.DepotStore store = (Depot.DepotStore) session.getRelated(Depot.class);
    Depot[] recs = store.findDisplayed();
    
    Converter<Depot, String> converter = new Converter<Depot, String>(String.class) {
      @Override
      public String convert(Depot depot) {
        return depot.dpt_name;
      }
    };
    
    String[] labels = converter.toTypedArray(recs);
    
    addItems(createTopMenu(), recs, labels);
  }

}
