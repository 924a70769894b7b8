/*
 * Lists inventory underflow records, optionally for one goods item and by default only the
 * unchecked ones, and lets the caller mark, delete or settle them. The list loads lazily: load
 * queries once and caches items, and every setter or update calls reset so that the next access
 * queries again. setChecked and delete take row indices into the current list and run inside
 * a transaction from the session. Slot.allocate settles an underflow by taking stock from
 * depot inventories and cutting down the underflow in one transaction.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

public class InventoryModel {

  private static final Logger log = LoggerFactory.getLogger(InventoryModel.class);

  private Session session;

  /**
   * True by default, so a new list shows only records still waiting to be checked.
   */
  private boolean uncheckedOnly = true;

  private Goods goods;

  private Slot[] items;

  public InventoryModel(Session session) {
    this.session = session;
  }

  public void setUncheckedOnly(boolean value) {
    this.uncheckedOnly = value;
    reset();
  }

  public boolean isUncheckedOnly() {
    return this.uncheckedOnly;
  }

  public void loadGoods(Goods goods) {
    this.goods = goods;
    reset();
  }

  public Goods getGoods() {
    return goods;
  }

  public int size() {
    load();
    return items.length;
  }

  public Slot getSlot(int row) {
    load();
    return items[row];
  }

  public Long[] getGoodsIds() {
    load();
    Long[] ids = new Long[items.length];
    for (int i = 0; i < items.length; i++)
      ids[i] = items[i].record.iuf_goods_id;
    return ids;
  }



  protected void reset() {
    items = null;
  }

  /**
   * Reads items without calling load, so the indices must come from a list already loaded and not
   * reset since.
   */
  public Long[] getRecords(int[] indices) {
    Long[] result = new Long[indices.length];
    for (int i = 0; i < indices.length; i++) {
      result[i] = items[indices[i]].record.f_id;
    }
    return result;
  }

  public void setChecked(int[] indices, boolean value) {
    if (log.isTraceEnabled())
      log.trace("check... " + indices.length);
    load();
    // load runs before this empty-input return, so even an empty call leaves the list loaded.
    if (indices.length == 0)
      return;

    Transaction savept = session.setSavePoint();
    try {
      for (int index : indices) {
        if (log.isTraceEnabled())
          log.trace("index " + index);
        InventoryUnderflow rec = items[index].record;
        // Only records whose flag actually changes are written.
        if (rec.iuf_checked != value) {
          rec.iuf_checked = value;
          rec.write(null);
        }
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
    // The changed flags may take rows out of the unchecked-only filter, so the list is queried
    // again on next access.
    reset();
  }

  public void delete(int[] indices) {
    if (log.isTraceEnabled())
      log.trace("delete... " + indices.length);
    load();
    if (indices.length == 0)
      return;

    Transaction savept = session.setSavePoint();
    try {
      for (int index : indices) {
        if (log.isTraceEnabled())
          log.trace("index " + index);
        // Indices refer to the list as loaded before any deletion, and items is not changed inside
        // the loop, so deleting earlier rows does not shift later ones.
        items[index].record.delete(null);
      }
      savept.commit();
    } finally {
      savept.rollback();
    }
    reset();
  }

  /**
   * Builds the WHERE clause from the goods and checked filters; with neither set, every record
   * is listed.
   */
  protected void load() {
    if (items != null)
      return;

    Session.Where where = new Session.Where();
    if (goods != null)
      where.andWhere("iuf_goods_id=" + goods.f_id);
    if (uncheckedOnly)
      where.andWhere("iuf_checked=0");

    InventoryUnderflow.InventoryUnderflowStore store = (InventoryUnderflow.InventoryUnderflowStore) session.getRelated(InventoryUnderflow.class);
    InventoryUnderflow[] recs = store
        .getRecordsBySql((ProgressInfo) null,
            "select U.f_id from gs_inv_underflow U left outer join gs_trace T on T.f_id=U.iuf_trace_id" + where + " order by T.trc_date, T.trc_time");
    items = new Converter<InventoryUnderflow, Slot>(Slot.class) {
      @Override
      protected Slot convert(InventoryUnderflow rec) {
        return new Slot(rec);
      }
    }.toTypedArray(recs);
  }

  public class Slot {
    public final InventoryUnderflow record;

    private Slot(InventoryUnderflow rec) {
      this.record = rec;
    }

    public Trace getTrace() {
      return record.getTrace();
    }

    public Goods getGoods() {
      return record.getGoods();
    }

    /**
     * Invariants are checked only by assertions: one quantity per inventory, a sum not above the
     * flow difference, and no inventory going negative. It returns false if a DbException occurs
     * during the writes.
     */
    public boolean allocate(DepotInventory[] invs, GsQuantity[] qtys) {
      assert (invs.length == qtys.length);
      GsQuantity total = GsQuantity.ZERO;
      for (GsQuantity qty : qtys)
        total = total.add(qty);
      assert (total.compareTo(record.getCorrectableQuantity()) <= 0);

      Transaction savept = session.setSavePoint();
      try {
        // 在庫側を修正する
        for (int i = 0; i < invs.length; i++) {
          // Each depot inventory gives up its own share, e.g. quantities 2 and 3 taken from two
          // depots reduce iuf_depot_flow by 5.
          invs[i].div_quantity = invs[i].div_quantity.subtract(qtys[i]);
          assert (invs[i].div_quantity.compareTo(GsQuantity.ZERO) >= 0);
          invs[i].write(null);
        }
        // アンダーフローの方を修正する。0になったら削除。
        record.iuf_depot_flow = record.iuf_depot_flow.subtract(total);
        // The record is deleted only when both its depot flow and total flow are zero; otherwise
        // it is saved with the reduced flow.
        if (record.iuf_depot_flow.isZero() && record.iuf_total_flow.isZero())
          record.delete(null);
        else
          record.write(null);
        savept.commit();
      } catch (DbException dbe) {
        return false;
      } finally {
        savept.rollback();
      }
      return true;
    }
  }
}
