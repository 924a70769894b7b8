/*
 * Keeps a live stock summary for one goods item: total stock, total allocation, incoming and
 * reserved quantities, effective stock, and a per-depot breakdown. The constructor subscribes
 * reset to data-change events from the depot inventory, allocation, supplier order and order chain
 * stores, then runs reset once to fill every field. Each later change recomputes everything from
 * the database. It then dispatches a ResetListener event on this bus, so holders of the public
 * fields should re-read them after that event.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Event2;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class InventorySummary extends EventBus {

  private static final Logger logger = LoggerFactory.getLogger(InventorySummary.class);

  /** 各スロットの情報 */
  public class DepotSlot {
    /**
     * Holds one depot's summed stock and allocation for the summary's goods. loadSlots stores a
     * missing sum as zero, never null.
     */
    public final Long depotId;
    public final GsQuantity inventory;
    public final GsQuantity allocated;

    private DepotSlot(Long depotId, GsQuantity inventory, GsQuantity allocated) {
      this.depotId = depotId;
      this.inventory = inventory;
      this.allocated = allocated;
    }

    public Depot getDepot() {
      // The depot is resolved by ID through the enclosing summary's session.
      return (Depot) session.getById(depotId);
    }
  }

  /**
   * イベント：リセット
   */
  public static class ResetListener {

  }

  /**
   * コンストラクタ
   * 
   * @param session データアクセスセッション
   * @param goodsId 対象とする商品
   */
  public InventorySummary(Session session, Long goodsId) {

    this.session = session;
    this.goodsId = goodsId;

    // 必要なクラスに変更リスナーを追加する

    // デポ毎の実在庫数
    DepotInventory.DepotInventoryStore invStore = (DepotInventory.DepotInventoryStore) session.getRelated(DepotInventory.class);
    invStore.addListener(Event2.class, this, "reset");

    // デポ毎の在庫引当数
    InventoryAllocation.InventoryAllocationStore saStore = (InventoryAllocation.InventoryAllocationStore) session.getRelated(InventoryAllocation.class);
    saStore.addListener(Event2.class, this, "reset");

    // 発注したが未入荷の数量
    SuppOrderGoods.Store stgStore = (SuppOrderGoods.Store) session.getRelated(SuppOrderGoods.class);
    stgStore.addListener(Event2.class, this, "reset");

    // 子注文オーダー品
    OrderChain.OrderChainFinder cogStore = (OrderChain.OrderChainFinder) session.getRelated(OrderChain.class);
    cogStore.addListener(Event2.class, this, "reset");

    // The first reset runs while initialized is still false, so construction fills the fields
    // without dispatching an event.
    reset();

    initialized = true;
  }


  protected Session session;

  /** 商品ID。この商品に関するサマリー */
  protected Long goodsId;

  /** 有効在庫。実在庫＋入荷予定数−子注文数 */
  public GsQuantity effectiveStock;

  /** 当該商品の在庫情報。 */
  public GoodsInventory goodsInventory;

  /** 全合計実在庫数量。 */
  public GsQuantity inventory;

  /** 全合計引当数量。 */
  public GsQuantity allocated;

  /** 入荷予定数量。 */
  public GsQuantity orderedIncoming;

  /** 子注文数量 */
  public GsQuantity reservedIncoming;

  /** デポ別一覧。必ずデポ順にソートされる。 */
  public DepotSlot[] depotSlots;

  /**
   * Becomes true only after the constructor's first reset, and it gates the ResetListener
   * dispatch.
   */
  private boolean initialized;

  /**
   * サマリーをリセットし、再計算する。
   */
  @EventHandler
  public void reset() {

    if (logger.isTraceEnabled()) logger.trace("reset");

    // 各デポ毎の情報をセットする。先にやること。
    loadSlots();

    // 全合計の引当数量をセットする。
    allocated = GsQuantity.ZERO;
    // This total is built from the depot slots, which is why loadSlots must run first. For
    // example, slots with 2, 0 and 3 give 5.
    for (DepotSlot depotSlot : depotSlots)
      allocated = allocated.add(depotSlot.allocated);

    GoodsInventory.GoodsInventoryStore invStore = (GoodsInventory.GoodsInventoryStore) session.getRelated(GoodsInventory.class);
    GoodsInventory inv = invStore.findOne("giv_goods_id=" + goodsId);
    // Total stock comes from the goods-level inventory record, not from the depot slots. It is
    // zero when the goods has no such record.
    if (inv == null)
      inventory = GsQuantity.ZERO;
    else
      inventory = inv.giv_quantity;

    SuppOrderGoods.Store suppOrderStore = (SuppOrderGoods.Store) session.getRelated(SuppOrderGoods.class);

    orderedIncoming = suppOrderStore.getPendingQuantityByGoods(goodsId);

    OrderChain.OrderChainFinder custOrderStore = (OrderChain.OrderChainFinder) session.getRelated(OrderChain.class);

    reservedIncoming = custOrderStore.sumOrderedQuantity(goodsId);

    // For example, stock 10, pending supplier orders 4 and reserved child orders 3 give an
    // effective stock of 11.
    effectiveStock = inventory.add(orderedIncoming).subtract(reservedIncoming);

    GoodsInventory.GoodsInventoryStore goodsInvStore = (GoodsInventory.GoodsInventoryStore) session.getRelated(GoodsInventory.class);
    // Holds the same record as the lookup above, or null when none exists.
    goodsInventory = goodsInvStore.findOne("giv_goods_id=" + goodsId);

    // Listeners are notified only after every field has been recomputed.
    if (initialized) dispatch(new ResetListener());
  }

  protected void loadSlots() {

    List<DepotSlot> list = new ArrayList<DepotSlot>();

    // Correlated subqueries sum stock and allocation for each depot DPT. Every depot therefore
    // gets a slot, and a depot with no rows gets null sums.
    String inventorySql = "select sum(div_quantity) from gs_depot_inventory where div_depot_id=DPT.f_id and div_goods_id=" + goodsId;
    String allocSql = "select sum(sal_quantity) from gs_stock_alloc where sal_depot_id=DPT.f_id and sal_goods_id=" + goodsId;

    QueryResult qr = session.queryResult("select DPT.f_id," + "(" + inventorySql + ")" + "," + "(" + allocSql + ")" + " from gs_depot DPT order by dpt_number");
    try {
      while (qr.next()) {
        Long depotId = (Long) qr.getObject(0);
        Number inventory = qr.getNumber(1);
        Number alloc = qr.getNumber(2);

        // Null sums become zero, so slot quantities can be added without null checks.
        list.add(new DepotSlot(depotId, inventory == null ? GsQuantity.ZERO : new GsQuantity(inventory), alloc == null ? GsQuantity.ZERO : new GsQuantity(alloc)));
      }
    } finally {
      // The result is closed even when reading a row throws.
      qr.close();
    }

    // The slots keep the dpt_number order of the query.
    depotSlots = list.toArray(new DepotSlot[0]);
  }

  public String toString() {
    StringBuilder builder = new StringBuilder();

    builder.append("GsInventorySummary " + goodsId + "\n");
    builder.append("  有効在庫数：" + effectiveStock + "\n");
    builder.append("  実在庫数：" + inventory + "\n");
    builder.append("  在庫引当数：" + allocated + "\n");
    builder.append("  入荷予定数：" + orderedIncoming + "\n");
    builder.append("  入荷予約数：" + reservedIncoming + "\n");
    for (DepotSlot depotSlot : depotSlots) {
      // Each slot looks its depot up through the session to print the depot's name.
      builder.append("[" + depotSlot.getDepot().dpt_name + "]\n");
      builder.append("  実在庫数：" + depotSlot.inventory + "\n");
      builder.append("  在庫引当数：" + depotSlot.allocated + "\n");
    }
    return builder.toString();
  }
}
