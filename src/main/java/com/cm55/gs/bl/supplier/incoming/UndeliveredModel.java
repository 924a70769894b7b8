/*
 * The undelivered goods of one supplier: every buying line (not a return or each-time deduction)
 * whose done quantity is below its quantity, and every order line (not a return order) whose done
 * quantity is below its adjusted quantity and that no such buying line covers. Each becomes an
 * UndeliveredInfo keeping the quantity still to arrive. Taking an arrival from an info makes a Slot
 * for the incoming entry: a normal slot whose quantity is divided by the SupplierDivider, or, for a
 * set goods broken up on incoming, a parent slot followed by one child slot per set child. A goods
 * with nothing undelivered arrives as a suspended slot.
 */
package com.cm55.gs.bl.supplier.incoming;

import com.cm55.gs.bl.supplier.incoming.SupplierDivider.DivisionSet;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.DivisionInfo;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything is loaded once by the constructor into goodsMap. Infos and slots are inner classes,
 * so they reach this model's supplier, divider and session directly.
 */
public class UndeliveredModel {

  /** スロットの状態 */
  public enum SlotState {
    /**
     * Each state is returned by one slot class: NORMAL by NormalSlot, PARENT by ParentArrival,
     * CHILD by ChildArrival and SUSPEND by SuspendedSlot.
     */
    NORMAL("通常"),
    PARENT("セット親"),
    CHILD("セット子"),
    SUSPEND("保留");
    public final String desc;
    private SlotState(String desc) {
      this.desc = desc;
    }
  }

  protected final Supplier supplier;
  protected final SupplierDivider divider;
  protected final Session session;

  /** 商品ID毎の未出荷情報 */
  protected final Map<Long, GoodsUndelivered> goodsMap = new LinkedHashMap<>();

  /**
   * The session is taken from the divider, so this model and its divisions share one session. load
   * runs here and nowhere else in this class, so the map reflects the records at construction
   * time.
   */
  public UndeliveredModel(Supplier supplier, SupplierDivider divider) {
    this.supplier = supplier;
    this.divider = divider;
    this.session = divider.session;
    load();
  }

  /** 仕入先の未入荷の仕入明細と、それに覆われない未入荷の発注明細を読み込む */
  protected void load() {
    // The query selects buying lines still short of their quantity whose group belongs to this
    // supplier, is not deleted and is neither a return nor an each-time deduction. The two kinds
    // are passed as ordinals, and ordering by id keeps each goods' infos in id order.
    SupplierBuyingGoods.BuyingGoodsStore buyingStore = session.getRelated(SupplierBuyingGoods.class);
    Set<Long> coveredOrders = new LinkedHashSet<>();
    for (SupplierBuyingGoods buying: buyingStore.queryRecords(null,
        "sbg_done<sbg_quantity and sbg_buying_group_id in (select f_id from gs_supp_buying_group " +
        "where sbp_supplier_id=? and sbp_deleted=0 and sbp_buying_type<>? and sbp_buying_type<>?) order by f_id",
        new Object[] { supplier.f_id, BuyingGroup.GroupKind.RETURN.ordinal(), BuyingGroup.GroupKind.EACH_DEDUCTION.ordinal() })) {
      // The order line is fetched only when the buying line carries its id. Recording it in
      // coveredOrders lets the second loop skip that order line, so the same arrival is not
      // counted twice. For example, a buying line of 10 with 4 done yields an info with remaining
      // 6.
      SuppOrderGoods orderGoods = buying.sbg_order_goods_id == null? null:buying.getOrderGoods();
      if (orderGoods != null) coveredOrders.add(orderGoods.f_id);
      addInfo(new UndeliveredInfo(buying.getGoods(), buying, orderGoods, buying.sbg_quantity.subtract(buying.sbg_done)));
    }
    SuppOrderGoods.Store orderStore = session.getRelated(SuppOrderGoods.class);
    // Order lines below their adjusted quantity are taken from this supplier's orders that have no
    // return reason, ordered by id.
    for (SuppOrderGoods orderGoods: orderStore.queryRecords(null,
        "sog_done<sog_adjust_qty and sog_supp_order_id in (select f_id from gs_supp_order where sor_supplier_id=? and sor_return_reason_id is null) order by f_id",
        new Object[] { supplier.f_id })) {
      if (coveredOrders.contains(orderGoods.f_id)) continue;
      // The remaining quantity is measured against the adjusted quantity, not the ordered one. For
      // example, adjusted 5 with 2 done leaves 3.
      addInfo(new UndeliveredInfo(orderGoods.getGoods(), null, orderGoods, orderGoods.sog_adjust_qty.subtract(orderGoods.sog_done)));
    }
  }

