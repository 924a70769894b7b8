/*
 * Tracks stock quantities per goods and per depot in memory, so allocation can draw down and
 * restore available stock without writing to the database. getSlot builds one GoodsSlot per goods
 * id the first time it is asked for, reading that goods' depot inventory rows once. Each slot
 * holds one DepotAvailability per depot, with an inventory figure and an available figure. The
 * outer methods find the slot and depot entry, then call extract, restore or deduct on it. reset
 * sets every cached available back to its inventory, and hasShortage reports whether any
 * extraction has pushed an available figure below zero.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 有効在庫の管理。　入荷や販売などにより、この値は変化する。
 */
public class StockAvailability {

  private static final Logger log = LoggerFactory.getLogger(StockAvailability.class);

  private Session session;

  /**
   * Cache of slots keyed by goods id. Entries are only ever added, so reset keeps every slot and
   * depot entry that has been loaded.
   */
  private Map<Long, GoodsSlot> goodsMap = new HashMap<>();

  public StockAvailability(Session session) {
    this.session = session;
  }

  /**
   * The first call for an id runs a query to build the slot; later calls return the same slot, so
   * changes made through it persist between calls.
   */
  public GoodsSlot getSlot(Long goodsId) {
    GoodsSlot gs = goodsMap.get(goodsId);
    if (gs != null) {
      return gs;
    }
    gs = new GoodsSlot(goodsId);
    goodsMap.put(goodsId, gs);
    if (log.isTraceEnabled())
      log.trace("get " + goodsId);
    return gs;
  }
  
  public GsQuantity getInventory(Long goodsId, Long depotId) {
    return getSlot(goodsId).getAvail(depotId).inventory;
  }
  
  /**
   * Adds q to both inventory and available of the depot entry, creating a zero entry first if the
   * depot had no row. For example, inventory 5 and available 2, plus 3, become 8 and 5.
   */
  public void addInventory(Long goodsId, Long depotId, GsQuantity q) {
    DepotAvailability d = getSlot(goodsId).getAvail(depotId);
    d.deduct(q);
  }
  
  /** 現在の有効在庫を取得する。 */
  public GsQuantity getAvailable(Long goodsId, Long depotId) {
    return getSlot(goodsId).getAvail(depotId).available;
  }

  /**
   * 有効在庫の減算。変化する値は初期値　inventory　ではなく、各 available フィールドである。
   */
  public void extractAvailable(Long goodsId, Long depotId, GsQuantity q) {
    // Only available shrinks, and it may go below zero. With inventory 10, extracting 4 and then 7
    // leaves available at -1, which hasShortage then reports.
    getSlot(goodsId).getAvail(depotId).extract(q);
  }

  /**
   * 有効在庫の加算 (戻し)。 これにより、 available フィールドが戻される。
   * inventory は変更されない。
   */
  public void appendAvailable(Long goodsId, Long depotId, GsQuantity q) {
    // With inventory 10, extracting 4 and then restoring 4 brings available back to 10. When
    // assertions are enabled, restoring past inventory fails the check in restore.
    getSlot(goodsId).getAvail(depotId).restore(q);
  }

  /**
   * 指定商品の、倉庫別有効在庫を取得する。
   */
  public DepotAvailability[] getDepotAvails(Long goodsId) {
    return getSlot(goodsId).getPositiveAvails();
  }

  /**
   * マイナス在庫があるか確認。 ある時は true。
   */
  public boolean hasShortage() {
    // Only slots already in the cache are checked; goods that were never touched are not queried.
    for (GoodsSlot gs : goodsMap.values()) {
      if (gs.hasNegative()) {
        return true;
      }
    }
    return false;
  }

  /**
   * 在庫を初期状態にリセット。
   */
  public void reset() {
    // Quantities added through addInventory survive a reset, because they were added to inventory
    // as well as to available.
    for (GoodsSlot gs : goodsMap.values()) {
      gs.reset();
    }
  }

