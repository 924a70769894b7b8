/*
 * Wraps a depot number and resolves it to a Depot through the session's DepotStore; the
 * no-argument constructor stores -1.
 */
package com.cm55.gs.swt.pot;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Depot.DepotStore;
import com.cm55.gs.orm.Session;

/** デポ番号クラス */
public class DepotNumber {

  /** デポ番号 */
  public final int depotNo;
  
  /** デポ番号未指定 */
  public DepotNumber() { depotNo = -1; }
  
  /** デポ番号指定 */
  public DepotNumber(int depot) {
    this.depotNo = depot;
  }
  
  /** デポ番号からデポを参照する */
  public Depot getDepot(Session ts) {
    DepotStore depotStore = (DepotStore) ts.getRelated(Depot.class);
    return depotStore.getByNumber(depotNo);
  }
  
  public boolean isValid() {
    if (depotNo == 0) return false;
    return true;
  }
  
  @Override
  public String toString() {
    // Any non-positive number, including the -1 default, prints as "---", while isValid is false
    // only for 0.
    if (depotNo <= 0) return "---";
    return "" + depotNo;
  }
  
}
