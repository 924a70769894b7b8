/*
 * Ships returned goods back to a supplier against one purchase slip (BuyingGroup), with one
 * Line per purchased line. Each slot starts at the line's remaining quantity. It takes stock
 * from an existing InventoryAllocation when the line came from an order, and otherwise from a
 * depot, by default the one holding the most of that goods. Callers adjust quantities and depots,
 * then validate with getError and getWarning. save then writes a return-flagged
 * SupplierIncomingGroup with one SupplierIncoming per positive slot, updates done counts and
 * consumes either depot stock or allocations.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

/**
 * 仕入伝票に対する仕入先への返品発送
 */
public class ReturnShippingModel
{
  private static final Logger log = LoggerFactory.getLogger(ReturnShippingModel.class);

  private Session session;

  private Supplier supplier;

  /**
   * Order group linked to the buying group; null when none is linked, and only then are depot
   * assignment and the shortage check allowed.
   */
  private OrderGroup returnGroup;

  private BuyingGroup buyingGroup;

  /**
   * Fixed at construction, with one element per buying goods in getBuyingGoods order.
   */
  private Line slots[];

  public ReturnShippingModel(BuyingGroup buyingGroup) {
    this.session = buyingGroup.getSession();
    this.buyingGroup = buyingGroup;
    this.returnGroup= buyingGroup.getOrderGroup();
    this.supplier = buyingGroup.getSupplier();

    ArrayList<Line> list = new ArrayList<Line>();
    for (SupplierBuyingGoods buyingGoods: buyingGroup.getBuyingGoods()) {
      Line slot  = new Line(buyingGoods);
      list.add(slot);
    }
    slots = list.toArray(new Line[0]);
  }

  public boolean isDepotRequired() {
    if (returnGroup == null) {
      return true;
    }
    return false;
  }

  public Supplier getSupplier() {
    return supplier;
  }
  public BuyingGroup getBuyingGroup() {
    return buyingGroup;
  }
  public OrderGroup getOrderGroup() {
    return returnGroup;
  }

  public String getInfoString() {
    StringBuilder s = new StringBuilder();
    s.append("\u4ed5\u5165\u5148\uff1a"+supplier.getName() + "\u3000");
    // The return-request serial is included only when an order group exists.
    if (returnGroup!=null) s.append("\u8fd4\u54c1\u7533\u8acb\u4f1d\u7968\uff1a"+returnGroup.sgr_serial + "\u3000");
    s.append("\u8fd4\u54c1\u4ed5\u5165\u4f1d\u7968\uff1a" + buyingGroup.sbp_serial + "\u3000"+"\u4ed5\u5165\u5148\u7d0d\u54c1\u756a\u53f7:"+buyingGroup.sbp_delivery_number+"\u3000"+"\u8a08\u4e0a\u65e5\uff1a"+buyingGroup.sbp_charged_date);
    return s.toString();
  }

  public int getRowCount() { return slots.length; }

  public Line getLine(int index) { return slots[index]; }

  /**
   * 返品デポを割り当てる。
   */
  public void setAllDepots(Depot depot) {
    // Depots can only be chosen when no order group is linked; Line.setExtractDepot also refuses
    // slots tied to order goods.
    if (returnGroup != null) throw new UnsupportedOperationException("");
    for (Line slot: slots) slot.setExtractDepot(depot);
  }

  /**
   * 検証を行う
   */
  public String getError() {
    // The first slot error is returned at once; only when no slot has an error does it report that
    // no slot has a positive quantity.
    boolean someExists = false;
    for (Line slot: slots) {
      if (slot.getShippingQuantity().isPositive()) someExists=true;
      String result = slot.getError();
      if (result != null) return result;
    }
    if (!someExists) return "\u767a\u9001\u3059\u3079\u304d\u5546\u54c1\u306f\u3042\u308a\u307e\u305b\u3093";
    return null;
  }

  /**
   * 在庫数が不足している場合、メッセージを返す。
   */
  public String getWarning() {
    // Returns the first slot's shortage message; save does not call this, so
    // callers decide whether to go on.
    for (Line slot: slots) {
      String result = slot.checkShortage();
      if (result != null) return result;
    }
    return null;
  }

