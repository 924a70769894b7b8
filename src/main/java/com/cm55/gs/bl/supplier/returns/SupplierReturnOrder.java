/*
 * Builds return-to-supplier orders from a list of slots, each holding goods, quantity, source
 * depot, resolved supplier and unit price. Slots come from addGoods or from an existing
 * SupplierOrder that is being edited, and getErrorMessage validates them. writeWithTransaction and
 * writeOrders first remove the edited order and restore its stock. They then group the slots by
 * supplier, and one SupplierOrderWriter per supplier writes the order, its order groups split by
 * the supplier's sheet line count, its order goods, its inventory allocations and its depot
 * deductions. The ids of the inventory moves are collected in the given Transaction3.
 */
package com.cm55.gs.bl.supplier.returns;

import com.cm55.gs.bl.inventory.SlotList;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.supplier.SupplierReturnReason;
import com.cm55.gs.db.util.CounterPack;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 仕入先への返品注文書を作成する
 */
public class SupplierReturnOrder extends SlotList<SupplierReturnOrder.ReturnSlot>
{
  private static final Logger log = LoggerFactory.getLogger(SupplierReturnOrder.class);

  /**
   * Non-null only when built from an existing order; writeOrders deletes that order and returns
   * its allocated stock before writing the replacements.
   */
  private SupplierOrder supplierOrder;

  private SupplierReturnReason returnReason;

  private SupplierOrderKind orderKind;

  public SupplierReturnOrder(Session session) {
    super(session);
  }

  /**
   * Rebuilds the slots from an order being edited, using each line's adjusted quantity, its
   * allocation's depot and its recorded unit price, so the recorded price survives even though the
   * supplier is taken again from the goods' main supplier.
   */
  public SupplierReturnOrder(SupplierOrder suppOrder) {
    super(suppOrder.getSession());
    this.supplierOrder = suppOrder;
    for (SuppOrderGoods orderGoods: suppOrder.getOrderGoods()) {
      Goods goods = orderGoods.getGoods();
      GsQuantity quantity = orderGoods.sog_adjust_qty;
      Depot depot = orderGoods.getSalesLinks().getDepot();
      ledger.addInventory(goods.f_id, depot.f_id, quantity);
      addGoods(goods,quantity,depot,orderGoods.sog_unit_price);
    }
    setReturnReason(suppOrder.getReturnReason());
    setOrderKind(suppOrder.getOrderKind());
  }

  public SupplierReturnReason getReturnReason() { return returnReason; }
  public void setReturnReason(SupplierReturnReason value) { returnReason = value; }

  public SupplierOrderKind getOrderKind() { return orderKind; }
  public void setOrderKind(SupplierOrderKind value) { orderKind = value; }


  /**
   * The supplier is always the goods' main supplier; a non-null unitPrice replaces the price
   * looked up in setSupplier, while a null one keeps the looked-up price.
   */
  public ReturnSlot addGoods(Goods goods, GsQuantity quantity, Depot depot, GsPrice unitPrice) {
    Supplier returnSupplier = goods.getMainSupplier();
    return addSlot(new ReturnSlot(returnSupplier,goods,quantity,depot, unitPrice));
  }

  /**
   * Orders slots by ascending supplier id, using the sign of the id difference: ids 7 and 3 give
   * 1, so the slot with supplier 3 comes first. Every slot must have a non-null supplier because
   * its f_id is read.
   */
  public void sortSlotsBySupplier() {
    ReturnSlot[] array = slots.toArray(new ReturnSlot[0]);
    Arrays.sort(array, new Comparator<ReturnSlot>() {
      @Override
      public int compare(ReturnSlot a, ReturnSlot b) {
        return Long.signum(a.supplier.f_id - b.supplier.f_id);
      }
    });
    this.slots = new ArrayList<ReturnSlot>(Arrays.asList(array));
  }


  /**
   * 各商品
   *
   */
  public class ReturnSlot extends SlotList.Slot
  {
    /**
     * Null when the goods have no main supplier; getErrorMessage rejects such slots.
     */
    private Supplier supplier;
    private GsPrice unitPrice;

