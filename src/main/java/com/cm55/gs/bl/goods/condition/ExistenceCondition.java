/*
 * The condition of the location-existence search of the goods extraction: a depot, whether the
 * goods have stock there, and whether they have no, one or several locations there.
 */
package com.cm55.gs.bl.goods.condition;

import com.cm55.gs.db.server.Depot;

/**
 * ロケ存在検索の条件
 *
 */
public class ExistenceCondition {
  /**
   * depot names the depot to test, inventory picks stocked versus unstocked goods, and locCount
   * picks zero, one, or several locations.
   */
  private final Depot depot;
  private final boolean inventory;
  private final int locCount;

  /**
   * Default condition: stocked goods with several locations and no depot chosen.
   */
  public ExistenceCondition() {
    this.depot = null;
    this.inventory = true;
    this.locCount = 2;
  }
  public ExistenceCondition(Depot depot, boolean inventory, int locCount) {
    this.depot = depot;
    this.inventory = inventory;
    this.locCount = locCount;
  }
  public Depot getDepot() {
    return depot;
  }
  public boolean hasInventory() {
    return inventory;
  }
  public int getLocCount() {
    return locCount;
  }
  public String toString() {
    StringBuilder s = new StringBuilder();
    s.append("デポ：" + (depot == null ? "" : depot.dpt_name) + " ");
    s.append((inventory ? "在庫有" : "在庫無") + " ");
    // 0 and 1 have their own captions; any other value, including 2 or more, is shown as
    // multiple locations.
    switch (locCount) {
      case 0:
        s.append("ロケ無し");
        break;
      case 1:
        s.append("ロケ単数");
        break;
      default:
        s.append("ロケ複数");
        break;
    }
    return s.toString();
  }
}