  /**
   * Writes one trace line per cached goods, followed by its depot lines with two more spaces of
   * indent. Each goods and depot name is fetched through the session.
   */
  public void logAvailability(String pfx, Logger log) {
    for (Map.Entry<Long, GoodsSlot> e: goodsMap.entrySet()) {
      Goods goods = session.getById(e.getKey());
      GoodsSlot slot = e.getValue();
      log.trace(pfx + goods.getFullName());
      slot.logAvails(pfx+"  ", log);
    }
  }
  
  /**
   * 商品ごとの在庫配分を管理するためのクラス。  SQLにより配分可能な在庫数量を取得し、キャッシュとして保存しておくためのクラス。
   */
  public class GoodsSlot {

    private Long goodsId;

    /** 倉庫別の在庫状況。 */
    private Map<Long, DepotAvailability> depotAvails;

    public void logAvails(String pfx, Logger log) {
      for (Map.Entry<Long, DepotAvailability> e: depotAvails.entrySet()) {
        Depot depot = session.getById(e.getKey());
        DepotAvailability da = e.getValue();
        log.trace(pfx + depot.dpt_name + " :"+ da);
      }
      
    }
    
    private GoodsSlot(Long goodsId) {
      this.goodsId = goodsId;

      // 倉庫に関するストア
      Depot.DepotStore ds = session.getRelated(Depot.class);
      depotAvails = new HashMap<>();

      // Reads every depot inventory row for this goods. Rows with zero quantity are kept as
      // entries and negative ones are dropped; a depot with no row gets a zero entry later through
      // getAvail.
      QueryResult qr = session.queryResult(
          "select div_depot_id,div_quantity from gs_depot_inventory where div_goods_id=" + goodsId);
      try {
        while (qr.next()) {

          Long depotId = qr.getObject(0); 

          // 当該商品の在庫数を取得する。
          GsQuantity invQty = new GsQuantity(qr.getNumber(1));

          // マイナス在庫はないのと同じなので除外
          if (invQty.isNegative()) {
            continue;
          }

          depotAvails.put(depotId, new DepotAvailability(this, depotId, invQty));
        }
      } finally {
        // Closing in finally releases the result even when reading a row or building an entry
        // throws.
        qr.close();
      }
    }

    /**
     * マイナス在庫が存在するかどうかを返す。
     */
    public boolean hasNegative() {
      for (DepotAvailability a : depotAvails.values()) {
        if (a.available.isNegative()) {
          return true;
        }
      }
      return false;
    }

    /**
     * 初期在庫に戻す。
     */
    private void reset() {
      for (DepotAvailability a : depotAvails.values()) {
        a.reset();
      }
    }

    /**
     * An unknown depot gets a zero entry that is stored, so a later extract on it drives available
     * below zero rather than failing.
     */
    private DepotAvailability getAvail(Long depotId) {
      DepotAvailability da = depotAvails.get(depotId);
      if (da != null) {
        return da;
      }
      da = new DepotAvailability(this, depotId, GsQuantity.ZERO);
      depotAvails.put(depotId, da);
      return da;
    }

    /** 残のある物のみを取得する */
    private DepotAvailability[] getPositiveAvails() {
      ArrayList<DepotAvailability> list = new ArrayList<>();
      for (DepotAvailability a : depotAvails.values()) {
        if (!a.available.isPositive()) {
          continue;
        }
        list.add(a);
      }
      DepotAvailability[] instances = list.toArray(new DepotAvailability[0]);
      // Entries whose available is zero or below are left out. Sorting goes through compareTo,
      // which loads both Depot records through the session on each comparison and orders by
      // ascending depot number.
      Arrays.sort(instances);
      return instances;
    }

    private String[] describeAvails() {
      DepotAvailability[] avails = getPositiveAvails();
      String[] strs = new String[avails.length];
      for (int i = 0; i < strs.length; i++) {
        strs[i] = avails[i].toString();
      }
      return strs;
    }
  }

