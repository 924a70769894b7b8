/*
 * Builds a selection dialog that lists every depot in the store, labelled by dpt_name, under the
 * top menu.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class DepotListDialog extends SelectionDialog<Depot> {
  public DepotListDialog(Shell parent, Session queries) {
    super(parent);
    // getAll(null) loads the whole store here, unlike the displayed-only lists in this package.
    Depot[] depots = ((Depot.DepotStore) queries.getStore(Depot.class)).getAll(null);
    
    String [] labels = new Converter<Depot, String>(String.class) {
      @Override
      public String convert(Depot from) {
        return from.dpt_name;
      }
    }.toTypedArray(depots);
    addItems(createTopMenu(), depots, labels);
  }
}