  /**
   * 返品の入荷グループを作成する。
   *
   */
  public SupplierIncomingGroup save(Trace trace, Transaction3 txs) {
    // 単一トランザクションで行う。
    Transaction savept = session.setSavePoint();
    // commit is reached only after every slot is written and the order status is recalculated;
    // rollback in finally runs in all cases.
    try {

      SupplierIncomingGroup.SupplierIncomingGroupStore sigs = (SupplierIncomingGroup.SupplierIncomingGroupStore) session.getRelated(SupplierIncomingGroup.class);
      SupplierIncomingGroup incGroup = sigs.newRecord();
      incGroup.sig_trace_id = trace.f_id;
      incGroup.sig_supplier_id = supplier.f_id;
      incGroup.sig_return = true;
      incGroup.insert(null);

      // Slots with zero or negative quantity write nothing.
      for (Line slot: this.slots) {
        slot.createIncoming(trace,incGroup,txs);
      }
      // The linked order's status is recalculated after the done counts of its order goods have
      // changed.
      if (this.returnGroup != null) {
        returnGroup.getSuppOrder().recalcStatus();
      }

      savept.commit();
      return incGroup;
    } finally {
      savept.rollback();
    }
  }






  /**
   * 商品スロット
   *
   *
   */
  public class Line
  {
    /** 仕入商品 */
    private SupplierBuyingGoods buyingGoods;

    /** 仕入先返品数 */
    private GsQuantity quantity;

    /** 仕入情報 */
    private PurchasePrice priceInfo;

    /** 注文商品。無い場合はnull */
    private SuppOrderGoods orderGoods;

    /** 注文商品の場合、在庫引当情報 */
    private InventoryAllocation stockAlloc;

    /** 在庫減少デポ。注文商品の場合はnull */
    private Depot depot;

    private Line(SupplierBuyingGoods buyingGoods) {
      if (log.isTraceEnabled()) log.trace("Slot creation");
      this.buyingGoods = buyingGoods;
      // Defaults to everything not yet done, and setQuantity never lets it exceed this.
      this.quantity = buyingGoods.getRemainingQuantity();

      PurchasePrice.PurchasePriceStore infoStore = (PurchasePrice.PurchasePriceStore) session.getRelated(PurchasePrice.class);

      priceInfo = infoStore.findRecord(supplier.f_id,buyingGoods.sbg_goods_id);

      // A linked order line has allocated stock, which the slot uses, so such a slot has no depot.
      orderGoods = buyingGoods.getOrderGoods();
      if (orderGoods != null) {
        InventoryAllocation.InventoryAllocationStore stockAllocStore = (InventoryAllocation.InventoryAllocationStore) session.getRelated(InventoryAllocation.class);
        this.stockAlloc = stockAllocStore.findOne("sal_supp_order_goods_id="+orderGoods.f_id);
        this.depot = null;
      } else {
        // Otherwise the default depot is the one whose inventory row holds the maximum quantity of
        // this goods. On a tie only the first returned row is used, and with no rows the depot
        // stays null.
        this.stockAlloc = null;
        // 当該商品の在庫数が最大のデポを初期値とする
        QueryResult qr = session.queryResult("select f_id from gs_depot_inventory"
            + " where " + "div_goods_id"+"="+buyingGoods.sbg_goods_id
            + " and " + "div_quantity"+" = ("+"select max("+"div_quantity"+") from gs_depot_inventory "
            + "where "+"div_goods_id"+"="+buyingGoods.sbg_goods_id+")");
        try {
          if (qr.next()) {
            Long id = (Long)qr.getObject(0);
            DepotInventory depotInv = (DepotInventory) session.getById(id);
            this.depot = depotInv.getDepot();
          }
        } finally {
          qr.close();
        }
      }
    }

    public boolean isAllocated() {
      if (stockAlloc != null)
        return true;
      return false;
    }

    public SupplierBuyingGoods getBuyingGoods() {
      return buyingGoods;
    }
    public Goods getGoods() {
      return buyingGoods.getGoods();
    }
    public PurchasePrice getPurchasePrice() {
      return priceInfo;
    }

    public GsQuantity getShippingQuantity() {
      return quantity;
    }
    /**
     * Clamped to the remaining quantity: with 5 remaining, a value of 8 gives 5. Negative values
     * are caught only when assertions are enabled.
     */
    public void setQuantity(GsQuantity value) {
      assert(value.isNotNegative());
      quantity = value.min(buyingGoods.getRemainingQuantity());
    }

    public Depot getExtractDepot() {
      return depot;
    }
    public void setExtractDepot(Depot depot) {
      // Slots tied to order goods always throw, since their stock comes from the allocation.
      if (this.orderGoods != null) throw new UnsupportedOperationException("Could not set depot to allocated");
      this.depot = depot;
    }

    /**
     * 在庫数を返す。在庫が無い場合は0を返す。
     */
    public GsQuantity getDepotInventory() {
      // Zero when no depot is chosen or the depot has no inventory row for this goods.
      if (depot == null) return GsQuantity.ZERO;

      DepotInventory.DepotInventoryStore invStore = (DepotInventory.DepotInventoryStore) session.getRelated(DepotInventory.class);
      DepotInventory inv = invStore.find(depot.f_id,buyingGoods.sbg_goods_id);
      if (inv==null) return GsQuantity.ZERO;
      return inv.div_quantity;
    }

