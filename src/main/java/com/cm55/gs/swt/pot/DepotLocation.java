/*
 * Holds a depot number and a location number and resolves the depot through the session's depot
 * store. isValid and toString treat only depot number 0 as empty; for example, depot 3 with
 * location 12 prints "3-12".
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Session;

/**
 * デポ番号とロケーション番号をあらわす。
 */
public class DepotLocation {
  public final int depotNo;
  public final int location;

  public DepotLocation() {
    depotNo = -1;
    location = -1;
  }

  public DepotLocation(int depotNo, int location) {
    this.depotNo = depotNo;
    this.location = location;
  }

  public Depot getDepot(Session session) {
    Depot.DepotStore depotStore = (Depot.DepotStore) session.getStore(Depot.class);
    return depotStore.getByNumber(depotNo);
  }

  /**
   * Returns null when no depot has this number; otherwise builds a location record with an empty
   * second argument.
   */
  public com.cm55.gs.db.server.DepotLocation getLocationRecord(Session session) {
    Depot depot = getDepot(session);
    if (depot == null) return null;
    return depot.createLocation(location, "");
  }

  public boolean isValid() {
    if (depotNo != 0) return true;
    return false;
  }

  @Override public String toString() {
    if (depotNo == 0) return "----";
    return depotNo+"-"+location;
  }
}