  /**
   * Infos are grouped by goods id. The LinkedHashMap keeps goods in first-seen order, so goods met
   * in buying lines come before goods found only in order lines.
   */
  private void addInfo(UndeliveredInfo info) {
    GoodsUndelivered gu = goodsMap.get(info.goods.f_id);
    if (gu == null) goodsMap.put(info.goods.f_id, gu = new GoodsUndelivered());
    gu.add(info);
  }

  public Supplier getSupplier() {
    return supplier;
  }

  /** 商品の未出荷情報。なければ空 */
  public GoodsUndelivered getGoodsUndelivered(Long goodsId) {
    // A missing goods gets a new empty holder that is not stored in the map, so callers can read
    // infos without a null check.
    GoodsUndelivered gu = goodsMap.get(goodsId);
    return gu != null? gu:new GoodsUndelivered();
  }

  /** 購買グループに属する未出荷情報 */
  public UndeliveredInfo[] getUndeliveredInfos(BuyingGroup buyingGroup) {
    // Only infos with a buying line in the given group match. Order-only infos never match.
    List<UndeliveredInfo> list = new ArrayList<>();
    for (GoodsUndelivered gu: goodsMap.values()) {
      for (UndeliveredInfo info: gu.infos) {
        if (info.buyingGoods != null && buyingGroup.f_id.equals(info.buyingGoods.sbg_buying_group_id)) list.add(info);
      }
    }
    return list.toArray(new UndeliveredInfo[0]);
  }

  /** 未出荷の仕入明細の購買グループ */
  public BuyingGroup[] getBuyingGroups() {
    // Keying by group id collapses infos from the same group into one entry. A repeated put keeps
    // the entry's first position, so groups come out in the order first met.
    Map<Long, BuyingGroup> map = new LinkedHashMap<>();
    for (GoodsUndelivered gu: goodsMap.values()) {
      for (UndeliveredInfo info: gu.infos) {
        if (info.buyingGoods != null) map.put(info.buyingGoods.sbg_buying_group_id, info.buyingGoods.getBuyingGroup());
      }
    }
    return map.values().toArray(new BuyingGroup[0]);
  }

  /** ひとつの商品の未出荷情報の並び */
  public static class GoodsUndelivered {
    /**
     * add allocates an array one longer and replaces infos. An array obtained earlier keeps its
     * old contents.
     */
    public UndeliveredInfo[] infos = new UndeliveredInfo[0];
    private void add(UndeliveredInfo info) {
      UndeliveredInfo[] array = new UndeliveredInfo[infos.length + 1];
      System.arraycopy(infos, 0, array, 0, infos.length);
      array[infos.length] = info;
      infos = array;
    }
  }

  /** 仕入明細または発注明細ひとつの未入荷分 */
  public class UndeliveredInfo {
    protected final Goods goods;
    protected final SupplierBuyingGoods buyingGoods;
    protected final SuppOrderGoods orderGoods;
    /**
     * remaining is mutable. takeArrival lowers it, and NormalSlot.setQuantity recomputes it
     * whenever the slot's quantity changes.
     */
    protected GsQuantity remaining;

    private UndeliveredInfo(Goods goods, SupplierBuyingGoods buyingGoods, SuppOrderGoods orderGoods, GsQuantity remaining) {
      this.goods = goods;
      this.buyingGoods = buyingGoods;
      this.orderGoods = orderGoods;
      this.remaining = remaining;
    }

    public Goods getGoods() {
      return goods;
    }

    public SupplierBuyingGoods getBuyingGoods() {
      return buyingGoods;
    }

    public SuppOrderGoods getOrderGoods() {
      return orderGoods;
    }

    public GsQuantity getRemaining() {
      return remaining;
    }

    /**
     * 残から指定数量の到着スロットを作る。セット親で入荷時分割のものは子スロットも作る。
     * divideがtrueなら数量を仕分ける。
     */
    public Slot takeArrival(GsQuantity quantity, boolean divide) {
      // The bound is checked only by this assert, which runs only when assertions are enabled.
      assert quantity.compareTo(remaining) <= 0;
      // The quantity is taken from remaining before the slot is built. For example, remaining 6
      // and taking 4 leaves 2, which the new slot's getRemainingString then shows.
      remaining = remaining.subtract(quantity);
      SetParent.SetParentStore parentStore = session.getRelated(SetParent.class);
      SetParent setParent = parentStore.findByGoodsId(goods.f_id);
      // Only a set parent flagged for breakup on incoming becomes a ParentArrival. The divide flag
      // is passed on and applied to its children, since the parent's own divide does nothing.
      if (setParent != null && setParent.spr_breakup_on_incoming) {
        return new ParentArrival(this, setParent, quantity, divide);
      }
      NormalSlot slot = new NormalSlot(this, quantity);
      // A normal slot gets a division set only when one is requested.
      if (divide) slot.divide();
      return slot;
    }

