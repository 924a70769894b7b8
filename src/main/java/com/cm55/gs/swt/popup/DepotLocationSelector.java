/*
 * Pop-up menu for choosing a depot location: one cascade per displayed depot, holding that depot's
 * locations in number order. The chosen DepotLocation goes to the callback given to show.
 */
package com.cm55.gs.swt.popup;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

public class DepotLocationSelector extends SelectionDialog<DepotLocation> {

  public DepotLocationSelector(Shell shell, Session session) {
    super(shell);
    Depot.DepotStore depotStore = (Depot.DepotStore) session.getRelated(Depot.class);
    DepotLocation.DepotLocationStore locStore =
        (DepotLocation.DepotLocationStore) session.getRelated(DepotLocation.class);
    Menu top = createTopMenu();
    for (Depot depot : depotStore.findDisplayed()) {
      DepotLocation[] locs = locStore.queryRecords(null, "dpl_depot_id=?", depot.f_id);
      Arrays.sort(locs, Comparator.comparingInt((DepotLocation l) -> l.dpl_number));
      MenuItem cascade = MessageDialogs.createCascadeMenuItem(top, depot.toString());
      Menu sub = new Menu(top);
      cascade.setMenu(sub);
      addItems(sub, locs);
    }
  }
}
