/*
 * Splits stock of a set item into its component items at one depot, or builds sets back from those
 * components, and records each step as an inventory move. The caller passes the session to the
 * constructor, then calls setDepot and setGoods. setGoods finds the goods' set parent and loads the children and each
 * child's current standard purchase price. divide uses those prices to share the parent's unit
 * cost among the children. compose goes the other way and sums each child's unit cost, times its
 * per-set quantity, into the parent's cost. Available quantities are read from the depot inventory
 * row for the selected depot and goods.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.SetChild.SetChildStore;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.DepotInventory.DepotInventoryStore;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.inventory.InventoryMove.AddToDepot;
import com.cm55.gs.db.inventory.InventoryMove.MoveType;
import com.cm55.gs.db.inventory.InventoryMove.SubFromDepot;
import com.cm55.gs.db.inventory.PriceSet;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * セット分解。
 *
 */
public class SetBreakupModel {

  private static final Logger log = LoggerFactory.getLogger(SetBreakupModel.class);

  /** セッション */
  private Session session;

  /** 対象デポ */
  private Depot depot;

  /** 親セット商品 */
  private SetParent parentGoods;

  /** 子商品 */
  protected SetChild[] children;

  /** children毎の仕入れ単価 */
  private GsPrice[] childPrices;

  /** 全体の仕入れ価格 */
  private GsPrice totalPrice;

  /**
   * Only the session is stored here; depot and parent stay null until their setters run, so
   * isValid is false until then.
   */
  public SetBreakupModel(Session session) {

    this.session = session;
    if (log.isTraceEnabled()) log.trace("SetBreakupOpe");


  }

  /**
   * Children are not checked here, but they are loaded together with the parent in setGoods.
   */
  public boolean isValid() {
    if (depot == null || parentGoods == null) return false;
    return true;
  }

  public void setDepot(Depot depot) {
    this.depot = depot;
  }

  public Depot getDepot() {
    return depot;
  }

  public SetParent getParent() {
    return parentGoods;
  }


  /** 親商品を設定する。セット親でない商品なら親なしとする */
  public void setGoods(Goods goods) {
    SetParent parent = ((SetParent.SetParentStore) session.getRelated(SetParent.class)).findByGoodsId(goods.f_id);
    this.parentGoods = parent;
    if (parent == null) return;

    // setParent毎にセット要素を検索
    SetChildStore childStore = session.getRelated(SetChild.class);
    // children stays null until this runs, so childCount, getChild, getComposableStock, divide and
    // compose all need setGoods called first.
    this.children = childStore.findByParentId(parent.f_id);

    // 価格関連を計算
    PriceSlotDao priceSlotStore = session.getRelated(PriceSlot.class);

    childPrices = new GsPrice[children.length];

    // The price slot is looked up for the current date, so the prices are the ones in effect now.
    EDate date = new EDate();
    totalPrice = GsPrice.ZERO;
    for (int i = 0; i < children.length; i++) {
      SetChild child = children[i];
      childPrices[i] = priceSlotStore.valueOfKind(child.getGoods(), PriceKind.StdPurchase, date).getBody();
      // totalPrice is the purchase value of one complete set, e.g. child A at 100 with quantity 2
      // plus child B at 50 with quantity 1 gives 250.
      totalPrice = totalPrice.add(childPrices[i].multiplyBy(child.scd_quantity));
    }

    if (log.isTraceEnabled()) {
      log.trace("setParent " + parent.getGoods().getFullName());
      for (int i = 0; i < children.length; i++) {
        SetChild child = children[i];
        log.trace("  " + child.getGoods().getFullName() + ", " + childPrices[i]);
      }
      log.trace("total " + totalPrice);
    }
  }

  public int childCount() {
    return children.length;
  }

  public SetChild getChild(int row) {
    return children[row];
  }

  public GsQuantity getParentStock() {
    if (!isValid()) return GsQuantity.ZERO;
    return getAvailQty(parentGoods.getGoods().f_id);
  }

  public GsQuantity getChildStock(int row) {
    if (!isValid()) return GsQuantity.ZERO;
    return getAvailQty(children[row].getGoods().f_id);
  }

  public GsQuantity getParentQty() {
    return getParentStock();
  }

  /** 親商品の有効在庫の表示文字列 */
  public String getParentStockText() {
    if (!isValid()) return "";
    return getParentStock().toString(parentGoods.getGoods().gds_frac_quantity);
  }


  /**
   * Each child limits how many sets can be built to its available quantity divided by its per-set
   * quantity, and the smallest limit wins. E.g. A has 6 available at 2 per set, giving 3, and B
   * has 5 at 1 per set, giving 5, so the result is 3. With no children the result is
   * Integer.MAX_VALUE, and with no depot selected every child reports zero.
   */
  public GsQuantity getComposableStock() {
    int max = Integer.MAX_VALUE;
    for (int i = 0; i < children.length; i++) {
      SetChild child = children[i];
      GsQuantity qty = getChildStock(i);
      int temp = qty.divide(child.scd_quantity).toInteger();
      max = Math.min(max, temp);
    }
    return new GsQuantity(max);
  }


