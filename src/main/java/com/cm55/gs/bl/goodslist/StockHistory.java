/*
 * The stock transition of one goods for the stock move screen: one entry per processed inventory
 * move in time order, with the running total after it, split into incoming, moved and outgoing
 * quantities. A closing MarkedEntry shows the current stock, and under "other" any difference
 * between it and the running total that the moves do not explain (stocktakes, resets).
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;

import java.util.ArrayList;
import java.util.List;

public class StockHistory {

  private List<Entry> entries = new ArrayList<Entry>();

  public StockHistory(Goods goods) {
    Session session = goods.getSession();
    InventoryMove.InventoryMoveStore moveStore = session.getRelated(InventoryMove.class);
    // Only completed moves (ivm_done=1) of this goods are read, ordered by timestamp and then
    // f_id. Moves that share a timestamp therefore keep a fixed order, and each row's running
    // total depends on that order.
    InventoryMove[] moves = moveStore.getRecordsByQuery(null,
        "select f_id from gs_inventory_move where ivm_goods_id=? and ivm_done=1 order by ivm_timestamp, f_id",
        new Object[] { goods.f_id });
    // The running total starts at zero, so it sums only what the loaded moves add and subtract,
    // not any stock held before the first move.
    GsQuantity total = GsQuantity.ZERO;
    for (InventoryMove move: moves) {
      Entry entry = new Entry(move.ivm_timestamp, move.getMoveType().desc, describe(move));
      switch (move.getMoveType()) {
        case STORAGE:
          entry.incoming = move.ivm_quantity;
          total = total.add(move.ivm_quantity);
          break;
        case DELIVERY:
          entry.outgoing = move.ivm_quantity;
          total = total.subtract(move.ivm_quantity);
          break;
        // Every move type other than STORAGE and DELIVERY lands here and fills only the moved
        // column.
        default:
          // 移動は全体在庫を変えない
          entry.moved = move.ivm_quantity;
          break;
      }
      // Each row shows the total after its own move. Example: storage 10 then delivery 3 give
      // totals 10 and 7. A move of 4 between those would also show 10.
      entry.total = total;
      entries.add(entry);
    }
    GoodsInventory.GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
    GsQuantity current = invStore.getQuantity(goods.f_id);
    // The closing row is stamped with the current time and has an empty description.
    MarkedEntry last = new MarkedEntry(new ETimestamp(), "現在庫", "");
    last.total = current;
    // other stays null when the two quantities agree. Example: current stock 5 against a running
    // total of 7 gives other -2.
    if (!current.hasSameSignificant(total)) last.other = current.subtract(total);
    entries.add(last);
  }

  private static String describe(InventoryMove move) {
    // A depot is fetched only when its id is set. With both depots the text is the source name, an
    // arrow and the destination name. With one depot it is that name with a suffix, and with none
    // it is empty.
    Depot src = move.ivm_src_depot_id == null? null:move.getSrcDepot();
    Depot dst = move.ivm_dst_depot_id == null? null:move.getDstDepot();
    if (src != null && dst != null) return src.dpt_name + "→" + dst.dpt_name;
    if (src != null) return src.dpt_name + "から";
    if (dst != null) return dst.dpt_name + "へ";
    return "";
  }

  public int size() {
    return entries.size();
  }

  public Entry get(int row) {
    return entries.get(row);
  }

  /** 一行。数量のないものはnull */
  public static class Entry {
    private final ETimestamp time;
    private final String label;
    private final String description;
    /**
     * A move row fills total and exactly one of incoming, moved or outgoing. The closing row fills
     * total and possibly other.
     */
    protected GsQuantity total;
    protected GsQuantity incoming;
    protected GsQuantity moved;
    protected GsQuantity outgoing;
    protected GsQuantity other;

    Entry(ETimestamp time, String label, String description) {
      this.time = time;
      this.label = label;
      this.description = description;
    }

    public ETimestamp getTime() { return time; }
    public String getLabel() { return label; }
    public GsQuantity getTotal() { return total; }
    public GsQuantity getIncoming() { return incoming; }
    public GsQuantity getMoved() { return moved; }
    public GsQuantity getOutgoing() { return outgoing; }
    public GsQuantity getOther() { return other; }
    public String getDescription() { return description; }
  }

  /** 強調表示する行（現在庫） */
  public static class MarkedEntry extends Entry {
    /**
     * The subclass adds no state; its type alone marks the current-stock row.
     */
    MarkedEntry(ETimestamp time, String label, String description) {
      super(time, label, description);
    }
  }
}