    /**
     * setSupplier must run first because it overwrites unitPrice; the explicit price is applied
     * afterwards so that it wins.
     */
    private ReturnSlot(Supplier supplier, Goods goods, GsQuantity quantity, Depot depot, GsPrice unitPrice) {
      super(goods,quantity,depot);
      setSupplier(supplier);
      if (unitPrice != null)
        this.unitPrice = unitPrice;
    }
    /**
     * Changing the supplier always recomputes the price and discards any price set earlier. The
     * supplier's purchase price for today is tried first; when the supplier is null or that price
     * is zero, the goods' standard purchase price for today is used instead.
     */
    public void setSupplier(Supplier supplier) {
      this.supplier = supplier;
      unitPrice = GsPrice.ZERO;
      EDate today = new EDate();
       if (supplier !=null) {
        PurchasePrice.PurchasePriceStore s = (PurchasePrice.PurchasePriceStore) session.getRelated(PurchasePrice.class);
        unitPrice = s.getPrice(supplier.f_id,today,goods.f_id);
      }
      if (unitPrice.isZero()){
        PriceSlot.PriceSlotDao s =(PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
        unitPrice =s.valueOfKind(goods,PriceKind.StdPurchase,today).getBody();
      }
    }
    public Supplier getSupplier() { return supplier; }
    public GsPrice getUnitPrice() { return unitPrice; }
    public void setUnitPrice(GsPrice price) { this.unitPrice =price; }
    /**
     * Unit price times quantity, rounded up by ceilToMoney, so a fractional amount is never
     * rounded down.
     */
    public GsPrice getTotalPrice() {
      return unitPrice.multiplyBy(quantity).ceilToMoney().toPrice();
    }

  }

  /**
   * 業者の数を返す
   */
  public int countSuppliers() {
    // Each distinct Supplier is counted once; slots without a supplier together add one null
    // entry.
    Set<Supplier> set = new HashSet<Supplier>();
    for (Slot goods: slots) {
      set.add(((ReturnSlot)goods).supplier);
    }
    return set.size();
  }
  /**
   * 検証を行う
   * 問題があればエラーメッセージを返す
   */
  public String getErrorMessage() {
    // Checks run in a fixed order and the first failing one returns its message; null means the
    // slots can be written.
    if (size() == 0) return "\u5546\u54c1\u306e\u767b\u9332\u304c\u3042\u308a\u307e\u305b\u3093";
    if (returnReason == null) return "\u4ed5\u5165\u5148\u8fd4\u54c1\u7406\u7531\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093";
    if (orderKind == null) return "\u767a\u6ce8\u66f8\u7a2e\u985e\u304c\u8a2d\u5b9a\u3055\u308c\u3066\u3044\u307e\u305b\u3093";
    // Per-slot rules are a quantity above zero, a supplier and a depot; the first offending slot
    // decides the message.
    for (ReturnSlot e: slots) {
      if (e.getQuantity().compareTo(GsQuantity.ZERO) <=0) return "\u4ed5\u5165\u5148\u8fd4\u54c1\u6570\u304c\uff10\u4ee5\u4e0b\u306e\u5546\u54c1\u304c\u3042\u308a\u307e\u3059";
      if (e.supplier == null) return "\u8fd4\u54c1\u5148\u4e0d\u660e\u306e\u5546\u54c1\u304c\u3042\u308a\u307e\u3059";
      if (e.getDepot() == null) return "\u30c7\u30dd\u6307\u5b9a\u306e\u3055\u308c\u3066\u3044\u306a\u3044\u5546\u54c1\u304c\u3042\u308a\u307e\u3059";

    }
    return null;
  }

  /**
   * トランザクションに守られた環境下で注文書を作成する。
   */
  public Long[] writeWithTransaction(Terminal terminal, Staff staff, Transaction3 txs) {
    // commit is reached only when writeOrders returns normally; the finally block calls rollback
    // in every case.
    Transaction savept = session.setSavePoint();
    try {
      Long[] result = writeOrders(terminal, staff, txs);
      savept.commit();
      return result;
    } finally {
      savept.rollback();
    }
  }