    @Override
    public String toString() {
      return (buyingGoods != null? "仕入":"発注") + " " + goods.getFullName() + " 残:" + remaining;
    }
  }

  /** 入荷エントリの一行 */
  public abstract class Slot {
    protected final Supplier supplier;
    protected final Goods goods;
    protected GsQuantity quantity;
    protected EDate limitDate;
    protected DivisionSet divisionSet;
    /** 既に保留として書き込まれている入荷レコード */
    protected SupplierIncoming suspending;

    protected Slot(Supplier supplier, Goods goods, GsQuantity quantity) {
      this.supplier = supplier;
      this.goods = goods;
      this.quantity = quantity;
    }

    public abstract SlotState getState();

    public Supplier getSupplier() {
      return supplier;
    }

    public Goods getGoods() {
      return goods;
    }

    public String getGoodsName() {
      return goods.getFullName();
    }

    public GsQuantity getQuantity() {
      return quantity;
    }

    /** 数量を設定し、設定された数量を返す */
    public GsQuantity setQuantity(GsQuantity value) {
      quantity = value;
      return quantity;
    }

    public void setLimitDate(EDate limitDate) {
      this.limitDate = limitDate;
    }

    public EDate getEarliestLimit() {
      return limitDate;
    }

    /**
     * The base slot has neither a buying nor an order line. Only NormalSlot and its subclasses
     * override these, so child and suspended slots get a null extra id, empty date strings and a
     * zero unit cost.
     */
    public SupplierBuyingGoods getBuyingGoods() {
      return null;
    }

    public SuppOrderGoods getOrderGoods() {
      return null;
    }

    public Long getGoodsExtraId() {
      // A buying line's extra id takes precedence over an order line's.
      if (getBuyingGoods() != null) return getBuyingGoods().sbg_goods_extra_id;
      if (getOrderGoods() != null) return getOrderGoods().sog_goods_extra_id;
      return null;
    }

    public DivisionSet getDivisionSet() {
      return divisionSet;
    }

    /** 発注日。発注明細がなければ空 */
    public String getOrderDateString() {
      if (getOrderGoods() == null) return "";
      return getOrderGoods().getSuppOrder().getTrace().trc_date.toString();
    }

    /** 納品日。仕入明細がなければ空 */
    public String getDeliveryDateString() {
      if (getBuyingGoods() == null) return "";
      return getBuyingGoods().getBuyingGroup().sbp_delivery_date.toString();
    }

    /** この入荷を取った後の未入荷残。未入荷情報から取ったものでなければ空 */
    public String getRemainingString() {
      return "";
    }

    public String getLimitDateString() {
      return limitDate == null? "":limitDate.toString();
    }

    public DivisionInfo getDivInfo() {
      return divisionSet == null? null:divisionSet.getDivisionInfo();
    }

    /** 在庫に加える単価。仕入明細、なければ発注明細の単価 */
    public PriceSet getUnitCost() {
      // The buying line's unit price wins over the order line's. With neither line the price stays
      // zero, and the other two PriceSet components are always zero.
      GsPrice price = GsPrice.ZERO;
      if (getBuyingGoods() != null) price = getBuyingGoods().sbg_unit_price;
      else if (getOrderGoods() != null) price = getOrderGoods().sog_unit_price;
      return new PriceSet(price, GsPrice.ZERO, GsPrice.ZERO);
    }

    public SupplierIncoming getSuspending() {
      return suspending;
    }

    public void setSuspending(SupplierIncoming suspending) {
      this.suspending = suspending;
    }

    /** 保留スロットの持ち主（既存の保留レコード） */
    public SupplierIncoming getOwner() {
      // Returns the same record as getSuspending.
      return suspending;
    }

    protected void divide() {
      // Any previous division set is cancelled before a new one is made, so a slot never holds
      // two. A quantity that is not positive leaves the slot with no division set.
      if (divisionSet != null) divider.cancelDivisionSet(divisionSet);
      divisionSet = quantity.isPositive()? divider.createDivisionSet(goods, quantity, getOrderGoods()):null;
    }

    @Override
    public String toString() {
      return getState() + " " + goods.getFullName() + " " + quantity;
    }
  }

