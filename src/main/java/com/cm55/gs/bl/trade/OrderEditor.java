/*
 * Holds an editable, in-memory view of one customer order as a flat list of rows, in which each
 * group row comes after the goods rows it owns and any goods after the last group row belong to a
 * loose group that has no row. Insertions, removals and group creation update that list, move
 * goods between groups and dispatch TradeEvent notifications carrying row indexes. After each
 * change the order record's cost, list, sales and profit figures are recomputed from the rows.
 * Removed rows are collected and their records are deleted when write or finish runs. For a new
 * order, assignTerminal must be called before recalculateTotal or write, because both read the
 * trace it creates.
 */
package com.cm55.gs.bl.trade;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.bargain.BargainAggregate;
import com.cm55.gs.db.customer.CustomerOrderGoods;
import com.cm55.gs.db.customer.CustomerOrderGroup;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerOrder;
import com.cm55.gs.db.customer.PayAllocation;
import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.orm.Transaction3;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Tradeを編集、保存する。
 */
public class OrderEditor extends EventBus {

  static private final Logger logger = LoggerFactory.getLogger(OrderEditor.class);

  private Session session;

  /**
   * Built in init over a date span starting today; setBargain can replace it.
   */
  private BargainAggregate bargain;

  /**
   * Set to the current date in init and used as the tax date in getTax, whereas recalculateTotal
   * uses the trace date.
   */
  protected EDate date;
  protected Terminal terminal;
  protected Trace trace;

  /** 編集しているTradeオブジェクト */
  protected CustomerOrder order;

  /**
   * Resolved from the terminal's depot id in assignTerminal.
   */
  private Depot depot;

  /** 内容 - Goods - GroupGoods - Goodsの入れ子 */
  protected ArrayList<TradeItem> items;

  /** GroupGoodsに属さないGoods */
  private LooseGoodsGroup looseGroup;

  /** 削除されたitemたち */
  protected Set<TradeItem> removedItems = new HashSet<>();

  /**
   * Starts a new order record in the system REGISTER sales category; trace stays null until
   * assignTerminal.
   */
  public OrderEditor(Session session) {
    this.session = session;
    CustomerOrder.TradeOrderStore tradeStore = (CustomerOrder.TradeOrderStore) session.getStore(CustomerOrder.class);
    order = tradeStore.newRecord();
    order.cod_category_id = SalesCategory.getBySystem(session, SalesCategory.CategoryKind.REGISTER).f_id;
    init();
  }

  /**
   * コンストラクタ。
   * 既存Tradeを編集する場合にはこちらを用いる。
   */
  public OrderEditor(CustomerOrder order) {
    // Reuses the order's own session and trace, so assignTerminal will update that trace instead
    // of creating one.
    this.session = order.getSession();
    this.order = order;
    this.trace = order.getTrace();
    init();
  }

  /**
   * Rebuilds the row list from the stored groups, adding each group's goods rows before its group
   * row and the loose goods last. For example, groups A(g1,g2) and B(g3) with loose g4 give
   * [g1,g2,A,g3,B,g4].
   */
  protected void init() {
    if (logger.isTraceEnabled())
      logger.trace("init");

    date = new EDate();

    DbUtil.BasicStoreAccess store = (DbUtil.BasicStoreAccess) session.getStore(DbUtil.class);
    this.items = new ArrayList<>();

    for (CustomerOrderGroup group : order.getLines()) {
      GroupItem groupItem = new GroupItem(this, group);
      for (GoodsItem goodsItem : groupItem.items) {
        items.add(goodsItem);
      }
      this.items.add(groupItem);
    }
    looseGroup = new LooseGoodsGroup(this);
    for (GoodsItem goodsItem : looseGroup.items) {
      items.add(goodsItem);
    }

    bargain = new BargainAggregate(session, new DateSpan(new EDate()));
  }

  /**
   * On the first call for a new order, creates a trace and links the order to it; later calls only
   * retarget the existing trace to the new terminal and staff.
   */
  public OrderEditor assignTerminal(Terminal terminal, Staff staff) {
    if (trace == null) {
      Trace.TraceStore traceStore = (Trace.TraceStore) session.getStore(Trace.class);
      trace = traceStore.createTrace(terminal, staff, false);
      order.cod_trace_id = trace.f_id;
    } else {
      trace.trc_terminal_id = terminal.f_id;
      trace.trc_staff_id = staff.f_id;
    }
    this.terminal = terminal;
    this.depot = (Depot) session.getRecord(terminal.trm_depot_id);
    return this;
  }

  /**
   * Both branches clear the person in charge, so any change of customer also drops that link.
   */
  public OrderEditor setCustomer(Customer customer) {
    if (customer == null) {
      order.cod_customer_id = null;
      order.cod_in_charge_id = null;
    } else {
      order.cod_customer_id = customer.f_id;
      order.cod_in_charge_id = null;
    }
    return this;
  }

