/*
 * Holds one customer trade as an ordered list of rows for a register screen. Each group's goods
 * rows sit just above that group's subtotal row, and ungrouped goods follow the last subtotal row.
 * The constructors load or create the trade and its trace, then setup builds the rows from the
 * stored groups and ungrouped goods. Editing methods change prices, discounts, quantities, depots
 * and grouping, recompute the group subtotals and trade totals, and dispatch row and total events
 * to listeners. completeTrade writes the trace, trade, groups and goods in that order, can book
 * inventory moves, and printReceipt renders the same rows to a receipt printer.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.counting.RecountMark;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerReceiving;
import com.cm55.gs.db.customer.CustomerReward;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods.DeliveryMethod;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.GsCustTradeSetting;
import com.cm55.gs.db.customer.InvoiceType;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.customer.TradeGroup;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.dev.rp.ReceiptWriter;
import com.cm55.gs.dev.rp.TextSize;
import com.cm55.gs.orm.DelayedTrx;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * 取引。商品グループを編集し、レジスタでの売上、出金、見積について最終的な会計処理を行う
 * 最初のレジスタ処理と、取引編集とは兼用できる。
 *
 */

public class TradeModel extends EventBus {

  private static final Logger log = LoggerFactory.getLogger(TradeModel.class);

  //============================== データ
  /** セッション */
  protected Session session;

  /** 取引日 */
  protected EDate tradeDate;

  /** 取引設定 */
  protected GsCustTradeSetting tradeSetting;

  /** 端末 */
  private Terminal terminal;

  /** このモデルに紐づくトレース */
  private Trace traceRecord;

  /** 注文 */
  private CustomerTrade custTrade;

  /** 持ち帰り/配達 */
  private DeliveryMethod discountMethod = DeliveryMethod.BRING_BACK;

  /** 個々の商品 */
  private ArrayList<TradeRow<?>> items;

  /** グループの無い商品群 */
  private NoGroupItem noGroupItem;

  /** 削除されたレコード */
  private Set<Record> deletedRecords = new HashSet<>();

  /** 現金やお釣 */
  private Settlement payment;

  //============================== コンストラクタ
  /** トレースが決まっていない取引開始 */
  public TradeModel(Session session, Terminal terminal, Staff staff) {
    this.session = session;
    this.terminal = terminal;
    // Starts a new trade. A trace is created for this terminal and staff, then a blank trade
    // record is linked to that trace's id, so the trace must exist before the trade points at it.
    traceRecord = ((Trace.TraceStore) session.getRelated(Trace.class)).createTrace(terminal, staff, false);
    custTrade = ((CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class)).newRecord();
    custTrade.ctd_trace_id = traceRecord.f_id;
    // New trades always go into the system register sales category. The trade must be fully
    // assigned before setup runs, because setup reads the trade's groups and id.
    custTrade.ctd_category_id = SalesCategory.getBySystem(session, SalesCategory.CategoryKind.REGISTER).f_id;
    setup();
  }

  /** トレース、リストが既にある場合の取引編集 */
  public TradeModel(CustomerTrade custTrade) {
    // Edits an existing trade. The trade's own trace is reused and the terminal currently in use
    // is assumed.
    this(custTrade, Terminal.getCurrent());
  }

  public TradeModel(CustomerTrade custTrade, Terminal terminal) {
    // The session comes from the trade record itself, so all later lookups run in the session that
    // loaded the trade.
    session = custTrade.getSession();
    this.custTrade = custTrade;
    traceRecord = custTrade.getTrace();
    this.terminal = terminal;
    setup();
  }


  /** IDから得る */
  public TradeModel(Session session, Long tradeId) {
    this(session, tradeId, Terminal.getCurrent());
  }

  /** IDから得る */
  public TradeModel(Session session, Long tradeId, Terminal terminal) {
    this.session = session;
    // The id must be non-null. The findById result is used directly to reach the trace, so the id
    // must name a stored trade.
    assert tradeId != null;
    if (log.isTraceEnabled()) log.trace("GsCustTradeModel tradeId:" + tradeId);
    custTrade = ((CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class)).findById(tradeId);
    traceRecord = custTrade.getTrace();
    this.terminal = terminal;
    setup();
  }

  /**
   * Shared by every constructor. It builds the rows, the ungrouped goods holder, the settlement
   * and the depot list from the current custTrade, so custTrade and session must already be
   * assigned.
   */
  protected void setup() {
    if (log.isTraceEnabled()) log.trace("setup");
    // The trade date is always today, whatever the trace date is. Default prices, record
    // recalculation, group recalculation and calcConsumptionTax all read it.
    tradeDate = new EDate();
    tradeSetting = ((DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class)).getInstance(GsCustTradeSetting.class, true);
    // Wraps each stored group record in a TradeGroupItem, keeping the order returned by
    // getTradeGroups.
    TradeGroupItem[] groupList = new Converter<TradeGroup, TradeGroupItem>(TradeGroupItem.class) {
      @Override
      public TradeGroupItem convert(TradeGroup p) {
        return new TradeGroupItem(p);
      }
    }.toTypedArray(custTrade.getTradeGroups());

    if (log.isTraceEnabled()) log.trace(" #groups:" + groupList.length);

    items = new ArrayList<>();

    // Builds the row layout: each group's goods rows come first and its subtotal row follows. For
    // example, groups G1{a,b} and G2{c} give the rows a, b, G1, c, G2.
    for (TradeGroupItem groupItem : groupList) {
      groupItem.loadGoods();
      for (TradeItem goodsItem : groupItem.goods) {
        items.add(goodsItem);
      }
      items.add(groupItem);
    }

    // グループに属さない商品をセットする
    noGroupItem = new NoGroupItem(); // 空のノングループ商品群
    // Ungrouped goods are appended after the last subtotal row. Continuing the example, an
    // ungrouped x gives a, b, G1, c, G2, x, the layout that recalcTotals relies on.
    noGroupItem.loadGoods();
    for (TradeItem goodsItem : noGroupItem.goods) {
      items.add(goodsItem);
    }

    // The settlement is built from the trade. recalcTotals pushes each new sales total into it,
    // and completeTrade reads what was received from it.
    payment = new Settlement(custTrade);

    // The sorted depot list is loaded once per setup. findNextDepot cycles through it in this
    // order.
    depots = ((Depot.DepotStore) session.getRelated(Depot.class)).findAllSorted();
  }

  //==================== インスタンスメソッド

  public Session getSession() {
    return session;
  }

  /** 現在のトレース */
  public Trace getTraceRecord() {
    return traceRecord;
  }

  public CustomerTrade getCustTrade() {
    return custTrade;
  }

  /** 持ち帰り/配達の選択肢 */
  public DeliveryMethod getDiscountMethod() {
    return discountMethod;
  }

  /** 持ち帰り/配達の選択肢 */
  public void setDiscountMethod(DeliveryMethod method) {
    discountMethod = method;
  }

  /**
   * Queues a record for deletion at the next write. A NEWLY record was never stored, so it is
   * simply dropped and not queued.
   */
  protected void addDeletedRecord(Record rec) {
    switch (rec.getEntityState()) {
      case NEWLY:
        return;
      case DELETED:
        // When assertions are disabled, an already DELETED record falls through to EXISTING and is
        // queued anyway.
        assert (false);
      case EXISTING:
    }
    // The queue is a Set, so discarding the same record twice queues it once.
    deletedRecords.add(rec);
  }

  public int getItemCount() {
    return items.size();
  }

  /** index行目のアイテムを得る */
  public TradeRow<?> getItem(int row) {
    return items.get(row);
  }

  /** index行目の商品を得る。index行目が商品でない場合はnull */
  public TradeItem getGoodsItem(int row) {
    TradeRow<?> item = getItem(row);
    // Returns null for subtotal rows, so callers such as rotateDepot must check for null before
    // using the result.
    if (item instanceof TradeItem) return (TradeItem) item;
    return null;
  }

  /** index行目の小計行を得る。index行目が小計行でない場合はnull */
  public TradeGroupItem getGroupItem(int row) {
    TradeRow<?> item = getItem(row);
    if (item instanceof TradeGroupItem) return (TradeGroupItem) item;
    return null;
  }

  /** 指定アイテムのインデックスを得る */
  public int indexOf(TradeRow<?> item) {
    return items.indexOf(item);
  }

  /** 商品に限って配列取得する */
  public TradeItem[] getGoodsItems() {
    // Gives only the goods rows, in row order. Subtotal rows are skipped, and a new array is built
    // on each call.
    ArrayList<TradeModel.TradeItem> list = new ArrayList<>(items.size());
    for (TradeRow<?> tradeRow : items) {
      if (tradeRow instanceof TradeItem) list.add((TradeItem) tradeRow);
    }
    return list.toArray(new TradeItem[0]);
  }

