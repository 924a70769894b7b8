/*
 * Menu of the locations of one depot, arranged by that depot's class tree as LocationMenu2 arranges
 * them for every depot: class nodes become cascades and each DepotLocation a push item. The depot
 * stays readable so a caller can keep the menu while its depot is unchanged and dispose it otherwise.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;

import org.eclipse.swt.widgets.Shell;

/**
 * 一つのデポの、クラスで分類された場所のメニュー。
 */
public class LocationMenu extends TreeMenu<DepotLocation> {

  public final Depot depot;

  public LocationMenu(Shell parent, Depot depot) {
    super(parent);
    this.depot = depot;
    TreeNodeWrapper root = new TreeNodeWrapper(depot);
    LocationMenu2.addLocationNodes(depot.getSession(), root, depot.getClassTree());
    populate(root, new TreeNodeWrapper.Filter() {
      @Override
      public boolean accept(Object object) {
        return object instanceof DepotLocation;
      }
    }, false);
  }
}