  /**
   * 倉庫ごとの各種商品数の管理。
   */
  public class DepotAvailability implements Comparable<DepotAvailability> {
    private GoodsSlot goodsSlot;
    private Long depotId;

    /**
     * 初期在庫。DBから取得したもの、あるいは入荷などで、新規に加算したものが記録されている。
     */
    private GsQuantity inventory;

    /**
     * 有効在庫。　在庫であるが、各種の商品の出庫などのために、引き当てられている。 出庫されれば、実質的にこの数だけ在庫が減る。従って、この数だけが変化する可能性がある。
     */
    private GsQuantity available;

    /**
     * Both figures start at q, so a new entry has nothing extracted yet.
     */
    private DepotAvailability(GoodsSlot goodsSlot, Long depotId, GsQuantity q) {
      assert goodsSlot != null;
      assert depotId != null;
      if (log.isTraceEnabled())
        log.trace(new StringBuilder().append("DepotAvail ").append(depotId).append(",").append(q).toString());
      this.goodsSlot = goodsSlot;
      this.depotId = depotId;
      this.inventory = q;
      this.available = q;
    }

    private void reset() {
      available = inventory;
    }
    
    public String getDescription() {
      return getDepot().describeLocations(goodsSlot.goodsId);
    }
    
    private void deduct(GsQuantity q) {
      inventory = inventory.add(q);
      available = available.add(q);
      
    }
    
    /** 有効在庫の削減 */
    private void extract(GsQuantity q) {
      available = available.subtract(q);
      if (log.isTraceEnabled())
        log.trace(new StringBuilder().append("DepotLocAvail.extract ").append(q).append(",").append(available).toString());
    }

    /** 有効在庫の回復。 inventoryの減算はできない。 */
    private void restore(GsQuantity q) {

      available = available.add(q);

      // 有効在庫は inventory を超えてはならない。
      assert available.compareTo(inventory) <= 0;
      if (log.isTraceEnabled())
        log.trace(new StringBuilder().append("DepotLocAvail.append ").append(q).append(",").append(available).toString());
    }

    public Depot getDepot() {
      return session.getById(depotId);
    }

    public GsQuantity getInventory() {
      return inventory;
    }

    public GsQuantity getAvailable() {
      return available;
    }

    @Override
    public int compareTo(DepotAvailability o) {
      return getDepot().dpt_number - o.getDepot().dpt_number;
    }

    @Override
    public String toString() {
      return new StringBuilder().append("inv:").append(inventory).append(", avail:").append(available).toString();
    }
  }

  /**
   * 商品ごとの配分結果。
   */
  public static class Allocation {

    /** 要求されていた有効在庫数 */
    public GsQuantity desired = GsQuantity.ZERO;

    /** 現在配分された有効在庫数 */
    public GsQuantity allocated = GsQuantity.ZERO;

    /**
     * Depot entries in the order they were added; the share taken from availList.get(i) is
     * allocList.get(i).
     */
    public ArrayList<DepotAvailability> availList = new ArrayList<>();

    /** 配分された有効在庫数の内訳 */
    public ArrayList<GsQuantity> allocList = new ArrayList<>();

    private Allocation(GsQuantity desired) {
      this.desired = desired;
    }
    
    /** 
     * 各倉庫の有効在庫、およびそれから何個が配分されているか、を追加する。
     */
    private void add(DepotAvailability avail, GsQuantity alloc) {
      // Keeps availList and allocList aligned by index, with allocated as the sum of the shares.
      // For example, desired 5 with add(A,3) and add(B,2) gives allocated 5. The assertion only
      // checks one depot's share against that depot's current available.
      assert avail.available.compareTo(alloc) >= 0;

      availList.add(avail);
      allocList.add(alloc);
      allocated = allocated.add(alloc);
    }
  }
}