  public OrderEditor setCategory(SalesCategory category) {
    order.cod_category_id = category.f_id;
    return this;
  }

  public void setBargain(BargainAggregate bargain) {
    this.bargain = bargain;
  }

  public BargainAggregate getBargain() {
    return this.bargain;
  }

  public GoodsItem wrapGoodsItem(CustomerOrderGoods tg, GoodsExtra ge) {
    return new GoodsItem(this, tg, ge);
  }

  public GoodsItem createGoodsItem(Goods goods, GsPrice salesPrice, GsPrice costPrice, GsQuantity quantity, String extra) {
    return new GoodsItem(this, goods, salesPrice, costPrice, quantity, extra);
  }

  public Session getSession() {
    return session;
  }

  public Trace getTrace() {
    return trace;
  }

  public CustomerOrder getOrder() {
    return order;
  }

  public Customer getCustomer() {
    return (Customer) session.getRecord(order.cod_customer_id);
  }

  public int itemCount() {
    return items.size();
  }

  public Iterable<TradeItem> getItems() {
    return items;
  }

  /**
   * The cast is unchecked, so asking for the wrong subtype fails with ClassCastException where the
   * caller assigns the result.
   */
  @SuppressWarnings("unchecked")
  public <T extends TradeItem> T getItem(int row) {
    return (T) items.get(row);
  }

  @SuppressWarnings("unchecked")
  public <T extends GoodsItem> T getGoodsItem(int row) {
    // Returns null when the row holds a group row.
    TradeItem item = items.get(row);
    if (item instanceof GoodsItem)
      return (T) item;
    return null;
  }

  public GroupItem getGroupItem(int row) {
    TradeItem item = getItem(row);
    if (item instanceof GroupItem)
      return (GroupItem) item;
    return null;
  }

  public int indexOf(TradeItem item) {
    return items.indexOf(item);
  }

  /**
   * Goodsを追加。
   */
  public GoodsItem addGoods(Goods goods, GsPrice salesPrice, GsPrice costPrice, GsQuantity quantity, String extra) {
    assert quantity != null;
    // Appending at the end means no group row follows, so the new goods joins the loose group.
    return insertGoods(items.size(), goods, salesPrice, costPrice, quantity, extra);
  }

  /**
   * Goodsを追加。
   */
  public GoodsItem insertGoods(int row, Goods goods, GsPrice salePrice, GsPrice costPrice, GsQuantity quantity, String extra) {
    assert quantity != null;
    if (logger.isTraceEnabled()) {
      logger.trace("addGoods " + row + ", " + goods.getFullName() + ", " + salePrice + ", " + costPrice + ", " + quantity + ", " + extra);
    }
    GoodsItem goodsItem = createGoodsItem(goods, salePrice, costPrice, quantity, extra);

    items.add(row, goodsItem);
    // 後を探索し、直近のグループを探す。無ければLooseGroup
    GroupBase group = null;
    for (int i = row + 1; i < items.size(); i++)
      if (items.get(i) instanceof GroupItem) {
        group = (GroupItem) items.get(i);
        break;
      }
    if (group == null)
      group = looseGroup;
    group.addItem(goodsItem);

    dispatch(new TradeEvent.Inserted(row));

    group.refreshTotals();
    recalculateTotal();
    return goodsItem;
  }

  /**
   * 登録予定だが未登録のLooseGroupを登録する
   */
  public void addPendingGroup() {
    // Does nothing when there are no loose goods, because addGroup requires at least one.
    if (looseGroup.size() > 0)
      addGroup();
  }

  /**
   * 小計を追加できないときは、その理由へのメッセージを返す。
   * 追加できるときはnullを返す。
   */
  public String groupStatusMessage() {
    // Loose goods always sit at the end, so an empty list or a last row that is a group row means
    // there is nothing to group.
    if (itemCount() == 0)
      return "小計行は作れません";
    if (getItem(itemCount() - 1) instanceof GroupItem)
      return "既に小計行があります";
    return null;
  }

  /**
   * グループ小計を追加
   */
  public GroupItem addGroup() {
    if (logger.isTraceEnabled())
      logger.trace("addGroup");
    // The loose goods rows already sit at the end of the list, so appending the group row after
    // them closes them into the new group without moving any goods row.
    assert looseGroup.size() > 0;

    CustomerOrderGroup.CustomerOrderGroupStore tradeGroupStore = (CustomerOrderGroup.CustomerOrderGroupStore) session.getStore(CustomerOrderGroup.class);
    CustomerOrderGroup tg = tradeGroupStore.newRecord();
    GroupItem group = new GroupItem(this, tg);

    GoodsItem[] list = looseGroup.removeAll();
    group.addItems(list);

    int row;
    items.add(row = items.size(), group);
    dispatch(new TradeEvent.Inserted(row));
    group.refreshTotals();

    return group;
  }