  /** 未出荷情報から取った通常のスロット */
  public class NormalSlot extends Slot {
    protected final UndeliveredInfo info;
    protected NormalSlot(UndeliveredInfo info, GsQuantity quantity) {
      super(UndeliveredModel.this.supplier, info.goods, quantity);
      this.info = info;
    }
    public SlotState getState() {
      return SlotState.NORMAL;
    }
    public String getRemainingString() {
      return info.remaining.toString(goods.gds_frac_quantity);
    }
    public SupplierBuyingGoods getBuyingGoods() {
      return info.buyingGoods;
    }
    public SuppOrderGoods getOrderGoods() {
      return info.orderGoods;
    }
    /** 未出荷の残を超えない範囲で数量を変え、仕分け直す */
    public GsQuantity setQuantity(GsQuantity value) {
      // max is what was available before this slot took its share. For example, with remaining 2
      // and quantity 4, max is 6: setting 9 clamps to 6 and leaves remaining 0, while setting 1
      // leaves remaining 5.
      GsQuantity max = info.remaining.add(quantity);
      value = value.clamp(GsQuantity.ZERO, max);
      info.remaining = max.subtract(value);
      quantity = value;
      // The slot is redivided only if it was already divided or the new value is zero. A zero
      // value then cancels the old set and leaves none.
      if (divisionSet != null || value.isZero()) divide();
      return quantity;
    }
  }

  /** 入荷時に分割されるセット親のスロット。子スロットが続く */
  public class ParentArrival extends NormalSlot {
    protected final SetParent setParent;
    protected final List<ChildArrival> children = new ArrayList<>();
    protected ParentArrival(UndeliveredInfo info, SetParent setParent, GsQuantity quantity, boolean divide) {
      super(info, quantity);
      this.setParent = setParent;
      // Children follow getChildren order. Each child reads parent.quantity, which the super
      // constructor has already set.
      for (SetChild child: setParent.getChildren()) {
        ChildArrival arrival = new ChildArrival(this, child);
        if (divide) arrival.divide();
        children.add(arrival);
      }
    }
    public SlotState getState() {
      return SlotState.PARENT;
    }
    public ChildArrival[] getChildren() {
      return children.toArray(new ChildArrival[0]);
    }
    /** 親の数量を変えると子の数量も変わる */
    public GsQuantity setQuantity(GsQuantity value) {
      // Children are scaled from the clamped quantity, not from the value requested. For example,
      // a parent quantity of 3 with scd_quantity 2 gives a child quantity of 6.
      super.setQuantity(value);
      for (ChildArrival child: children) {
        child.quantity = quantity.multiply(child.setChild.scd_quantity);
        if (child.divisionSet != null || quantity.isZero()) child.divide();
      }
      return quantity;
    }
    /** 親の在庫は増えない */
    protected void divide() {
    }
  }

  /** セット子のスロット。数量は親の数量×子の数 */
  public class ChildArrival extends Slot {
    protected final ParentArrival parent;
    protected final SetChild setChild;
    protected ChildArrival(ParentArrival parent, SetChild setChild) {
      // The child's initial quantity is the parent's quantity at construction times the set child
      // quantity.
      super(parent.supplier, setChild.getGoods(), parent.quantity.multiply(setChild.scd_quantity));
      this.parent = parent;
      this.setChild = setChild;
    }
    public SlotState getState() {
      return SlotState.CHILD;
    }
    public ParentArrival getParent() {
      return parent;
    }
    /** 子の数量は親に従う */
    public GsQuantity setQuantity(GsQuantity value) {
      // The value is ignored. Only ParentArrival.setQuantity changes a child's quantity.
      return quantity;
    }
    public EDate getEarliestLimit() {
      return parent.getEarliestLimit();
    }
    /** 親の単価を子に按分したもの */
    public PriceSet getUnitCost() {
      // The apportioned costs are read by position against the parent's children and matched by
      // set child id. The split uses the parent's unit cost and the current date, and an unmatched
      // child gets an empty PriceSet.
      SetChild[] all = parent.setParent.getChildren();
      PriceSet[] costs = parent.setParent.apportionCost(new EDate(), parent.getUnitCost());
      for (int i = 0; i < all.length; i++) {
        if (all[i].f_id.equals(setChild.f_id)) return costs[i];
      }
      return new PriceSet();
    }
  }

  /** 発注・仕入のいずれもない保留スロット */
  public class SuspendedSlot extends Slot {
    /**
     * With no buying or order line, this slot keeps the base defaults: an empty remaining string
     * and zero unit cost.
     */
    public SuspendedSlot(Supplier supplier, Goods goods, GsQuantity quantity) {
      super(supplier, goods, quantity);
    }
    public SlotState getState() {
      return SlotState.SUSPEND;
    }
  }
}