  /**
   * 注文書を作成し、保存する。
   * 商品別に業者を変え、業者数分の注文書を作成する。
   * 業者毎に注文書を書く。
   *
   * @param txs 返品に伴う在庫トランザクションを登録する。
   * @return 作成した注文書のID
   */
  protected Long[] writeOrders(Terminal terminal, Staff staff, Transaction3 txs) {
    if (log.isTraceEnabled())log.trace("write");
    // 注文書編集の場合、もとの注文書について在庫引当を行っていた場合、これを戻し、注文書を削除する
    if (supplierOrder !=null) ReturnOrders.delete(supplierOrder,txs);

    // 注文商品なしの場合はnullを返す
    if (slots.size() ==0) {
      if (log.isTraceEnabled())log.trace("no goodsList");
      // Returns null rather than an empty array, and this happens after any edited order has
      // already been removed.
      return null;
    }

    Supplier.SupplierStore suppStore = (Supplier.SupplierStore) session.getRelated(Supplier.class);

    // 商品毎に業者をmapにする。Key=業者, value = Proc
    Map<Supplier,SupplierOrderWriter> supplierMap = new HashMap<Supplier,SupplierOrderWriter>();
    for (ReturnSlot goodsSlot: slots) {
      // The store's record, found by the slot supplier's id, is the map key that groups slots into
      // writers; slots keep their list order within a writer.
      Supplier supplier = suppStore.findById(goodsSlot.supplier.f_id);
      SupplierOrderWriter proc = supplierMap.get(supplier);
      if (proc == null) {
        proc = new SupplierOrderWriter(session, supplier);
        supplierMap.put(supplier, proc);
      }
      proc.addSlot(goodsSlot);
    }
    ArrayList<Long> orders= new ArrayList<Long>();
    // 各業者について、注文書を生成して書く
    for (SupplierOrderWriter proc: supplierMap.values()) {
      Trace.TraceStore traceStore = (Trace.TraceStore) session.getRelated(Trace.class);
      Trace trace = traceStore.createTrace(terminal,staff,true);
      SupplierOrder order=proc.createOrder(trace,returnReason,orderKind,txs);
      orders.add(order.f_id);
    }
    return orders.toArray(new Long[0]);
  }





  /**
   * 業者に対応する注文書を作成する
   *
   */
  private static class SupplierOrderWriter
  {
    /** セッション */
    private Session session;

    /** 業者 */
    private Supplier supplier;

    /** 商品スロット一覧 */
    private ArrayList<ReturnSlot>slots = new ArrayList<ReturnSlot>();


    /**
     * Holds the slots of one supplier, which are written as a single SupplierOrder; all addSlot
     * calls must come before createOrder.
     */
    private SupplierOrderWriter(Session session, Supplier supplier) {
      this.session = session;
      this.supplier = supplier;
    }

    private void addSlot(ReturnSlot slot) {
      slots.add(slot);
    }

    /**
     * The order total is the sum of each slot's getTotalPrice, so rounding up is applied per slot.
     */
    private GsPrice getTotalPrice() {
      GsPrice value = GsPrice.ZERO;
      for (ReturnSlot slot: slots) {
        value =value.add(slot.getTotalPrice());
      }
      return value;
    }

    /**
     * Sums unit price times quantity over up to memberCount slots from slotIndex, without
     * ceilToMoney. slotIndex is a local copy, so the caller's index does not move: index 10, count
     * 10 and 25 slots cover slots 10 to 19.
     */
    private GsPrice getGroupPrice(int slotIndex, int memberCount) {
      GsPrice value = GsPrice.ZERO;
      for (int c = 0; c < memberCount && slotIndex < slots.size(); c++) {
        ReturnSlot slot = slots.get(slotIndex++);
        value = value.add(slot.unitPrice.multiplyBy(slot.getQuantity()));

      }
      return value;
    }