  /**
   * A goods row leaves the list and is queued in removedItems so that its record is deleted on
   * save.
   */
  protected void removeItem(TradeItem item) {
    int row = items.indexOf(item);
    assert row >= 0;

    if (item instanceof GoodsItem) {
      items.remove(row);
      removedItems.add(item);
      dispatch(new TradeEvent.Removed(row));
      recalculateTotal();
      return;
    }

    // グループの場合、これに連なるItemたちを直近のグループか、looseGroupに追加する
    GroupBase group = (GroupItem) item;
    GroupBase nextGroup = null;

    for (int i = row + 1; i < items.size(); i++)
      if (items.get(i) instanceof GroupItem) {
        nextGroup = (GroupItem) items.get(i);
        break;
      }
    if (nextGroup == null)
      nextGroup = looseGroup;
    GoodsItem[] goodsItems = group.removeAll();
    nextGroup.addItems(goodsItems);
    nextGroup.refreshTotals();
    removedItems.add(group);

    items.remove(row);
    dispatch(new TradeEvent.Removed(row));
    recalculateTotal();
    return;
  }

  /**
   * サブアイテムから親であるOrderEditor自身へ差分変更を報告する。
   */
  void fireItemChanged(TradeItem item) {
    // The loose group has no row of its own, so it has nothing to report.
    if (item == looseGroup)
      return;
    int row = items.indexOf(item);
    assert row >= 0;
    dispatch(new TradeEvent.Changed(row));
  }

  /**
   * Cost and list totals add price times quantity over every goods row. The sales total adds each
   * group's discounted total plus the loose goods' real price times quantity, so group discounts
   * apply only to grouped goods.
   */
  public void recalculateTotal() {
    if (logger.isTraceEnabled())
      logger.trace("changeTotal");

    order.cod_cost_price = GsPrice.ZERO;
    order.cod_list_price = GsPrice.ZERO;
    for (TradeItem item : items) {
      if (!(item instanceof GoodsItem)) {
        if (logger.isTraceEnabled()) {
          GroupItem groupItem = (GroupItem) item;
          CustomerOrderGroup tg = groupItem.getTradeGroup();
          logger.trace("tradeGroup " + tg.cop_sales_total);
        }
        continue;
      }
      GoodsItem itemGoods = (GoodsItem) item;
      CustomerOrderGoods goods = itemGoods.tradeGoods;

      order.cod_cost_price = order.cod_cost_price.add(goods.cog_cost_price.multiplyBy(goods.cog_quantity));
      order.cod_list_price = order.cod_list_price.add(goods.cog_list_price.multiplyBy(goods.cog_quantity));

      if (logger.isTraceEnabled()) {
        logger.trace("  " + goods.cog_quantity + "," + goods.cog_real_price);
      }
    }

    order.cod_sales_price = GsMoney.ZERO;

    for (TradeItem item : items) {
      if (!(item instanceof GroupItem)) {
        // GoodsItemは無視
        continue;
      }
      GroupItem tradeItemGroup = (GroupItem) item;
      order.cod_sales_price = order.cod_sales_price.add(tradeItemGroup.getTradeGroup().discountedTotal());
    }
    // 自分自身のLooseGroupに属するGoods小計を計算する
    for (final GoodsItem goodsItem : looseGroup.items) {
      CustomerOrderGoods goods = goodsItem.getTradeGoods();
      GsMoney goodsRealPrice = goods.cog_real_price.multiplyBy(goods.cog_quantity).toMoney();
      order.cod_sales_price = order.cod_sales_price.add(goodsRealPrice);
    }

    // Profit is based on the tax-excluded sales amount at the trace date. The rate is percentOf
    // scaled by 1/100, so a value of 25 is stored as 0.25.
    GsPrice outPrice = GsConsumptionTax.excludeTaxOf(session, trace.trc_date, order.cod_sales_price.toPrice());
    order.cod_gross_profit = outPrice.subtract(order.cod_cost_price);
    order.cod_gross_profit_rate = (float) outPrice.subtract(order.cod_cost_price).percentOf(outPrice) / 100;

    if (logger.isTraceEnabled())
      logger.trace(" total " + order.cod_sales_price);

    dispatch(new TradeEvent.TotalChanged());
  }