  /** 取引の状態を設定する */
  public void setState(CustomerTrade.TradeState state) {
    custTrade.setState(state);
  }

  /** Settleを得る */
  public Settlement toCashily() {
    // Returns the settlement that recalcTotals keeps updated. Amounts received through it are the
    // ones completeTrade records.
    return payment;
  }

  //=========================== 取引他の情報指定

  /** 顧客を設定する。 */
  public void setCustomer(Customer customer) {
    // Passing null detaches the trade from any customer. Otherwise only the customer's id is
    // stored.
    if (customer == null) {
      custTrade.ctd_customer_id = null;
      return;
    }
    custTrade.ctd_customer_id = customer.f_id;
  }

  //=========================== 削除,リセット

  /** 取引(見積)を削除する。*/
  public void delete() {
    // Removes the whole trade. If any step throws, control reaches the rollback in finally without
    // the commit having run.
    Transaction savept = session.setSavePoint();
    try {
      // Each row is discarded first, so the goods and group records that were already stored are
      // queued for deletion.
      clearItems();
      payment.delete();
      // 既存のレコードを削除キューに入れる。新しいものはそのまま放棄
      if (custTrade.getEntityState() == Record.EntityStateKind.EXISTING) {
        custTrade.delete(null);
      }
      // After this line the model has no trade, so only a new model can be used for further work.
      custTrade = null;
      // Deletes the goods and group records queued by clearItems, inside the same savepoint.
      releaseDeletedRecords();
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /** 商品群をクリア */
  public void clear() {
    // Empties the rows and the trade record's own data, then tells listeners the view must be
    // rebuilt.
    clearItems();
    custTrade.clear();
    dispatch(new ClearedEvent());
  }

  /**
   * Discards every row, which queues stored records for deletion. It then starts a fresh ungrouped
   * holder and zeroes the settlement total, so the next write has nothing left from the old rows.
   */
  private void clearItems() {
    for (TradeRow<?> item : items)
      item.discard();
    items = new ArrayList<>();
    noGroupItem = new NoGroupItem();
    payment.updateTotal(GsMoney.ZERO);
  }

  //=========================== 商品追加

  /** 商品の追加 */
  public TradeItem addGoods(Goods goods, GsPrice salesPrice, GsPrice purchasePrice, GsQuantity quantity, String extraName) {
    // Appending goods is insertion at the row count.
    return insertGoods(items.size(), goods, salesPrice, purchasePrice, quantity, extraName);
  }

  /** 商品の追加 */
  public TradeItem insertGoods(int index, Goods goods, GsPrice salesPrice, GsPrice purchasePrice, GsQuantity quantity, String extraName) {
    // A given sales price must be zero or more. Passing null means the selling price on the trade
    // date is used.
    assert (salesPrice == null || salesPrice.isNotNegative());
    if (log.isTraceEnabled()) log.trace("addGoods " +index + ", " + goods + ", " + salesPrice + ", " + quantity);
    CustomerTradeGoods.CustomerTradeGoodsStore trgStore = (CustomerTradeGoods.CustomerTradeGoodsStore) session.getRelated(CustomerTradeGoods.class);
    PriceSlot.PriceSlotDao priceSlotStore = (PriceSlot.PriceSlotDao) session.getRelated(PriceSlot.class);
    GoodsExtra goe = null;
    // An extra name creates a new per-goods name record. The goods row points at its id, and
    // TradeItem.writeRecord writes it first.
    if (extraName != null) {
      goe = ((GoodsExtra.GoodsExtraStore) session.getRelated(GoodsExtra.class)).newRecord();
      goe.goe_goods_id = goods.f_id;
      goe.goe_name = extraName;
    }

    CustomerTradeGoods trg = trgStore.newRecord();
    // The delivery method is copied from the model-wide choice set through setDiscountMethod.
    trg.setMethod(discountMethod);
    trg.ctg_cust_trade_id = custTrade.f_id;
    trg.ctg_goods_id = goods.f_id;
    trg.ctg_quantity = quantity;
    trg.ctg_nontaxable = goods.gds_nontaxable;
    if (goe != null) trg.ctg_goods_extra_id = goe.f_id;

    // salesPriceがnullの場合は、取引日の売価を用いる
    if (salesPrice == null) {
      salesPrice = priceSlotStore.valueOfKind(goods, PriceKind.Selling, tradeDate).getTotal();
    }
    // List, sales and real price all start equal, so the goods has no discount until one is set.
    trg.ctg_list_price = salesPrice;
    trg.ctg_sales_price = salesPrice;
    trg.ctg_real_price = salesPrice;

    // purchasePriceがある場合は運賃を加えて原価とする。無い場合は取引日の原価を用いる
    if (purchasePrice != null) {
      // The cost is the purchase price plus the carfare cost on the trade date. For example, a
      // purchase price of 500 and a carfare cost of 20 give a cost of 520.
      trg.ctg_cost_price = purchasePrice.add(priceSlotStore.valueOfKind(goods, PriceKind.Carfare, tradeDate).getBody());
      trg.ctg_purchase_price = purchasePrice;
    } else {
      trg.ctg_cost_price = priceSlotStore.valueOn(goods, tradeDate).getBody();
    }

    // Lets the goods record derive its own amounts from the prices and quantity just set.
    trg.updateGrossProfit(tradeDate);

    TradeItem goodsItem = new TradeItem(trg, goe);

    // グループ無し商品をitemsに追加するが、そのすぐ後ろにグループがあるかを情報として得る
    items.add(index, goodsItem); // グループ無し商品リストに追加
    AbstractTradeGroupItem grpItem = null;
    int after = 0;
    for (int i = index + 1; i < items.size(); i++) { // 直後のグループを探す
      if (items.get(i) instanceof TradeGroupItem) {grpItem = (TradeGroupItem) items.get(i); break;}
      after++;
    }

    if (grpItem == null) { // 直後のグループが無い場合は、グループ無しの商品とする
      grpItem = noGroupItem;
    }
   
    // The new goods joins the list of the group below it at the position matching its row, and its
    // row is placed at index in items.
    grpItem.insertGoods(grpItem.getGoodsCount() - after, goodsItem); // 商品を追加
    // Listeners hear of the new row before totals are recomputed, so the TotalChangedEvent from
    // recalcTotals comes after TradeRowAdded.
    dispatch(new TradeRowAdded(index));
    refreshGroupOf(goodsItem);
    recalcTotals();
    return goodsItem;
  }

  /** グループを生成するにあたって、直前のnoGroupItemに存在する商品群を、確定したグループに変換する */
  public void flushNoGroupItems() {
    // Does nothing when there are no ungrouped goods, because addGroup must not create an empty
    // subtotal.
    if (noGroupItem.getGoodsCount() > 0) addGroup();
  }

  /** 小計追加可能であれば、nullを返す。不可能な場合はエラーメッセージを返す */
  public String getSubtotalError() {
    // Returns a message if there are no rows, or if the last row is already a subtotal. Otherwise
    // null means addGroup may be called, which also requires ungrouped goods to exist.
    if (getItemCount() == 0) {
      return "小計行は作れません";
    }
    Record lastRec = getItem(getItemCount() - 1).getRecord();
    if (lastRec instanceof TradeGroup) {
      return "既に小計行があります";
    }
    return null;
  }


  /** 直前のnoGroupItemに存在する商品群を新たなグループとする */
  public TradeGroupItem addGroup() {
    if (log.isTraceEnabled()) log.trace("addGroup");

    // 空の小計は生成しない
    assert (noGroupItem.getGoodsCount() > 0);

    // The group record is new and unsaved. It is only written by TradeGroupItem.writeRecord during
    // writeBasicInfo.
    TradeGroup.CustomerTradeGroupStore groupStore = (TradeGroup.CustomerTradeGroupStore) session.getRelated(TradeGroup.class);
    TradeGroup tpg = groupStore.newRecord();

    TradeGroupItem groupItem = new TradeGroupItem(tpg);

    // Always takes index 0, so the goods keep their order, and each one is detached before being
    // added, as insertGoods asserts.
    while (noGroupItem.getGoodsCount() > 0) {
      TradeItem goodsItem = noGroupItem.removeGoodsAt(0);
      groupItem.add(goodsItem);
    }

    // A fresh holder replaces the emptied one, so later goods start a new ungrouped run.
    noGroupItem = new NoGroupItem();

    // The subtotal row is appended at the end, below the trailing goods it now owns, which keeps
    // the rule that goods sit above their subtotal.
    int row = items.size();
    items.add(groupItem);
    dispatch(new TradeRowAdded(row));
    // Computes the new subtotal and each member's real price from the group's discount, which
    // starts at zero.
    groupItem.resetRealPrices();
    return groupItem;
  }


  /** アイテムの削除(未処理の場合のみ) */
  public void deleteItem(int row) {
    // Rows marked as processed may not be deleted. The row's record type decides whether a goods
    // row or a subtotal row is removed.
    TradeRow<?> item = getItem(row);
    assert (!item.isMarked());
    if (items.get(row).getRecord() instanceof CustomerTradeGoods) {
      deleteGoods(row);
    } else {
      deleteGroup(row);
    }
  }

  /** 商品の削除 */
  protected void deleteGoods(int row) {
    TradeItem removeGoods = (TradeItem) items.get(row);
    if (log.isTraceEnabled()) log.trace("deleteGoods " + row);

    // Every goods row has an owner, which is either a subtotal group or noGroupItem.
    AbstractTradeGroupItem owner = removeGoods.getGroup();
    assert (owner != null);

    // ownerのリストから外す
    owner.removeGoods(removeGoods);

    // removeGoodsをdb的に削除する
    removeGoods.discard();

    items.remove(row);
    dispatch(new TradeRowCountChanged(row));

    // ownerGroupがnoGroupItemでない場合、それは小計商品グループである。
    // その商品数が0になっている場合、ownerGoupはもはや不要であり、削除する
    if (!(owner == noGroupItem)) {
      // The group's index is looked up after the goods row was removed, so it is already shifted.
      // For example, with rows a, G1, deleting a at row 0 gives grpIdx 0.
      int grpIdx = items.indexOf(owner);
      assert (grpIdx >= 0);
      if (owner.getGoodsCount() == 0) {

        // A subtotal with no goods left is removed as a second row, with its own count-changed
        // event.
        items.remove(grpIdx);
        owner.discard();
        dispatch(new TradeRowCountChanged(grpIdx));
        recalcTotals();
        return;
      }
    }

    // Reached for noGroupItem too. Its resetRealPrices only copies sales to real prices, and
    // recalcFrom ignores it.
    if (owner.getGoodsCount() > 0) {
      // 一つ戻って、price,totalをリセットし、さらに上位のグループのtotalを更新する
      owner.resetRealPrices();
      recalcFrom(owner);
    }

    recalcTotals();
    return;
  }


  /** ※どのグループにも所属しない商品は対象としない */
  protected void deleteGroup(int row) {
    if (log.isTraceEnabled()) log.trace("deleteGroup ");

    // The row at the given index must be a subtotal row, or this cast fails.
    TradeGroupItem removeGroup = (TradeGroupItem) items.get(row);

    // 後ろにある商品群を得る
    AbstractTradeGroupItem nextGroup = null;
    // Finds the next subtotal row below. If there is none, the goods move to the ungrouped holder.
    for (int i = row + 1; i < items.size(); i++) {
      if (items.get(i) instanceof TradeGroupItem) {
        nextGroup = (TradeGroupItem) items.get(i);
        break;
      }
    }
    if (nextGroup == null) nextGroup = noGroupItem;

    // 削除するtradeGroupから順次に商品を取り出して、nextGroupの先頭に移す。
    for (int i = removeGroup.getGoodsCount() - 1; i >= 0; i--) {
      TradeItem goodsItem = removeGroup.removeGoodsAt(i);
      nextGroup.insertGoods(0, goodsItem); // nextGroupの先頭に挿入する
    }

    // goodsがnextに移ったことによって、nextの小計の対象が変わる
    nextGroup.resetRealPrices();

    // removeGroupを削除
    removeGroup.discard();

    // Only the subtotal row leaves items. The moved goods rows stay where they were, which is
    // already above the next subtotal row.
    items.remove(row);
    dispatch(new TradeRowCountChanged(row));
    recalcTotals();
    return;
  }

  // ======================================================

  /** 割引き率を設定する */
  public void setDiscountRate(int row, int value) {
    // A goods row applies the rate to its own price and then refreshes its group. A subtotal row
    // applies the rate to the whole group and repaints rows from the group up.
    if (log.isTraceEnabled()) log.trace("setDiscountRate " + row + "," + value);
    TradeRow<?> item = items.get(row);
    if (item instanceof TradeModel.TradeItem) {
      TradeItem goodsItem = (TradeItem) item;
      goodsItem.setDiscountRate(value);
      dispatch(new TradeRowUpdated(row));
      refreshGroupOf((TradeItem) item);
    } else {
      TradeGroupItem groupItem = (TradeGroupItem) item;
      groupItem.setDiscountRate(value);
      recalcFrom(groupItem);
    }
    recalcTotals();
  }

  /**
   * Sets an amount discount on a goods row or a subtotal row. For a subtotal row only that row is
   * repainted, and the totals are recomputed afterwards.
   */
  public void setDiscountPrice(int row, GsMoney value) {
    if (log.isTraceEnabled()) log.trace("setDiscountPrice " + row + "," + value);
    TradeRow<?> item = items.get(row);
    if (item instanceof TradeModel.TradeItem) {
      TradeItem goodsItem = (TradeItem) item;
      goodsItem.setDiscountPrice(value);
      dispatch(new TradeRowUpdated(row));
      refreshGroupOf((TradeItem) item);
    } else {
      TradeGroupItem groupItem = (TradeGroupItem) item;
      groupItem.setDiscountPrice(value);
      dispatch(new TradeRowUpdated(row));
    }
    recalcTotals();
  }
  
  /**
   * Turns the tax contained in a row's price into its discount, so the row is sold at the
   * tax-excluded price. Returns the tax amount the row computed.
   */
  public GsMoney applyConsumptionTax(int row) {
    TradeRow<?> item = items.get(row);
    GsMoney result;
    if (item instanceof TradeModel.TradeItem) {
      TradeItem goodsItem = (TradeItem) item;
      result = goodsItem.applyConsumptionTax();
      dispatch(new TradeRowUpdated(row));
      refreshGroupOf((TradeItem) item);
    } else {
      TradeGroupItem groupItem = (TradeGroupItem) item;
      result = groupItem.applyConsumptionTax();
      dispatch(new TradeRowUpdated(row));
    }
    recalcTotals();
    return result;
  }

  /**
   * 価格確定。<br>
   * 定価、割引等の設定に従って販売価格を決定する。 価格変更や割引の設定にも呼ばれる。<br>
   * realPriceも設定する。
   */
  protected void recalcSalesPrice(CustomerTradeGoods trgds) {
    // Requires that at most one discount kind is set. The rate wins when it is non-zero.
    assert (!trgds.ctg_discount_price.isNonZero() || trgds.ctg_discount_rate == 0);

    // ctg_discount_rate,ctg_discount_priceを適用する
    if (trgds.ctg_discount_rate != 0) {
      trgds.ctg_sales_price =
          tradeSetting
              .discountByRateDouble(trgds.ctg_list_price, trgds.ctg_discount_rate);
    } else if (trgds.ctg_discount_price.isNonZero()) {
      // For example, a list price of 1000 with an amount discount of 100 gives a sales price of
      // 900.
      trgds.ctg_sales_price = trgds.ctg_list_price.subtract(trgds.ctg_discount_price);
    } else {
      trgds.ctg_sales_price = trgds.ctg_list_price;
    }
    // The real price is reset to the sales price. A group discount is applied later by
    // refreshGroupOf through the group's resetRealPrices.
    trgds.ctg_real_price = trgds.ctg_sales_price;
  }

  /** 商品のlistPriceを変更する。realPriceも変更する */
  public void setItemPrice(int row, GsPrice value) {
    // The row must be a goods row. The new list price flows through the discount to the sales
    // price, and then the group subtotal, the record amounts and the trade totals are recomputed.
    if (log.isTraceEnabled()) log.trace("setItemPrice " + row + "," + value);
    TradeItem goodsItem = (TradeItem) items.get(row);
    CustomerTradeGoods trgds = goodsItem.getRecord();
    trgds.ctg_list_price = value;
    recalcSalesPrice(trgds);
    refreshGroupOf(goodsItem);
    goodsItem.getRecord().updateGrossProfit(tradeDate);
    dispatch(new TradeRowUpdated(row));
    recalcTotals();
  }

  /**
   * Changing the cost also reruns the sales price computation and the group refresh, so the real
   * price is rebuilt from the current list price and discount.
   */
  public void setItemCost(int row, GsPrice value) {
    if (log.isTraceEnabled()) log.trace("setItemCost " + row + "," + value);
    TradeItem goodsItem = (TradeItem) items.get(row);
    CustomerTradeGoods trgds = goodsItem.getRecord();
    trgds.ctg_cost_price = value;
    recalcSalesPrice(trgds);
    refreshGroupOf(goodsItem);
    goodsItem.getRecord().updateGrossProfit(tradeDate);
    dispatch(new TradeRowUpdated(row));
    recalcTotals();
  }


  /** goodsが属するGroupに更新通知を送り対応させる */
  protected void refreshGroupOf(TradeItem goodsItem) {
    // Recomputes the subtotal of the group that owns the goods, repaints it and the rows above it,
    // and refreshes the totals. A goods row with no group is left alone.
    AbstractTradeGroupItem group = goodsItem.getGroup();
    if (group == null) return;
    group.resetRealPrices();
    recalcFrom(group);
    recalcTotals();
  }


  /** アイテムの表示更新 */
  protected void recalcFrom(AbstractTradeGroupItem group) {
    // The ungrouped holder has no row, so there is nothing to repaint.
    if (group == noGroupItem) return;

    int i = items.indexOf(group);
    assert (i >= 0);

    // Repaints the subtotal row and every row above it, down to row 0, because earlier rows'
    // displayed amounts may depend on the change.
    dispatch(new TradeRowUpdated(i));

    for (int j = i - 1; j >= 0; j--) {
      dispatch(new TradeRowUpdated(j));
    }
  }

  public void resetDiscountMethod(int row) {
    // Moves the goods row to the next delivery method in the enum's cycle. A subtotal row's record
    // cannot be cast here.
    CustomerTradeGoods tradeGoods = (CustomerTradeGoods) items.get(row).getRecord();
    DeliveryMethod discountMethod = tradeGoods.getMethod();
    tradeGoods.setMethod(discountMethod.getNextMethod());
    dispatch(new TradeRowUpdated(row));
  }

  public void setGoodsDiscountMethod(int row, DeliveryMethod discountMethod) {
    CustomerTradeGoods tradeGoods = (CustomerTradeGoods) items.get(row).getRecord();
    tradeGoods.setMethod(discountMethod);
    dispatch(new TradeRowUpdated(row));
  }

  /**
   * Takes row 0's delivery method, steps it once with next(), and sets all goods rows to that
   * value. Only rows that changed are repainted. Returns null when there are no rows.
   */
  public DeliveryMethod unifyDiscountMethod() {
    if (items.size() == 0) return null;

    DeliveryMethod gsCustTradeMoodGoodsStatus =
        ((CustomerTradeGoods) items.get(0).getRecord()).getMethod();
    gsCustTradeMoodGoodsStatus = gsCustTradeMoodGoodsStatus.getNextMethod();
    for (int i = 0; i < items.size(); i++) {
      Record rec = items.get(i).getRecord();
      if (!(rec instanceof CustomerTradeGoods)) continue;
      CustomerTradeGoods tradeGoods = (CustomerTradeGoods) rec;
      if (gsCustTradeMoodGoodsStatus != tradeGoods.getMethod()) {
        tradeGoods.setMethod(gsCustTradeMoodGoodsStatus);
        dispatch(new TradeRowUpdated(i));
      }
    }
    return gsCustTradeMoodGoodsStatus;
  }

  //====================== depot

  /** index番目の商品のデポを設定する */
  public void rotateDepot(int index) {
    // Sets the goods row to the depot after its current one. Subtotal rows are ignored.
    TradeModel.TradeItem item = getGoodsItem(index);
    if (item == null) return;
    item.setDepot(findNextDepot(item.depotId));
    dispatch(new TradeRowUpdated(index));
  }

  public void rotateAllDepots() {
    if (items.size() == 0) return;
    // The first row's depot decides the target, which is the depot after it. All goods rows are
    // then set to that same depot.
    Long firstDepot = getGoodsItem(0).depotId;
    Depot goodsDepot = findNextDepot(firstDepot);
    for (int i = getItemCount() - 1; i >= 0; i--) {
      TradeItem item = getGoodsItem(i);
      if (item == null) continue;
      item.setDepot(goodsDepot);
      dispatch(new TradeRowUpdated(i));
    }
  }

  /**
   * Sorted depots loaded in setup. findNextDepot reads it in this order.
   */
  protected Depot[] depots;

  /**
   * Cycles through the sorted depots. For example, with [A,B,C], A gives B and C gives A. An
   * unknown or null id gives the first depot, so at least one depot must exist.
   */
  protected Depot findNextDepot(Long depotId) {
    for (int i = 0; i < depots.length; i++) {
      if (!depots[i].f_id.equals(depotId)) continue;
      if (i == depots.length - 1) return depots[0];
      return depots[i + 1];
    }
    return depots[0];
  }

  /** 商品の定価を変更する */
  public TradeItem changeListPrice(int row, GsPrice price) {
    // Goes through TradeItem.setListPrice, which recomputes sales and real prices with the current
    // discount before the group is refreshed.
    TradeItem goodsItem = (TradeItem) items.get(row);
    goodsItem.setListPrice(price);
    dispatch(new TradeRowUpdated(row));
    refreshGroupOf(goodsItem);
    recalcTotals();
    return goodsItem;
  }

  /** 商品の数量を変更する */
  public TradeItem setQuantity(int row, GsQuantity quantity) {
    TradeItem goodsItem = (TradeItem) items.get(row);
    CustomerTradeGoods tradeGoods = goodsItem.getRecord();
    // The new quantity takes effect in the group subtotal and the trade totals through
    // refreshGroupOf and recalcTotals.
    tradeGoods.ctg_quantity = quantity;
    dispatch(new TradeRowUpdated(row));
    refreshGroupOf(goodsItem);
    recalcTotals();
    return goodsItem;
  }

  /** 取引の原価、定価、売価合計と粗利を再計算する */
  private void recalcTotals() {
    // Rebuilds the trade's cost, list and sales totals, then the gross profit and its rate, and
    // pushes the sales total into the settlement. Every goods row adds to the cost and list
    // totals.
    if (log.isTraceEnabled()) log.trace("changeTotal");
    custTrade.ctd_cost_price = GsPrice.ZERO;
    custTrade.ctd_list_price = GsPrice.ZERO;
    custTrade.ctd_sales_price = GsMoney.ZERO;
    for (TradeRow<?> item : items) {
      if (!(item instanceof TradeItem)) {
        if (log.isTraceEnabled()) {
          TradeGroupItem groupItem = (TradeGroupItem) item;
          TradeGroup tradeGroup = groupItem.getRecord();
          log.trace("tradeGroup " + tradeGroup.ctp_sales_total);
        }
        continue;
      }
      CustomerTradeGoods tradeGoods = (CustomerTradeGoods) item.getRecord();
      custTrade.ctd_cost_price = custTrade.ctd_cost_price.add(tradeGoods.ctg_cost_price.multiplyBy(tradeGoods.ctg_quantity));
      custTrade.ctd_list_price = custTrade.ctd_list_price.add(tradeGoods.ctg_list_price.multiplyBy(tradeGoods.ctg_quantity));
      if (log.isTraceEnabled()) log.trace("  " + tradeGoods.ctg_quantity + "," + tradeGoods.ctg_real_price);
    }

    // 最後の小計行より後ろの商品は個々に加算する
    int index;
    // Walks up from the bottom until the first subtotal row. Only trailing ungrouped goods are
    // added one by one, each with its real price times quantity rounded up to money. For rows a,
    // G1, x, only x is added here.
    for (index = items.size() - 1; index >= 0; index--) {
      TradeRow<?> item = items.get(index);
      if (item instanceof TradeGroupItem) break;
      CustomerTradeGoods tradeGoods = ((TradeItem) item).getRecord();
      custTrade.ctd_sales_price = custTrade.ctd_sales_price.add(tradeGoods.ctg_real_price.multiplyBy(tradeGoods.ctg_quantity).ceilToMoney());
    }
    // それより前は小計行の金額を加算する
    for (; index >= 0; index--) {
      TradeRow<?> item = items.get(index);
      if (item instanceof TradeGroupItem) {
        TradeGroup tradeGroup = ((TradeGroupItem) item).getRecord();
        custTrade.ctd_sales_price = custTrade.ctd_sales_price.add(tradeGroup.getAfterDiscount());
      }
    }
    // The sales total is taken as tax-included. Its tax-excluded body on the trace date is
    // compared with the cost, so, for example, a body of 1000 and a cost of 700 give a profit of
    // 300 and a rate of 30 (a percent, as return trades store it and the trade screens show it).
    GsPrice bodyPrice = GsConsumptionTax.excludeTaxOf(session, traceRecord.trc_date, custTrade.ctd_sales_price.toPrice());
    custTrade.ctd_gross_profit = bodyPrice.subtract(custTrade.ctd_cost_price);
    custTrade.ctd_gross_profit_rate = (float) bodyPrice.subtract(custTrade.ctd_cost_price).percentOf(bodyPrice);
    if (log.isTraceEnabled()) log.trace(" total " + custTrade.ctd_sales_price);
    // The settlement's total always follows the latest sales total, and listeners then get
    // TotalChangedEvent.
    payment.updateTotal(custTrade.ctd_sales_price);
    dispatch(new TotalChangedEvent());
  }

  //==================== GoodsItem

  /** 商品アイテム */
  public class TradeItem extends TradeRow<CustomerTradeGoods> {

    /** 所属する商品グループ商品群。グループに属さない場合はnoGroupItemとなる */
    protected AbstractTradeGroupItem group;
    /**
     * Depot used for inventory moves at completion. It starts as the terminal's depot and is
     * changed by the rotate methods.
     */
    protected Long depotId;

    /**
     * Extra name record for this goods, or null when there is none. setExtraName does nothing when
     * it is null.
     */
    protected GoodsExtra goodsExtra;

    private TradeItem(CustomerTradeGoods trg, GoodsExtra goe) {
      assert (trg != null);
      if (log.isTraceEnabled()) log.trace("TradeGoodsItem " + trg);
      record = trg;
      goodsExtra = goe;
      // Each goods row starts at the depot of the model's terminal.
      depotId = terminal.trm_depot_id;
    }

    public Long getGoodsId() {
      return record.ctg_goods_id;
    }

    public Goods getGoods() {
      return (Goods) session.getById(record.ctg_goods_id);
    }

    public DeliveryMethod getMethod() {
      return record.getMethod();
    }

    public GsQuantity getQuantity() {
      return record.ctg_quantity;
    }

    /** getGroup() */
    public AbstractTradeGroupItem getGroup() {
      return group;
    }

    public void setBargainId(Long bargainId) {
      record.ctg_bargain_id = bargainId;
    }

    public Long getBargainId() {
      return record.ctg_bargain_id;
    }

    /**
     * Stores the new list price and recomputes the sales and real prices.
     */
    protected void setListPrice(GsPrice value) {
      record.ctg_list_price = value;
      recalcPrices();
    }

    /**
     * 割引後。金額割引き。
     */
    @Override
    protected void setDiscountPrice(GsMoney value) {
      // The rate is cleared so that only the amount discount applies, which keeps the precondition
      // asserted in recalcSalesPrice.
      record.ctg_discount_rate = 0;
      record.ctg_discount_price = value.toPrice();
      recalcPrices();
    }

    /**
     * 割引後。レート割引き。
     */
    @Override
    protected void setDiscountRate(int value) {
      // Setting a rate clears any amount discount.
      record.ctg_discount_rate = value;
      record.ctg_discount_price = GsPrice.ZERO;
      recalcPrices();
    }

    @Override
    public GsMoney applyConsumptionTax() {
      // The tax inside the list price, taken at today's date, becomes the amount discount. For
      // example, if the tax extracted from 1100 is 100, the sales price becomes 1000. Returns that
      // tax rounded to money.
      GsPrice price = GsConsumptionTax.extractTaxOf(session, new EDate(), record.ctg_list_price);
      record.ctg_discount_price = price;
      record.ctg_discount_rate = 0;
      recalcPrices();
      return price.roundToMoney();
    }

    public boolean setExtraName(String value) {
      if (goodsExtra == null) return false;
      goodsExtra.goe_name = value;
      return true;
    }

    /**
     * Same rule as recalcSalesPrice: a rate first, then an amount discount, otherwise the list
     * price. It also resets the real price and asks the record to recalc.
     */
    private void recalcPrices() {
      if (record.ctg_discount_rate != 0)
        record.ctg_sales_price =
            tradeSetting.discountByRateDouble(record.ctg_list_price, record.ctg_discount_rate);
      else if (record.ctg_discount_price.compareTo(GsPrice.ZERO) != 0)
        record.ctg_sales_price = record.ctg_list_price.subtract(record.ctg_discount_price);
      else record.ctg_sales_price = record.ctg_list_price;

      record.ctg_real_price = record.ctg_sales_price;
      record.updateGrossProfit(tradeDate);
    }

    /** bring_backの場合のみ配達済とみなしてctg_real_price*quantityを返す */
    public GsPrice getDeliveredAmount() {
      // Only BRING_BACK goods count as handed over. Other methods give zero.
      GsPrice res = GsPrice.ZERO;
      if (record.getMethod() == CustomerTradeGoods.DeliveryMethod.BRING_BACK) {
        res = record.ctg_real_price.multiplyBy(record.ctg_quantity);
      }
      if (log.isTraceEnabled()) log.trace("getDeliveredAmount " + record.getGoods().getFullName() + "," + res);
      return res;
    }



    //========= 倉庫関連

    public Depot getDepot() {
      // Looks up the depot by id on every call, so the result follows the latest setDepot.
      return ((Depot.DepotStore) session.getRelated(Depot.class)).findById(depotId);
    }

    public void setDepot(Depot depot) {
      this.depotId = depot.f_id;
    }

    @Override
    protected void writeRecord(int goodsOrder) {
      if (log.isTraceEnabled()) {
        log.trace("TradeGoodsItem.writeRecord " + goodsOrder);
        Goods goods = getGoods();
        log.trace("  goods:" + (goods != null ? goods.getFullName() : ""));
      }
      if (goodsExtra != null) goodsExtra.write(null);
      record.ctg_sort_order = goodsOrder;
      record.ctg_cust_trade_id = custTrade.f_id;

      // noGroupItem has a null record, so ungrouped goods are stored with no group id.
      if (group.record == null) // グループに属さない商品
        record.ctg_cust_trade_group_id = null;
      else
        record.ctg_cust_trade_group_id = group.record.f_id;
      record.write(null);
    }

  }

  /** Goods追加, Group追加、Goods削除etc.で呼ばれるDataEvent */
  public static class TradeEvent {

  }

  /** アイテム/グループの削除 */
  public static class TradeRowCountChanged extends TradeEvent {
    /**
     * Index of the row that was removed.
     */
    public int row;

    protected TradeRowCountChanged(int row) {
      this.row = row;
    }

    @Override
    public String toString() {
      return "ItemDeletedEvent:" + row;
    }
  }

  /** アイテムの追加 */
  public static class TradeRowAdded extends TradeEvent {
    /**
     * Index at which a row was inserted.
     */
    public int row;

    protected TradeRowAdded(int row) {
      this.row = row;
    }

    @Override
    public String toString() {
      return "ItemInsertedEvent:" + row;
    }
  }

  /** アイテムの更新。表をRepaintすべき */
  public static class TradeRowUpdated extends TradeEvent {
    /**
     * Index of a row whose display must be refreshed.
     */
    public int row;

    protected TradeRowUpdated(int row) {
      this.row = row;
    }

    @Override
    public String toString() {
      return "ItemModifiedEvent:" + row;
    }
  }

  /** 合計などの変更 */
  public static class TotalChangedEvent extends TradeEvent {
    @Override
    public String toString() {
      return "TotalChangedEvent";
    }
  }

  public static class ClearedEvent extends TradeEvent {
    @Override
    public String toString() {
      return "ClearedEvent";
    }
  }

  //========================= データアクセス

  //==================取得された商品アクセス
  public boolean hasNonBringBackGoods() {
    // Tells whether any goods row is to be delivered or ordered, that is, not handed over on the
    // spot.
    return checkNonBringBackGoods();
  }

  public boolean checkNonBringBackGoods() {
    for (TradeRow<?> ph : items) {
      if (!(ph instanceof TradeModel.TradeItem)) continue;
      TradeModel.TradeItem th = (TradeModel.TradeItem) ph;
      CustomerTradeGoods tg = th.record;
      if (tg.getMethod() != DeliveryMethod.BRING_BACK) return true;
    }
    return false;
  }

  //==================取引アクセス

  public void setInvoiceType(InvoiceType type) {
    custTrade.setInvoiceType(type);
  }

  /* 全商品に原価が設定されているかどうか */
  public boolean hasCostForAllGoods() {
    // Flushing first puts every goods into a group, so checking group members covers them all. A
    // cost of zero counts as missing. This call creates a subtotal row when ungrouped goods exist.
    flushNoGroupItems();
    for (TradeRow<?> tradeRow : items) {
      if (!(tradeRow instanceof TradeGroupItem)) continue;
      TradeGroupItem tpg = (TradeGroupItem) tradeRow;
      for (TradeItem th : tpg.goods) {
        CustomerTradeGoods tg = th.getRecord();
        if (tg.ctg_cost_price.isZero()) {
          return false;
        }
      }
    }
    return true;
  }

  /** 全商品について原価勘案を行う */
  public void applyCostConsideration(boolean costConsidered) {
    // Cost consideration is forced off if any goods lacks a cost. Each group record then sets its
    // real prices by the flag.
    flushNoGroupItems();
    if (!hasCostForAllGoods()) costConsidered = false;
    for (TradeRow<?> tradeRow : items) {
      if (!(tradeRow instanceof TradeGroupItem)) continue;
      TradeGroupItem tgh = (TradeGroupItem) tradeRow;
      tgh.getRecord().setRealPrices(costConsidered);
    }
  }


  //=========================== フォーカス,状態

  /** 保留 */
  public void suspend() {
    // Puts the trade on hold as INVALID, stamps the trace with the current date and time, and
    // writes everything without touching inventory.
    custTrade.setState(CustomerTrade.TradeState.INVALID);
    traceRecord.trc_date = new EDate();
    traceRecord.trc_time = new ETime();
    writeBasicInfo();
  }

  /** 見積もり */
  public void estimate() {
    // Stores the trade as an estimate, with a fresh date and time stamp and no inventory or
    // payment processing.
    custTrade.setState(CustomerTrade.TradeState.ESTIMATING);
    traceRecord.trc_date = new EDate();
    traceRecord.trc_time = new ETime();
    writeBasicInfo();
  }

  /** 完了 */
  public Transaction3 completeWithInventory() {
    // Finishes the trade at the current date and time and books inventory. Returns the transaction
    // holding the inventory moves.
    traceRecord.trc_date = new EDate();
    traceRecord.trc_time = new ETime();
    return completeTrade(true);
  }

  /** 取引日を変更して、完了 */
  public void setTradeDate(EDate date) {
    setTradeDateTime(date, new ETime());
  }

  /** 取引日時を変更して、完了 */
  public void setTradeDateTime(EDate date, ETime time) {
    // Marks the given date for recount before using it as the trace date. The trade is then
    // completed without inventory moves.
    RecountMark.mark(session, date);
    traceRecord.trc_date = date;
    traceRecord.trc_time = time;
    completeTrade(false);
  }

  /**
   * 完了
   * <ul>
   * <li>未グループの商品をグループ化し、トレース、取引、商品を書き込む
   * <li>deliverの場合は、受け渡し方法に応じて在庫移動、商品状態、在庫引当を登録する
   * <li>入金額を確定させ、取引をFIXEDとする
   * </ul>
   */
  public Transaction3 completeTrade(boolean deliver) {
    // Steps must run in this order. Grouping and writing come first, so that the trace id and the
    // goods records exist before the inventory and goods state records that refer to them.
    if (log.isTraceEnabled()) log.trace("fixedOrCompleted");

    // トレースを確定させる
    flushNoGroupItems();
    writeBasicInfo(); // traceのイベントをdbに書き込む

    // Stays null when deliver is false, so callers get null and no inventory work is done.
    Transaction3 result = null;
    if (deliver) {
      result = new Transaction3();

      CustomerGoodsState.CustomerGoodsStateStore customerGoodsStateStore =
          (CustomerGoodsState.CustomerGoodsStateStore) session.getRelated(CustomerGoodsState.class);
      InventoryAllocation.InventoryAllocationStore stockAllocationStore =
          (InventoryAllocation.InventoryAllocationStore) session.getRelated(InventoryAllocation.class);
      for (TradeRow<?> h : items) {
        if (!(h instanceof TradeModel.TradeItem)) continue;
        TradeModel.TradeItem goodsHolder = (TradeModel.TradeItem) h;
        CustomerTradeGoods trg = goodsHolder.record;
        switch (trg.getMethod()) {
          case BRING_BACK: {

            // 商品が在庫管理の場合のみ、在庫増減を行う
            if (trg.getGoods().gds_system == null && !trg.getGoods().gds_is_service) {
              DelayedTrx delayed;
              // A positive quantity takes stock from the row's depot as a delivery. Zero or
              // negative adds the negated quantity back as storage; for example, a quantity of -2
              // returns 2 to the depot.
              if (trg.ctg_quantity.isPositive()) {
                // 数量が正の場合は減算
                delayed =
                    new InventoryMove.SubFromDepot(session, traceRecord.f_id, trg.ctg_goods_id,
                        trg.ctg_quantity, goodsHolder.depotId, InventoryMove.MoveType.DELIVERY);
              } else {
                delayed =
                    new InventoryMove.AddToDepot(session, trg.ctg_goods_id, trg.ctg_quantity.negate(), null,
                        goodsHolder.depotId, InventoryMove.MoveType.STORAGE);
              }
              result.addId(delayed.getRecordId());
            }
            break;
          }
          case TO_DELIVER: {
            // 在庫引当状態を登録する
            customerGoodsStateStore.create(trg, CustomerGoodsState.GoodsStatus.STOCK_ALLOC);

            if (trg.getGoods().gds_system == null) { // システム商品でない場合
              if (!trg.getGoods().gds_is_service) { // 非サービス商品の場合
                DelayedTrx delayed =
                    new InventoryMove.SubFromDepot(session, traceRecord.f_id, trg.ctg_goods_id,
                        trg.ctg_quantity, goodsHolder.depotId, InventoryMove.MoveType.DELIVERY);
                result.addId(delayed.getRecordId());
              }
              // The allocation against the depot is created for service goods too. Only
              // non-service goods also take stock out.
              stockAllocationStore.createFromTradeGoods(trg, goodsHolder.depotId); // サービス商品も同様
            }
            break;
          }
          case ASSUMED_ORDER: {
            // Assumed orders only record a goods state. They never touch stock.
            customerGoodsStateStore.create(trg, CustomerGoodsState.GoodsStatus.ASSUMED_ORDER);
            break;
          }
          default: {
            assert (false);
          }
        }
      }
    }

    // 入金金額、返金、お釣などを確定させる
    GsMoney totalReceiving = payment.receivedTotal();
    custTrade.ctd_on_sales_receiving = totalReceiving;
    custTrade.ctd_received_amount = totalReceiving;
    payment.writeTo(custTrade);
    if (log.isTraceEnabled()) log.trace("receivedTotal:" + totalReceiving);

    // The trade is set to FIXED before recalcState, which may derive a further state from it, and
    // it is then written.
    custTrade.setState(CustomerTrade.TradeState.FIXED);
    custTrade.recalcState();

    custTrade.write(null);

    // The inventory moves run only after the trade has been written.
    if (result != null) result.tryExecute(session);

    return result;
  }

  /**
   * Writes the trace, the trade, every group with its goods, and the ungrouped goods, then deletes
   * queued records. suspend, estimate and completeTrade share it.
   */
  protected void writeBasicInfo() {
    if (log.isTraceEnabled()) {
      log.trace("writeBasicInfo ... ");
      for (Record r : deletedRecords) {
        log.trace(" deletedSet:" + r);
      }
    }
    // The trace is written first so that its id can be copied into the trade before the trade is
    // written.
    traceRecord.write(null);
    custTrade.ctd_trace_id = traceRecord.f_id;

    // The trade must be written before the groups and goods, because their writeRecord copies
    // custTrade.f_id.
    custTrade.write(null);

    // Groups get sort orders 0, 1, 2 in row order. Goods inside each group are numbered from 0 by
    // their own writeRecord.
    int groupOrder = 0;
    for (TradeRow<?> h : items) {
      if (!(h instanceof TradeGroupItem)) continue;
      TradeGroupItem th = (TradeGroupItem) h;
      th.writeRecord(groupOrder++);
    }
    // The ungrouped holder takes the next order number, but only its goods are written, because it
    // has no record of its own.
    noGroupItem.writeRecord(groupOrder++);
    releaseDeletedRecords();
  }

  /**
   * Goods records, which hold group ids, are deleted in a first pass, and group records in a
   * second.
   */
  private void releaseDeletedRecords() {
    for (Iterator<Record> iter = deletedRecords.iterator(); iter.hasNext();) {
      Record rec = iter.next();
      if (rec instanceof CustomerTradeGoods) {
        iter.remove();
        rec.delete(null);
      }
    }

    for (Iterator<Record> iter = deletedRecords.iterator(); iter.hasNext();) {
      Record rec = iter.next();
      if (rec instanceof TradeGroup) {
        iter.remove();
        rec.delete(null);
      }
    }

    // Only goods and group records are expected in the queue, so both passes leave it empty.
    assert (deletedRecords.size() == 0);
  }

  //=========================== Printing
  /** レシートのための印刷 */
  public void printReceipt(ReceiptWriter printer, boolean taxDisplay) {
    // Prints a header, one block per row, and the totals. The header has the trace date, time and
    // terminal name, then the trade serial and the staff's name.
    if (log.isTraceEnabled()) log.trace("printReceipt");
    Terminal terminal = traceRecord.getTerminal();
    Person staffPerson = traceRecord.getPerson();

    printer.setSize(TextSize.NORMAL);
    printer.printPair(traceRecord.trc_date.toString() + " " + traceRecord.trc_time.toString(),
        terminal.trm_name);
    printer.printPair("No." + custTrade.ctd_serial, "担当:" + staffPerson.psn_name);
    printer.printRule();

    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    // Goods and subtotal lines print in row order, so each subtotal follows the goods it covers.
    for (TradeRow<?> r : items) {
      if (r instanceof TradeItem) {
        TradeItem ti = (TradeItem) r;
        CustomerTradeGoods tg = ti.record;
        printGoods(printer, tg);
      } else {
        TradeGroupItem tm = (TradeGroupItem) r;
        TradeGroup tp = tm.record;
        printGroup(printer, tp);
      }
    }
    printer.printRule();
    printTotal(printer, taxDisplay);
  }

  /**
   * A quantity of plus or minus one prints on one line with its amount. Other quantities add a
   * line showing quantity, unit and unit list price, for example "  3個 × 100@" against the sales
   * amount.
   */
  private void printGoods(ReceiptWriter printer, CustomerTradeGoods tg) {
    Goods goods = tg.getGoods();
    String name = tg.getDisplayName();
    // Non-taxable goods are prefixed with NON_TAX_MARK. printTotal adds the matching footnote.
    if (tg.ctg_nontaxable) name = NON_TAX_MARK + name;
    if (tg.ctg_quantity.abs().equals(GsQuantity.ONE)) {
      if (log.isTraceEnabled()) log.trace("absqty=1 " + tg.ctg_list_price + ", " + tg.ctg_quantity);
      printer.printPair(name, tg.getSalesPriceTotal().toString());
    } else {
      printer.println(name);
      printer.printPair("  " + tg.ctg_quantity + goods.getUnit() + " × "
          + tg.ctg_list_price.toString() + "@",
          tg.getSalesPriceTotal().toString());
    }

    // A rate discount prints as a percent line, and an amount discount as a price-cut line. Each
    // shows the list amount minus the sales amount.
    if (tg.ctg_discount_rate != 0) {
      if (tg.ctg_quantity.abs().equals(GsQuantity.ONE)) {
        printer.printPair("　割引き" + tg.ctg_discount_rate + "%", tg.getListPriceTotal()
            .subtract(tg.getSalesPriceTotal()).toString());
      } else {
        printer.printPair("　割引き" + tg.ctg_discount_rate + "%" + " " + tg.ctg_quantity
            + goods.getUnit() + " × " + tg.getListDiscount().negate().toString(),
            tg.getListPriceTotal().subtract(tg.getSalesPriceTotal()).toString());
      }
    } else if (!tg.ctg_discount_price.isZero()) {
      if (tg.ctg_quantity.abs().equals(GsQuantity.ONE)) {
        printer.printPair("　値引き ", tg.getListPriceTotal().subtract(tg.getSalesPriceTotal()).toString());
      } else {
        printer.printPair("　値引き " + tg.ctg_quantity + goods.getUnit() + " × "
            + tg.ctg_discount_price.negate().toString() + "@",
            tg.getListPriceTotal().subtract(tg.getSalesPriceTotal()).toString());
      }
    }
  }

  /**
   * Prefix marking non-taxable goods on the receipt.
   */
  private static final String NON_TAX_MARK = "※";

  private void printGroup(ReceiptWriter printer, TradeGroup tpg) {
    // Prints the group's sales total before any group discount, then the discount as a negative
    // amount when a rate or an amount is set.
    printer.printPair("＝小　計＝", tpg.ctp_sales_total.toString());
    if (tpg.ctp_discount_rate != 0) {
      printer.printPair("　割引き" + tpg.ctp_discount_rate + "%",
          tpg.getMoneyDiscounted().negate().toString());
    } else if (!tpg.ctp_discount_price.isZero()) {
      printer.printPair("　値引き ", tpg.getMoneyDiscounted().negate().toString());
    }
  }

  /**
   * Prints the total, the optional included tax, each payment's amount plus change, any amount due
   * back, the non-taxable note, and the customer's reward balance when the reward setting applies.
   */
  private void printTotal(ReceiptWriter printer, boolean taxDisplay) {
    printer.printPair("合計", custTrade.ctd_sales_price.toString());
    if (taxDisplay) {
      GsMoney displayTax = calcConsumptionTax();
      printer.printPair("　　(内消費税額", displayTax + ")");
    }

    for (CustomerReceiving rec : payment.getRecords()) {
      PaymentMethod method = rec.getMethod();
      // Amount and change are added so that each payment line shows what was handed over.
      printer.printPair("　" + method.cpm_name, rec.crc_amount.add(rec.crc_change).toString());
    }

    GsMoney receivedTotal = payment.changeDue();
    if (receivedTotal.isPositive()) {
      if (log.isTraceEnabled()) log.trace("receivedTotal:" + payment.receivedTotal());
      // With nothing entrusted the amount due back is printed as a refund. Otherwise it is printed
      // as change.
      if (payment.entrustedTotal().isZero()) {
        printer.printPair("返金", receivedTotal.toString());
      } else {
        printer.printPair("お釣り", receivedTotal.toString());
      }
    }

    if (hasNonTaxableGoods()) {
      printer.println("※印は非課税商品です");
    }

    // 顧客ポイント対応
    CustomerReward.Setting setting = CustomerReward.Setting.load(session);
    Customer customer = custTrade.getCustomer();
    if (setting.isApplicable(customer)) {
      CustomerReward.CustomerRewardStore store = (CustomerReward.CustomerRewardStore) session.getRelated(CustomerReward.class);
      CustomerReward.RewardBalance summary = store.getBalance(customer);
      printer.println(summary.toString());
    }
  }

  /**
   * Looks only at goods rows. Subtotal rows are skipped.
   */
  private boolean hasNonTaxableGoods() {
    for (int i = 0; i < items.size(); i++) {
      TradeRow<?> ih = items.get(i);
      if (ih instanceof TradeModel.TradeGroupItem) continue;
      TradeModel.TradeItem ph = (TradeModel.TradeItem) ih;
      CustomerTradeGoods tg = ph.getRecord();
      if (tg.ctg_nontaxable) return true;
    }
    return false;
  }

  /**
   * Sums real price times quantity over taxable goods rows, so group discounts are already
   * included. The tax contained in that sum, on the trade date, is then extracted and rounded to
   * money.
   */
  public GsMoney calcConsumptionTax() {
    GsPrice taxablePrice = GsPrice.ZERO;
    for (int i = 0; i < items.size(); i++) {
      TradeRow<?> ih = items.get(i);
      if (ih instanceof TradeModel.TradeGroupItem) continue;
      TradeModel.TradeItem ph = (TradeModel.TradeItem) ih;
      CustomerTradeGoods tg = ph.getRecord();
      if (tg.ctg_nontaxable) continue;
      taxablePrice = taxablePrice.add(tg.ctg_real_price.multiplyBy(tg.ctg_quantity));
    }
    // 実際の消費税
    GsMoney tax = GsConsumptionTax.extractTaxOf(session, tradeDate, taxablePrice).roundToMoney();
    if (log.isTraceEnabled()) log.trace("taxable:" + taxablePrice + ", tax:" + tax);
    return tax;
  }

  //=========================== ノード

  /** 処理商品または処理商品グループ */
  public abstract class TradeRow<T extends Record> {

    /** レコード */
    protected T record;

    /** マークされたかどうか */
    protected boolean marked;

    /** レコードを得る */
    public T getRecord() {
      return record;
    }

    /** 商品か */
    public boolean isGoodsItem() {
      return this instanceof TradeItem;
    }

    public boolean isGroup() {
      return this instanceof TradeGroupItem;
    }

    public void setMarked(boolean value) {
      marked = value;
    }

    public boolean isMarked() {
      return marked;
    }

    /**
     * 削除することの準備。
     */
    protected void discard() {
      // Queues the record for deletion and drops it from the row. Any later use of the row's
      // record sees null.
      addDeletedRecord(record);
      record = null;
    }

    /** 書き込み時に呼ばれる */
    protected abstract void writeRecord(int grpOrder);

    /** 金額割引き */
    protected void setDiscountPrice(GsMoney value) {
      // Rows that do not override this must never be asked for a discount. Goods and subtotal rows
      // override it.
      assert (false);
    }

    /** レート割引き */
    protected void setDiscountRate(int value) {
      assert (false);
    }

    protected GsMoney applyConsumptionTax() {
      assert (false);
      return null;
    }

  }

  /** 商品グループ */
  private abstract class AbstractTradeGroupItem extends TradeRow<TradeGroup> {

    /**
     * Member goods in display order. writeRecord numbers them by this order.
     */
    protected ArrayList<TradeItem> goods = new ArrayList<>();

    private AbstractTradeGroupItem(TradeGroup p) {
      // noGroupItem passes null here, and the rest of this class tests record for null to tell the
      // ungrouped holder apart.
      record = p;
    }

    /** 指定商品を追加する */
    protected void add(TradeItem p) {
      insertGoods(goods.size(), p);
    }

    /** 指定商品を挿入する */
    protected void insertGoods(int index, TradeItem p) {
      if (log.isTraceEnabled())
        log.trace("AbstractTradeGroupItem.add " + index + "," + p);
      // The goods must be detached first, because a goods row belongs to exactly one group at a
      // time. Its stored group id follows the new owner, or is null for the ungrouped holder.
      assert (p.group == null);
      p.group = this;
      goods.add(index, p);
      if (record == null) {
        p.record.ctg_cust_trade_group_id = null;
      } else {
        p.record.ctg_cust_trade_group_id = record.f_id;
      }
    }

    /** 指定商品を除去する */
    protected TradeItem removeGoodsAt(int index) {
      // Detaches the goods so that it can be inserted into another group.
      TradeItem p = goods.remove(index);
      p.group = null;
      return p;
    }

    /** 指定商品を除去する */
    protected void removeGoods(TradeItem p) {
      // The goods must belong to this group and be in its list.
      assert (p.group == this);
      boolean success = goods.remove(p);
      assert (success);
      p.group = null;
    }

    /** 商品数を得る */
    protected int getGoodsCount() {
      return goods.size();
    }

    /** 商品群にしたがって割引き価格を変更する */
    protected abstract void resetRealPrices();

    /** 商品を読み込む */
    protected abstract void loadGoods();

    /**
     * Writes each member goods with sort order 0, 1, 2 in list order. The group's own order is
     * used only by subclasses.
     */
    @Override
    protected void writeRecord(int grpOrder) {
      int goodsOrder = 0;
      for (TradeItem th : goods) {
        th.writeRecord(goodsOrder++);
      }
    }
  }

  /**
   * Holder for goods that are under no subtotal. It has no record and no row in items, and it
   * applies no group discount.
   */
  private class NoGroupItem extends AbstractTradeGroupItem {

    private NoGroupItem() {
      super(null);
    }

    @Override
    protected void resetRealPrices() {
      // With no group discount, the real price is the sales price.
      for (TradeItem p : goods) {
        p.record.ctg_real_price = p.record.ctg_sales_price;
      }
    }

    @Override
    protected void loadGoods() {
      CustomerTradeGoods.CustomerTradeGoodsStore trStore =
          (CustomerTradeGoods.CustomerTradeGoodsStore) session.getRelated(CustomerTradeGoods.class);
      // Loads the trade's goods that have no group, in the order the store returns them.
      CustomerTradeGoods[] trgs = java.util.Arrays.stream(trStore.findByCustTradeId(custTrade.f_id))
          .filter(t -> t.ctg_cust_trade_group_id == null).toArray(CustomerTradeGoods[]::new);
      if (log.isTraceEnabled()) log.trace("NoGroupItem.loadGoods " + trgs.length);
      for (CustomerTradeGoods trg : trgs)
        add(new TradeItem(trg, trg.getGoodsExtra()));
    }

    @Override
    protected void writeRecord(int grpOrder) {
      if (log.isTraceEnabled())
        log.trace("NoGroupItem.writeRecord "
            + grpOrder);
      super.writeRecord(grpOrder);
    }
  }

  /** 小計商品(または商品グループ) */
  public class TradeGroupItem extends AbstractTradeGroupItem {

    /**
     * A subtotal always has a record. Only the ungrouped holder has none.
     */
    private TradeGroupItem(TradeGroup tpg) {
      super(tpg);
      assert (tpg != null);
      if (log.isTraceEnabled()) log.trace("TradeGroupItem " + tpg);
    }

    @Override
    protected void setDiscountRate(int value) {
      // A rate clears the amount discount, and the subtotal and members' real prices are then
      // recomputed.
      record.ctp_discount_rate = value;
      record.ctp_discount_price = GsMoney.ZERO;
      resetRealPrices();
    }

    @Override
    protected void setDiscountPrice(GsMoney value) {
      record.ctp_discount_rate = 0;
      record.ctp_discount_price = value;
      resetRealPrices();
    }

    @Override
    protected GsMoney applyConsumptionTax() {

      // Both discounts are cleared first, so the tax is extracted from the undiscounted sales
      // total. That tax then becomes the group's amount discount and the real prices are computed
      // again.
      record.ctp_discount_rate = 0;
      record.ctp_discount_price = GsMoney.ZERO;
      resetRealPrices();
      GsMoney price = GsConsumptionTax.extractTaxOf(session, new EDate(), record.ctp_sales_total.toPrice()).roundToMoney();
      record.ctp_discount_price = price;
      resetRealPrices();
      return price;
    }

    /**
     * 金額割引き、数量割引きそれぞれ適用後の価格を代入する。 trgds.realPriceは、これより自動計算される
     */

    @Override
    protected void resetRealPrices() {
      // Sums the members' list totals and sales totals, takes the group discount off the sales
      // total, and spreads it over the members as a single ratio applied to each real price.
      if (log.isTraceEnabled()) log.trace("**** resetRealPrices ****");
      record.ctp_list_total = GsPrice.ZERO;
      record.ctp_sales_total = GsMoney.ZERO;
      for (TradeItem h : goods) {
        CustomerTradeGoods tg = h.record;
        record.ctp_list_total =
            record.ctp_list_total.add(tg.ctg_list_price.multiplyBy(tg.ctg_quantity));
        // Each member's sales price times quantity is rounded up to money before it is added.
        record.ctp_sales_total =
            record.ctp_sales_total.add(tg.ctg_sales_price
                .multiplyBy(tg.ctg_quantity).ceilToMoney());
      }

      if (log.isTraceEnabled())
        log.trace("ctp_list_total " + record.ctp_list_total
            + ", ctp_sales_total " + record.ctp_sales_total);

      GsPrice realDiscount;
      // A rate discount is that percent of the sales total. For example, members selling at 600
      // and 400 give a total of 1000, and a rate of 10 gives a discount of 100.
      if (record.ctp_discount_rate != 0) {

        realDiscount = record.ctp_sales_total.toPrice()
            .multiply(record.ctp_discount_rate).divide(100);
        if (log.isTraceEnabled())
          log.trace("ctp_discount_rate:" + record.ctp_discount_rate
              + ", realDiscount:" + realDiscount);
      } else {
        realDiscount = record.ctp_discount_price.toPrice();
        if (log.isTraceEnabled())
          log.trace("ctp_discount_price:" + record.ctp_discount_price
              + ", realDiscount:" + realDiscount);
      }

      // The share of the sales total left after the discount. In the example, (1000 - 100) / 1000
      // = 0.9.
      double realRated = record.ctp_sales_total.toDouble() == 0 ? 1 :
          (record.ctp_sales_total.toDouble() - realDiscount.toDouble())
              / (record.ctp_sales_total.toDouble());
      if (log.isTraceEnabled())
        log.trace("realDiscount " + realDiscount
            + ", realRate " + realRated);

      // 商品価格と割引きを計算
      GsPrice realTotal = GsPrice.ZERO;
      for (TradeItem h : goods) {
        CustomerTradeGoods trgds = h.record;
        // Each real price is the sales price times the ratio, rounded down to two decimals. In the
        // example, 600 and 400 become 540 and 360.
        double floored =
            Math.floor(trgds.ctg_sales_price.toDouble()
                * realRated * 100) / 100;
        trgds.ctg_real_price = new GsPrice(floored);
        if (log.isTraceEnabled())
          log.trace("goods.ctg_real_price " + trgds.ctg_real_price
              + ", ctg_sales_price " + trgds.ctg_sales_price);

        // The goods record's amounts are recomputed from the new real price.
        trgds.updateGrossProfit(tradeDate);
        if (log.isTraceEnabled())
          log.trace("rated " + trgds.ctg_sales_price
              + "-->" + trgds.ctg_real_price);
        realTotal = realTotal.add(trgds.ctg_real_price.multiplyBy(trgds.ctg_quantity));
      }
    }

    @Override
    protected void loadGoods() {
      // Members come from the group record's own goods list, in that order.
      for (CustomerTradeGoods trg : record.getGoods())
        add(new TradeItem(trg, trg.getGoodsExtra()));
    }

    @Override
    protected void writeRecord(int grpOrder) {
      if (log.isTraceEnabled()) log.trace("TradeGroupItem.writeRecord " + grpOrder);
      // The group record is written before its goods, with the current trade id and its order, so
      // the goods can store its id.
      record.ctp_cust_trade_id = custTrade.f_id;
      record.ctp_sort_order = grpOrder;
      record.write(null);
      super.writeRecord(grpOrder);
    }

  }
}