  /**
   * 指定された数量で分解を行う。
   */
  public Transaction3 divide(Trace trace, GsQuantity parentQty) {
    if (log.isTraceEnabled()) log.trace("divide " + parentQty);

    Transaction3 txs = new Transaction3();

    // まず親セットを減らす
    txs.addId(new SubFromDepot(session, trace.f_id, parentGoods.spr_goods_id, parentQty, depot.f_id, MoveType.MOVE_PARENT).getRecordId());

    // 親セットの原価を計算する。
    PriceSet parentCost = new PriceSet();
    GoodsInventoryStore goodsInvStore = session.getRelated(GoodsInventory.class);
    // The parent's unit cost has a body, a tax and a carfare part, and each part is shared out
    // separately below.
    parentCost = goodsInvStore.getUnitCost(parentGoods.spr_goods_id);
    if (log.isTraceEnabled()) log.trace("parentCost " + parentCost);

    for (int i = 0; i < children.length; i++) {
      SetChild child = children[i];
      // Each part is scaled by the child's share of the set's purchase value. With a parent body
      // of 500, a child price of 100 and totalPrice 250, the child body is 500×100/250 = 200.
      PriceSet childCost = new PriceSet(parentCost.bodyPrice.mulDiv(childPrices[i], totalPrice), parentCost.taxPrice.mulDiv(childPrices[i], totalPrice), parentCost.carfare.mulDiv(childPrices[i], totalPrice));

      // The quantity added is the per-set quantity times the number of sets broken up, e.g. 2 × 3
      // = 6.
      txs.addId(new AddToDepot(session, child.scd_goods_id, child.scd_quantity.multiply(parentQty), null,
          depot.f_id, childCost, MoveType.MOVE_CHILD).getRecordId());

      if (log.isTraceEnabled()) log.trace("child " + child.getGoods().getFullName() + ", " + childCost);
    }
    // The built moves run together here, and the transaction is returned so the caller can inspect
    // it.
    txs.tryExecute(session);

    return txs;
  }

  public Transaction3 compose(Trace trace, GsQuantity parentQty) {

    if (log.isTraceEnabled()) log.trace("compose " + parentQty);

    Transaction3 txs = new Transaction3();

    PriceSet parentCost = new PriceSet();
    
    GoodsInventoryStore goodsInvStore = session.getRelated(GoodsInventory.class);

    for (SetChild child : children) {

      // Each child gives up its per-set quantity times the number of sets being built.
      GsQuantity subtract = child.scd_quantity.multiply(parentQty);
      txs.addId(new SubFromDepot(session, trace.f_id, child.scd_goods_id, subtract, depot.f_id, MoveType.MOVE_CHILD).getRecordId());

      PriceSet childCost = goodsInvStore.getUnitCost(child.scd_goods_id);
      // The parent cost sums each child's unit cost times its per-set quantity, e.g. a body of 80
      // × 2 plus 50 × 1 gives 210.
      parentCost.bodyPrice = parentCost.bodyPrice.add(childCost.bodyPrice.multiplyBy(child.scd_quantity));
      parentCost.taxPrice = parentCost.taxPrice.add(childCost.taxPrice.multiplyBy(child.scd_quantity));
      parentCost.carfare = parentCost.carfare.add(childCost.carfare.multiplyBy(child.scd_quantity));

      if (log.isTraceEnabled()) log.trace("  " + child.getGoods().getFullName() + ", " + childCost);
    }
    if (log.isTraceEnabled()) log.trace("parentCost " + parentCost);

    // The parent is added last, at the summed cost, after every child subtraction has been queued.
    txs.addId(new AddToDepot(session, parentGoods.spr_goods_id, parentQty, null, depot.f_id, parentCost, MoveType.MOVE_PARENT).getRecordId());
    txs.tryExecute(session);
    return txs;

  }



  private GsQuantity getAvailQty(Long goodsId) {
    // With no depot or parent set, nothing is queried and the result is zero.
    if (parentGoods == null || depot == null) return GsQuantity.ZERO;

    if (log.isTraceEnabled()) {
      Goods goods = session.getById(goodsId);
      log.trace("getAvailQuantity " + goods.getFullName() + ", " + depot.dpt_name);
    }

    DepotInventoryStore invStore = session.getRelated(DepotInventory.class);
    // At most one inventory row is expected for each depot and goods pair; if there is none, the
    // result is zero.
    DepotInventory inventory = invStore.findOne("div_depot_id=" + depot.f_id + " and div_goods_id=" + goodsId);
    if (inventory == null) return GsQuantity.ZERO;
    return inventory.div_quantity;
  }
}