  /**
   * First moves any loose goods into a new group, which adds a group row and fires Inserted, so
   * that every goods row can be checked through the group rows. Returns false at the first goods
   * row with a zero cost.
   */
  public boolean allCostsSet() {
    addPendingGroup();

    for (TradeItem item : items) {
      if (!(item instanceof GroupItem))
        continue;
      GroupItem gi = (GroupItem) item;

      for (GoodsItem goodsItem : gi.items) {
        CustomerOrderGoods tg = goodsItem.tradeGoods;
        if (tg.cog_cost_price.isZero()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Group rows are skipped; only goods rows carry the nontaxable flag.
   */
  public boolean hasNontaxableGoods() {
    for (TradeItem item : getItems())
      if (item instanceof GroupItem)
        continue;
      else {
        GoodsItem goodsItem = (GoodsItem) item;
        CustomerOrderGoods goods = goodsItem.tradeGoods;
        if (goods.cog_nontaxable)
          return true;
      }
    return false;
  }

  /**
   * Adds real price times quantity for the taxable goods only, extracts the tax contained in that
   * amount at the editor date, and rounds the result to money.
   */
  public GsMoney getTax() {
    GsPrice taxable = GsPrice.ZERO;
    for (TradeItem item : getItems())
      if (item instanceof GroupItem)
        continue;
      else {
        GoodsItem goodsItem = (GoodsItem) item;
        CustomerOrderGoods goods = goodsItem.tradeGoods;
        if (goods.cog_nontaxable)
          continue;
        taxable = taxable.add(goods.cog_real_price.multiplyBy(goods.cog_quantity));
      }
    GsPrice tax = GsConsumptionTax.extractTaxOf(getSession(), date, taxable);

    GsMoney ret = tax.roundToMoney();
    if (logger.isTraceEnabled())
      logger.trace("taxable:" + taxable + ", tax:" + ret);
    return ret;
  }

  /**
   * 内容を空にして再初期化、イベント伝播
   */
  public void clear() {
    clearItems();
    dispatch(new TradeEvent.Cleared());
  }

  /**
   * Every current row, group rows included, is queued for deletion, and a fresh loose group
   * replaces the old one. No event is sent here; clear sends Cleared itself.
   */
  private void clearItems() {
    for (TradeItem item : items)
      removedItems.add(item);
    items = new ArrayList<TradeItem>();
    this.looseGroup = new LooseGoodsGroup(this);
  }

  /**
   * Goods records are deleted before group records, so each group's goods go before the group they
   * belong to.
   */
  private void saveItems(Transaction3 transactions) {
    Transaction savept = session.setSavePoint();
    try {
      for (TradeItem item : removedItems) {
        if (item instanceof GoodsItem) {
          item.deleteRecord(transactions);
        }
      }
      for (TradeItem item : removedItems) {
        if (item instanceof GroupItem) {
          item.deleteRecord(transactions);
        }
      }
      // Resets the queue so a later save does not delete the same records again.
      removedItems = new HashSet<TradeItem>();
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  /**
   * 内容を破棄し、自身の状態を初期化する
   */
  public void finish(Transaction3 transactions) {
    // Queues all rows for deletion and deletes them, and deletes the order record only if it
    // already exists in the store.
    Transaction savept = session.setSavePoint();
    try {
      clearItems();
      saveItems(transactions);
      if (order.getEntityState() == Record.EntityStateKind.EXISTING) {
        order.delete(null);
      }
      // Later calls that read the order will fail with a NullPointerException.
      order = null; // 以後、編集不能
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  public void write(Transaction3 transactions) {
    if (logger.isTraceEnabled())
      logger.trace("write ... ");
    Transaction savept = session.setSavePoint();
    try {
      // The trace is written first so that its id can be copied into the order before the order is
      // written.
      trace.write(null);

      order.cod_trace_id = trace.f_id;
      order.write(null);

      // Group rows are numbered from 0 in list order, and the loose group takes the next number
      // after the last group.
      int groupSeq = 0;
      for (TradeItem item : items) {
        if (item instanceof GroupItem) {
          GroupItem group = (GroupItem) item;
          group.writeRecord(transactions, trace, groupSeq++);
        }
      }
      looseGroup.writeRecord(transactions, trace, groupSeq++);

      PayAllocation.PayAllocationStore payStore = (PayAllocation.PayAllocationStore) session.getStore(PayAllocation.class);

      // Deletions run after the remaining rows have been written.
      saveItems(transactions);
      savept.commit();
    } finally {
      savept.rollback();
    }
  }

  @Override
  public String toString() {
    // Lists the group rows in order and then the loose group; goods rows appear only through their
    // groups' text.
    StringBuilder buf = new StringBuilder();
    for (TradeItem item : items) {
      if (item instanceof GroupItem) {
        buf.append(item.toString());
      }
    }
    buf.append(looseGroup.toString());
    return buf.toString();
  }
}
