/*
 * Holds the incoming-stock settings: the stock depot, the allocation depot and the automatic
 * fill-up flag. Depots are kept as ids and turned into Depot objects through the session on every
 * get, so a deleted depot simply reads back as null. An older location id is still read as a
 * fallback for the allocation depot. readObject gives the flag a default for data stored before it
 * existed, and isConfigured needs both depots to resolve.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.orm.Session;
import com.cm55.util.Persistent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * 仕入取込み設定。
 */
@Persistent
public class IncomingSetting implements Serializable {
  private static final long serialVersionUID = 1L;

  /**
   * Only ids are stored; getStockDepot looks the Depot up through session.getById at each call.
   */
  private Long stock_depot_id;

  /**
   * Read only as a fallback in getAllocDepot; setAllocDepot never writes it, so older data keeps
   * resolving.
   */
  @Deprecated private Long alloc_loc_id;
  private Long alloc_depot_id;
  /**
   * A Boolean wrapper, so a value missing from older serialized data arrives as null and
   * readObject can tell it apart.
   */
  private Boolean automaticFillUp = true;

  public Depot getStockDepot(Session session) {
    return (Depot) session.getById(stock_depot_id);
  }

  /**
   * Tries alloc_depot_id first; if that resolves to nothing, it falls back to the depot of the old
   * location id, and returns null when neither resolves.
   */
  public Depot getAllocDepot(Session session) {
    Depot depot = (Depot) session.getById(alloc_depot_id);
    if (depot != null) return depot;
    if (alloc_loc_id == null) return null;
    DepotLocation loc = (DepotLocation) session.getById(alloc_loc_id);
    if (loc == null) return null;
    return loc.getDepot();
  }

  public void setStockDepot(Depot depot) {
    stock_depot_id = (depot == null ? null : depot.f_id);
  }

  public void setAllocDepot(Depot depot) {
    alloc_depot_id = (depot == null ? null : depot.f_id);
  }
  
  public boolean isAutomaticFillUp() {
    // Unboxes the flag; readObject and the primitive setter keep it non-null.
    return automaticFillUp;
  }
  
  public void setAutomaticFillUp(boolean value) {
    this.automaticFillUp = value;
  }

  // 過去から来たものは、nullになっているので、trueにする
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    if (automaticFillUp == null) automaticFillUp = true;
  }
  
  /**
   * 設定されているかどうかを返す。
   */
  public static boolean isConfigured(Session session) {
    // Needs both depots: with a stock depot set and no allocation depot or legacy location, this
    // returns false.
    IncomingSetting setting = load(session);
    if (setting.getStockDepot(session) == null) return false;
    if (setting.getAllocDepot(session) == null) return false;
    return true;
  }

  /**
   * 取り込み設定を読み込む。
   */
  public static IncomingSetting load(Session session) {
    // Settings come from the store related to DbUtil in this session, not straight from a table.
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    return prefStore.getInstance(IncomingSetting.class, true);
  }
}