    /**
     * この業者に対応する注文書を作成する
     */
    private SupplierOrder createOrder(Trace trace, SupplierReturnReason returnReason, SupplierOrderKind orderKind, Transaction3 txs) {
      SupplierOrder.SupplierOrderStore ss = (SupplierOrder.SupplierOrderStore)session.getRelated(SupplierOrder.class);
      OrderGroup.OrderGroupStore sgs = (OrderGroup.OrderGroupStore)session.getRelated(OrderGroup.class);
      SuppOrderGoods.Store sgs2 = (SuppOrderGoods.Store)session.getRelated(SuppOrderGoods.class);
      InventoryAllocation.InventoryAllocationStore stockAllocStore = (InventoryAllocation.InventoryAllocationStore) session.getRelated(InventoryAllocation.class);

      // The lines per order sheet set the group size. A zero or negative value is treated as
      // effectively unlimited, which avoids division by zero and puts all slots in one group.
      int memberCount = supplier.sup_order_sheet_lines;
      // 万が一当該値が0だとif break。
      if (memberCount <=0) memberCount = 100000; // みなし無限大

      // 注文伝票グループ分シリアルを確保
      int groupCount = (slots.size()+memberCount-1)/memberCount;
      // groupCount is a ceiling division: 25 slots with 10 lines give (25+9)/10 = 3 groups of 10,
      // 10 and 5. One serial is reserved per group, and the order records the start and end of
      // that range.
      CounterPack pack = sgs.reserveSerials(groupCount);

      // 注文に対して

      SupplierOrder suppOrder = ss.newRecord();
      suppOrder.sor_trace_id = trace.f_id;

      suppOrder.sor_supplier_id = supplier.f_id;
      suppOrder.sor_return_reason_id = returnReason.f_id;
      suppOrder.sor_serial_start = pack.value();
      suppOrder.sor_serial_end = pack.end();
      suppOrder.sor_order_kind_id = orderKind.f_id;
      suppOrder.sor_total_price =  getTotalPrice();
      suppOrder.sor_adjust_price = suppOrder.sor_total_price;
      // Written before the groups so that its f_id exists for sgr_supp_order_id and
      // sog_supp_order_id.
      suppOrder.write(null);

      int slotIndex = 0;
      int sortOrder = 0;
      // slotIndex is shared across groups, so each group continues where the previous one stopped;
      // sortOrder counts across the whole order, not per group.
      for (int e = 0; e < groupCount; e++) {

        // 注文グループを作成して書く。
        OrderGroup group = sgs.newRecord();
        group.sgr_serial = pack.nextValue();
        group.sgr_supp_order_id = suppOrder.f_id;

        // Computed from the same slotIndex that the inner loop then consumes, so the group price
        // covers exactly the slots written into this group.
        group.sgr_total_price = getGroupPrice(slotIndex,memberCount);
        group.sgr_adjust_price = group.sgr_total_price;
        group.write(null);

        for (int tbl=0;tbl<memberCount && slotIndex < slots.size(); tbl++,slotIndex++) {
          ReturnSlot goodsSlot = slots.get(slotIndex);
          // 商品を書き込む
          SuppOrderGoods orderGoods = sgs2.newRecord();
          orderGoods.sog_supp_order_id = suppOrder.f_id;
          orderGoods.sog_order_group_id = group.f_id;
          orderGoods.sog_goods_id = goodsSlot.getGoods().f_id;
          orderGoods.sog_quantity = goodsSlot.getQuantity();
          // Ordered and adjusted values start out identical; the edit constructor later reads
          // sog_adjust_qty and sog_unit_price from these records.
          orderGoods.sog_adjust_qty = goodsSlot.getQuantity();
          orderGoods.sog_unit_price = goodsSlot.unitPrice;
          orderGoods.sog_adjust_price = goodsSlot.unitPrice;
          orderGoods.sog_sort_order = sortOrder++;
          orderGoods.write(null);

          // Each order line gets an allocation tying its quantity to the slot's depot, and later
          // code looks it up by sal_supp_order_goods_id.
          InventoryAllocation stockAlloc = stockAllocStore.newRecord();
          stockAlloc.sal_supp_order_goods_id = orderGoods.f_id;
          stockAlloc.sal_depot_id = goodsSlot.getDepot().f_id;
          stockAlloc.sal_goods_id = goodsSlot.getGoods().f_id;
          stockAlloc.sal_quantity = goodsSlot.getQuantity();
          stockAlloc.write(null);
         // Stock leaves the depot at once as a DELIVERY move under this order's trace, and the
         // move id is collected in txs.
         txs.addId( (new InventoryMove.SubFromDepot(session,trace.f_id,goodsSlot.getGoods().f_id,goodsSlot.getQuantity(),goodsSlot.getDepot().f_id,InventoryMove.MoveType.DELIVERY)).getRecordId());
        }
      }
      return suppOrder;
    }

  }

}
