/*
 * Deletes a supplier return order: each line's stock allocation is dropped and its quantity goes
 * back to the allocation's depot, then the order is deleted with its lines. The return order
 * list deletes through it, and SupplierReturnOrder replaces the order it edits through it.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

public class ReturnOrders {

  private static final Logger log = LoggerFactory.getLogger(ReturnOrders.class);

  /**
   * 編集後登録ルーチンにおいて、編集前注文にのみ違って在庫引当があった場合、在庫数を戻す。
   */
  public static void delete(SupplierOrder editTarget, Transaction3 txs) {
    // For each line of the edited order, its allocation is deleted and sog_quantity is added back
    // to the allocation's depot as a STORAGE move whose id goes into txs; deleteWithAll then
    // removes the order itself.
    if (log.isTraceEnabled())log.trace("delete");
    Session session = editTarget.getSession();
    InventoryAllocation.InventoryAllocationStore stockAllocStore = (InventoryAllocation.InventoryAllocationStore) session.getRelated(InventoryAllocation.class);
    for (SuppOrderGoods og : editTarget.getOrderGoods()) {
      InventoryAllocation stockAlloc = stockAllocStore.findOne("sal_supp_order_goods_id="+og.f_id);
      if (log.isTraceEnabled())log.trace("removing StockAlloc "+stockAlloc.getDepotLoc()+","+stockAlloc.sal_quantity);
      stockAlloc.delete(null);
      txs.addId((new InventoryMove.AddToDepot(session, og.sog_goods_id,og.sog_quantity,null,stockAlloc.sal_depot_id,InventoryMove.MoveType.STORAGE)).getRecordId());
      // Trace-only listing of every allocation of the same goods after the stock was returned.
      if (log.isTraceEnabled()) {
        var qs=stockAllocStore.getRecordsBySql((ProgressInfo) null,"select f_id from gs_stock_alloc "
            + " where sal_goods_id="+og.sog_goods_id);
        for (var alloc: qs) {
          log.trace(" alloc " + og.sog_goods_id +"="+alloc.sal_quantity);
        }
      }
    }
    editTarget.deleteWithAll(null);
  }
}