    /**
     * 発送データに関してエラー／未設定があれば、エラーメッセージを返す。
     * <br>
     * @return エラーとなる事情を記述したメッセージ。
     */
    private String getError() {
      // Slots with zero quantity and allocated slots never fail; only an unallocated slot with a
      // positive quantity needs a depot.
      if (quantity.compareTo(GsQuantity.ZERO) <= 0) return null;
      if (stockAlloc !=null) return null;
      if (depot == null) return "\u5728\u5eab\u6e1b\u5c11\u30c7\u30dd\u304c\u6307\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093";
      return null;
    }

    /**
     * 在庫数が不足している場合、メッセージを返す。
     */
    private String checkShortage() {
      // 新規編集で、在庫デポ指定の場合のみ
      if (returnGroup != null) return null;

      // Reached only when no order group is linked. A quantity above the depot's stock returns the
      // message, and with no depot the stock counts as zero, so any positive quantity produces it.
      if (quantity.isZero()) return null;

      if (quantity.compareTo(getDepotInventory()) > 0) return "\u8fd4\u54c1\u767a\u9001\u6570\u91cf\u304c\u5728\u5eab\u6e1b\u5c11\u30c7\u30dd\u306e\u6570\u91cf\u3092\u8d85\u3048\u3066\u3044\u307e\u3059\u3002\n\u8fd4\u54c1\u767a\u9001\u306f\u53ef\u80fd\u3067\u3059\u304c\u3001\u8d85\u904e\u5206\u306f\u51fa\u5eab\u30a2\u30f3\u30c0\u30fc\u30d5\u30ed\u30fc\u306b\u8a18\u9332\u3055\u308c\u307e\u3059\u3002";
      return null;
    }

    /**
     * 仕入れを作成する。
     * @param trace トレース。
     * @param group 仕入れグループ。
     * @param transactions 在庫トランザクションの作成・登録を実施する。
     */
    private void createIncoming(Trace trace, SupplierIncomingGroup group, Transaction3 transactions) {

      // Requires that exactly one of allocation and depot is set, and that the allocation exists
      // when an order group is linked; these asserts run only with assertions enabled.
      if (this.quantity.compareTo(GsQuantity.ZERO) <= 0) return;
      assert (this.stockAlloc != null) != (this.depot != null);
      if (returnGroup != null) assert(this.stockAlloc != null);

      SupplierIncoming.SupplierIncomingFinder incStore = (SupplierIncoming.SupplierIncomingFinder) session.getRelated(SupplierIncoming.class);
      SupplierIncoming incoming = incStore.newRecord();
      incoming.sin_supplier_id = supplier.f_id;
      incoming.sin_goods_id = buyingGoods.sbg_goods_id;
      incoming.sin_quantity = this.quantity;
      incoming.sin_order_goods_id = buyingGoods.sbg_order_goods_id;
      incoming.sin_buying_goods_id = buyingGoods.f_id;
      incoming.sin_group_id = group.f_id;
      incoming.write(null);

      // The buying line's done count grows by the shipped quantity and must stay within
      // sbg_quantity; recalcStatus then runs on the saved record.
      buyingGoods.sbg_done = buyingGoods.sbg_done.add(this.quantity);
      assert(buyingGoods.sbg_done.compareTo(buyingGoods.sbg_quantity) <=0);
      buyingGoods.write(null);
      buyingGoods.recalcStatus(true);

      // Unallocated slots take stock from their depot as a DELIVERY move whose id goes into
      // transactions; allocated slots run no move and consume the allocation instead.
      if (orderGoods == null) {
        transactions.addId((new InventoryMove.SubFromDepot(session,trace.f_id,buyingGoods.sbg_goods_id,this.quantity,depot.f_id,InventoryMove.MoveType.DELIVERY)).getRecordId());
      } else {
        // The order line's done count grows too, and its order group is refreshed.
        orderGoods.sog_done = orderGoods.sog_done.add(this.quantity);
        orderGoods.write(null);
        orderGoods.refreshOrderGroup();

        // An allocation equal to the quantity is deleted; otherwise it must be larger and is
        // reduced, so an allocation of 10 and a return of 4 leave 6.
        if (stockAlloc.sal_quantity.hasSameSignificant(this.quantity)) {
          stockAlloc.delete(null);
        } else {
          assert(stockAlloc.sal_quantity.compareTo(this.quantity) > 0);
          stockAlloc.sal_quantity = stockAlloc.sal_quantity.subtract(this.quantity);
          stockAlloc.write(null);
        }
      }
    }

  }

}
