/*
 * Keeps pending delivery-method changes (take home versus ship) for the goods lines of one
 * customer trade and writes the ones that can be carried out. The constructor loads a TradeModel
 * and a TradeStateModel for the same trade id. The toggle methods record requested methods in the
 * methods map. isChangeable checks return records and goods state slots to decide whether a
 * pending change can be applied. applyChanges walks the rows and moves each applicable line by
 * inserting or deleting its inventory allocation and goods state records. It then writes the
 * customer override and the recalculated trade inside an entity-cache savepoint.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.bl.closing.TradeModel.TradeItem;
import com.cm55.gs.bl.closing.TradeModel.TradeRow;
import com.cm55.gs.bl.closing.TradeStateModel.TradeGoodsSlot;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerGoodsState.CustomerGoodsStateStore;
import com.cm55.gs.db.customer.CustomerGoodsState.GoodsStatus;
import com.cm55.gs.db.customer.CustomerReturnGoods;
import com.cm55.gs.db.customer.CustomerReturnGoods.CustomerReturnGoodsStore;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryMethod;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryAllocation.InventoryAllocationStore;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class TradeMethodManager {

  private static final Logger logger = LoggerFactory.getLogger(TradeMethodManager.class);

  protected Session session;
  protected CustomerTrade trade;
  protected TradeModel items;
  protected TradeStateModel slots;
  /**
   * Holds an entry only while the requested method differs from the record's current one, because
   * setMethod removes entries that match. A null lookup therefore means "unchanged".
   */
  protected Map<TradeItem, DeliveryMethod> methods = new HashMap<>();
  /**
   * When set, this overrides the trade's own customer in getCustomer, and applyChanges writes its
   * id into ctd_customer_id.
   */
  protected Customer customer; // 仮の得意先

  public TradeMethodManager(Session session, Long tradeId) {
    this.session = session;
    this.items = new TradeModel(session, tradeId);
    this.slots = new TradeStateModel(session, tradeId);
    // The trade record comes from the item model, so items must be built before this line.
    this.trade = items.getCustTrade();
  }

  public TradeModel getItems() {
    return items;
  }

  public TradeStateModel getSlots() {
    return slots;
  }

  public CustomerTrade getTrade() {
    return trade;
  }

  /**
   * このクラスを介して作成された修正があるかどうか
   */
  public boolean isModified() {
    // With no pending entries there is nothing to check, so the row scan is skipped.
    if (methods.size() == 0) return false;

    // すべての修正が無効なものになっていても、falseとなる。
    for (int row = 0; row < items.getItemCount(); row++) {
      TradeRow tradeItem = items.getItem(row);
      if (!(tradeItem instanceof TradeItem goodsItem)) {
        continue;
      }
      // Marked rows never count as modified, even when they have a pending entry.
      if (goodsItem.isMarked()) continue;

      DeliveryMethod method = getNewMethod(goodsItem);
      if (method == null) continue;

      // Returns on the first pending change that passes isChangeable, so pending entries that
      // would all be rejected still give false.
      if (isChangeable(goodsItem)) return true;
    }
    return false;
  }

  /**
   * 持ち帰りなら出荷、出荷なら持ち帰りとする。
   * @param goodsItem 対象の商品
   */
  public void toggleMethod(TradeItem goodsItem) {
    if (logger.isTraceEnabled()) logger.trace("toggleMethod " + goodsItem);

    // 現在のもうひとつを取得
    DeliveryMethod method = getEffectiveMethod(goodsItem);
    // Example: the record is TO_DELIVER and nothing is pending, so the effective method is
    // TO_DELIVER and BRING_BACK is stored. Toggling again computes TO_DELIVER, which equals the
    // record, so setMethod drops the entry instead of storing it.
    setMethod(goodsItem, opposite(method));
  }

  /** 持ち帰りと出荷の反対側 */
  private static DeliveryMethod opposite(DeliveryMethod method) {
    return method == DeliveryMethod.BRING_BACK ? DeliveryMethod.TO_DELIVER : DeliveryMethod.BRING_BACK;
  }

  /**
   * すべて切り替え
   */
  public void toggleAllMethods() {
    if (logger.isTraceEnabled()) logger.trace("toggleAllMethods");

    // 最初の商品だけを見る
    TradeItem goodsItem = (TradeItem) items.getItem(0);
    DeliveryMethod method = getEffectiveMethod(goodsItem);
    method = opposite(method);

    for (int row = 0; row < items.getItemCount(); row++) {
      TradeRow tradeItem = items.getItem(row);
      if (!(tradeItem instanceof TradeItem goodsItem2)) {
        continue;
      }
      if (goodsItem2.isMarked()) continue;

      setMethod(goodsItem2, method);
    }
  }



  /**
   * 指定の商品に対して、指定のMethodを適用
   * マップから削除する場合は、現在の値と等しい場合。
   * @param goodsItem 対象の商品
   * @param method 適用する受け渡し方法
   */
  private void setMethod(TradeItem goodsItem, DeliveryMethod method) {
    if (logger.isTraceEnabled()) logger.trace("setMethod " + goodsItem + "," + method);
    // 新メソッドが現在と同じ場合は削除、そうでないなら設定
    if (getCurrentMethod(goodsItem) == method) {
      methods.remove(goodsItem);
    } else {
      methods.put(goodsItem, method);
    }
  }

  /**
   * 現在の受け渡し方法を取得
   */
  public DeliveryMethod getCurrentMethod(TradeItem goodsItem) {
    CustomerTradeGoods tradeGoods = goodsItem.getRecord();
    return tradeGoods.getMethod();
  }

  /**
   * 実効的受け渡しメソッドを取得
   */
  public DeliveryMethod getEffectiveMethod(TradeItem goodsItem) {
    DeliveryMethod newMethod = getNewMethod(goodsItem);
    DeliveryMethod oldMethod = getCurrentMethod(goodsItem);
    // A pending value always differs from the record's, by the setMethod rule; with none pending,
    // the record's method is the effective one.
    if (newMethod != null) {
      assert oldMethod != newMethod;
      return newMethod;
    } else {
      assert oldMethod != null;
      return oldMethod;
    }
  }

  /**
   * 変更された受け渡しメソッドを取得。
   * @param goodsItem 対象の商品
   * @return 変更されなければnull。
   */
  public DeliveryMethod getNewMethod(TradeItem goodsItem) {
    return methods.get(goodsItem);
  }

  /**
   * 受け渡し方法の変更が実行可能かどうか
   */
  public boolean isChangeable(TradeItem goodsItem) {

    CustomerTradeGoods tradeGoods = goodsItem.getRecord();

    // 返品済みの場合は不可
    CustomerReturnGoodsStore returnStore = (CustomerReturnGoodsStore) session.getRelated(CustomerReturnGoods.class);
    // Any return record that references this goods line blocks a change, and this check runs even
    // when no change is pending.
    if (returnStore.getWhere(null, "crg_cust_trade_goods_id="+tradeGoods.f_id).length > 0) {
      return false;
    }

    DeliveryMethod newMethod = getNewMethod(goodsItem);
    // No pending change counts as changeable; callers skip such rows before they ask.
    if (newMethod == null) return true;

    TradeGoodsSlot slot = slots.getSlot(goodsItem.getRecord().f_id);

    // どこから、どこへの変更かによって判定を行う
    switch(getCurrentMethod(goodsItem)) {

    // 仮注文 > *は実装番外とする
    case ASSUMED_ORDER:
      // A line currently on ASSUMED_ORDER is never changeable, whatever the target.
      return false;

      // 出荷 > 持ち帰りのみ可能
    case TO_DELIVER:
      if (newMethod != DeliveryMethod.BRING_BACK) return false;

      // 全量在庫
      CustomerGoodsState[] states = slot.getStates();
      // Shipping can become take-home only when the line has exactly one goods state, that state
      // is STOCK_ALLOC, and its quantity has the same significant value as the line. That is the
      // shape allocateStock leaves behind.
      if (states.length != 1) return false;

      CustomerGoodsState state = states[0];
      if (state.getState() != GoodsStatus.STOCK_ALLOC) return false;

      // 同量
      if (!tradeGoods.ctg_quantity.hasSameSignificant(state.cgs_quantity)) return false;
      return true;

    case BRING_BACK:
      // Take-home becomes shipping whenever TO_DELIVER is requested; no stock condition is checked
      // here.
      if (newMethod != DeliveryMethod.TO_DELIVER) return false;

      // 状態は無い筈
      assert slot.getStates().length == 0;

      return true;
    default:
      // あり得ない
      assert false;
      return false;
    }

  }

  public Customer getCustomer() {
    if (customer != null) return customer;
    return trade.getCustomer();
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  /**
   * Reports true only when there is no customer, neither the override nor the trade's own, and an
   * applicable pending change moves a line to TO_DELIVER or ASSUMED_ORDER. Changes to BRING_BACK
   * need no customer.
   */
  public boolean requiresCustomer() {
    if (getCustomer() != null) return false;
    if (!isModified()) return false;

    /*
     * 何か選択したことで、かつ、それが有効なオペレーションの場合に、
     * customer==nullの場合はtrueを返す。
     */
    for (int row = 0; row < items.getItemCount(); row++) {
      TradeRow tradeItem = items.getItem(row);
      if (!(tradeItem instanceof TradeItem goodsItem)) {
        continue;
      }
      if (goodsItem.isMarked()) continue;

      DeliveryMethod newMethod = getNewMethod(goodsItem);
      if (newMethod == null) continue;

      if (!isChangeable(goodsItem)) continue;

      switch (newMethod) {
      case ASSUMED_ORDER:
      case TO_DELIVER: // 在庫引き当て実行
        return true;
      case BRING_BACK:
        continue;
      default:
        assert false;
        continue;
      }
    }
    return false;
  }



  /**
   * すべての変更を永続化しようとします。
   * 実際に実行可能な変更のみを実行し、残りはそのまま残します。
   * @return 実行可能なトランザクションが返されます。
   */
  public Transaction3 applyChanges() {

    // Trace dump of every goods line with its current and pending method, made before anything is
    // written.
    if (logger.isTraceEnabled()) {
      for (int row = 0; row < items.getItemCount(); row++) {
        TradeRow tradeItem = items.getItem(row);
        if (!(tradeItem instanceof TradeItem goodsItem)) {
          continue;
        }
        if (logger.isTraceEnabled()) {
          CustomerTradeGoods tradeGoods = goodsItem.getRecord();
          logger.trace("goodsItem:" + tradeGoods.toString() + ", " + getCurrentMethod(goodsItem) + ", " + getNewMethod(goodsItem));
        }
      }
    }

    Transaction3 transactions = new Transaction3();
    // The entity cache serves as a savepoint. commit follows a successful tryExecute, and the
    // finally block calls rollback on every exit, including when an exception comes from a write
    // or from tryExecute.
    Transaction savept = session.setSavePoint();

    try {
      for (int row = 0; row < items.getItemCount(); row++) {
        TradeRow tradeItem = items.getItem(row);
        if (!(tradeItem instanceof TradeItem goodsItem)) {
          continue;
        }
        if (logger.isTraceEnabled()) {
          CustomerTradeGoods tradeGoods = goodsItem.getRecord();
          logger.trace("goodsItem:" + tradeGoods.toString());
        }

        DeliveryMethod newMethod = getNewMethod(goodsItem);
        // Rows with no pending change, or whose change fails isChangeable, are left untouched, and
        // their map entries stay in place.
        if (newMethod == null) continue;

        // 実行可能か
        if (!isChangeable(goodsItem)) continue;

        DeliveryMethod oldMethod = getCurrentMethod(goodsItem);

        if (logger.isTraceEnabled()) logger.trace("old:" + oldMethod + ", new:" + newMethod);

        // isChangeable lets only BRING_BACK and TO_DELIVER origins through, so one of these two
        // branches always runs.
        switch (oldMethod) {
        case BRING_BACK:
          assert newMethod == DeliveryMethod.TO_DELIVER;
          allocateStock(transactions, goodsItem);
          break;
        case TO_DELIVER:
          assert newMethod == DeliveryMethod.BRING_BACK;
          releaseStock(transactions, goodsItem);
          break;
        default:
          assert false;
        }
      }
      // The trade's customer is replaced only when an override was set.
      if (customer != null) {
        trade.ctd_customer_id = customer.f_id;
      }
      // The trade state is recalculated after the goods lines have changed, then written.
      trade.recalcState();
      trade.write(null);

      transactions.tryExecute(session);
      savept.commit();
      methods.entrySet().removeIf(e -> getCurrentMethod(e.getKey()) == e.getValue());
      return transactions;
    } finally {
      savept.rollback();
    }
  }

  /**
   * 出荷引当を実施
   * BringBack -> ToDeliver
   */
  private void allocateStock(Transaction3 transactions, TradeItem goodsItem) {
    // Inserts an allocation at the terminal's depot for the full line quantity, switches the line
    // to TO_DELIVER, and inserts a STOCK_ALLOC state of the same quantity. The line then meets the
    // conditions isChangeable requires for switching back.
    CustomerTradeGoods tradeGoods = goodsItem.getRecord();

    // 引当は存在しないはず
    InventoryAllocationStore allocStore  = (InventoryAllocationStore) session.getRelated(InventoryAllocation.class);
    assert allocStore.getWhere(null, "sal_cust_trade_goods_id="+tradeGoods.f_id).length == 0;

    // 在庫引当
    InventoryAllocation alloc = allocStore.newRecord();
    alloc.sal_cust_trade_goods_id = tradeGoods.f_id;
    alloc.sal_depot_id = getTerminalDepotId();
    alloc.sal_goods_id = tradeGoods.ctg_goods_id;
    alloc.sal_quantity = tradeGoods.ctg_quantity;
    alloc.insert(null);

    // 上書する
    tradeGoods.setMethod(DeliveryMethod.TO_DELIVER);
    if (logger.isTraceEnabled()) logger.trace("writing " + tradeGoods.toString());
    tradeGoods.write(null);

    // 新規ステータスを挿入
    CustomerGoodsStateStore stateStore = (CustomerGoodsStateStore) session.getRelated(CustomerGoodsState.class);
    assert stateStore.getWhere(null, "cgs_cust_trade_goods_id="+tradeGoods.f_id).length == 0;

    CustomerGoodsState state = stateStore.newRecord();
    state.cgs_cust_trade_goods_id = tradeGoods.f_id;
    // The state is linked both to the goods line and to its trade.
    state.cgs_cust_trade_id = tradeGoods.ctg_cust_trade_id;
    state.cgs_quantity = tradeGoods.ctg_quantity;
    state.setState(GoodsStatus.STOCK_ALLOC);
    state.insert(null);
  }

  /**
   * BringBack <- ToDeliver
   */
  private void releaseStock(Transaction3 transactions, TradeItem goodsItem) {

    // Undoes allocateStock: deletes the single allocation, sets the line back to BRING_BACK, and
    // deletes its single STOCK_ALLOC state. The assertions expect quantities equal to the
    // allocation's.
    CustomerTradeGoods tradeGoods = goodsItem.getRecord();

    InventoryAllocationStore allocStore  = (InventoryAllocationStore) session.getRelated(InventoryAllocation.class);

    // 削除。1つだけ合るはず
    InventoryAllocation allocs[] = allocStore.getWhere(null, "sal_cust_trade_goods_id="+tradeGoods.f_id);
    assert allocs.length == 1;

    allocs[0].delete(null);
    Long sal_depot_id = allocs[0].sal_depot_id;
    GsQuantity quantity = allocs[0].sal_quantity;

    // 受渡方法を元に戻す
    assert tradeGoods.ctg_quantity.hasSameSignificant(quantity);
    tradeGoods.setMethod(DeliveryMethod.BRING_BACK);
    tradeGoods.write(null);

    // 在庫ステータスを除去
    CustomerGoodsStateStore stateStore = (CustomerGoodsStateStore) session.getRelated(CustomerGoodsState.class);
    CustomerGoodsState states[] = stateStore.getWhere(null, "cgs_cust_trade_goods_id="+tradeGoods.f_id);
    assert states.length == 1;
    assert states[0].cgs_quantity.hasSameSignificant(quantity);
    assert states[0].getState() == GoodsStatus.STOCK_ALLOC;
    states[0].delete(null);
  }



  /**
   * Depot id of the terminal returned by Terminal.getCurrent; allocateStock uses it.
   */
  private Long getTerminalDepotId() {
    Terminal terminal = Terminal.getCurrent();
    return terminal.trm_depot_id;
  }

}
