/*
 * Holds an editable list of order rows and turns the orderable ones into stored supplier orders.
 * Each row ties a goods item to a supplier, a quantity and a unit price. Subclasses fill the list
 * through addRow, and callers view, sort, edit and total it through the public methods.
 * createOrders first groups the orderable rows into one sheet per supplier key, which is either
 * the supplier alone or the supplier plus a direct-delivery customer. Rows of the same goods and
 * price on a sheet are merged into compound rows, and then one SupplierOrder is written per sheet
 * with its order groups and lines. Customer rows also change their customer's assumed order to
 * reserved and record an order chain linking it to the written line, all through the one Session
 * given at construction.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerGoodsState;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.SetChild;
import com.cm55.gs.db.goods.GoodsExtra;
import com.cm55.gs.db.goods.SetParent;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.inventory.InventoryUnderflow;
import com.cm55.gs.db.supplier.OrderChain;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrderKind;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.util.CounterPack;
import com.cm55.gs.db.util.DbComparator;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.MultiMap;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 発注に関わるロジック
 */
public abstract class OrderBuilder extends EventBus {

  private static final Logger log = LoggerFactory.getLogger(OrderBuilder.class);

  /**
   * セッション。
   */
  private Session session;

  /**
   * 発注日。仕入れ単価はこれで決まる。
   */
  private final EDate priceDate = new EDate();

  /**
   * 行一覧。これに基づいて発注データを作成する。
   */
  private ArrayList<DisplayRow> rows = new ArrayList<>();

  /**
   * 在庫不足として登録されている商品のID。
   */
  private Set<Long> registeredGoodsIds;

  /**
   * コンストラクタ。
   */
  protected OrderBuilder(Session session) {
    assert session != null;
    this.session = session;
    // Reads the goods ids registered as inventory underflow once, here; isRegistered checks rows
    // against this snapshot, so registrations made later are not seen by this builder.
    InventoryUnderflow.InventoryUnderflowStore underStore = session.getStore(InventoryUnderflow.class);
    registeredGoodsIds = underStore.findGoodsIds();
  }

  /**
   * 行を加える。
   */
  protected void addRow(DisplayRow row) {
    rows.add(row);
  }

  /**
   * 行を削除する。
   */
  public int removeRow(int row) {
    // Removes the row and returns the index to select next: the same index, or the previous one
    // when the last row was removed. Example: with three rows, removing index 2 returns 1;
    // removing the only row returns -1.
    rows.remove(row);
    if (row >= rows.size()) row--;
    return row;
  }

  public int getRowCount() {
    return rows.size();
  }

  public DisplayRow getRow(int row) {
    return rows.get(row);
  }

  /**
   * 行をソートする。
   */
  public void sortRows(DbComparator<DisplayRow> dbComparator) {
    // Collections.sort is stable, so rows that the DbComparator ranks equal keep their current
    // relative order.
    Collections.sort(rows, new Comparator<DisplayRow>() {
      @Override public int compare(DisplayRow a, DisplayRow b) {
        return dbComparator.compare(a, b);
      }
    });
  }

  /**
   * 指定した商品の行のインデックスを返す
   * @return インデックス。見つからなければ-1
   */
  public int indexOfGoods(Goods goods) {
    for (int row = 0; row < rows.size(); row++) {
      // Compares by reference, so only the very Goods instance held by a row matches, not an equal
      // copy from another lookup.
      if (rows.get(row).getGoods() == goods) return row;
    }
    return -1;
  }

  /**
   * 合計金額を取得する。
   */
  public final GsMoney getTotalMoney() {
    GsMoney result = GsMoney.ZERO;
    for (DisplayRow row: rows) {
      // Only invalid rows are skipped; valid rows with no supplier or zero quantity still count
      // here, unlike createOrders, which uses isOrderable.
      if (!row.isValid()) continue;
      result = result.add(row.getTotalAmount());
    }
    return result;
  }

  public final String getSummary() {
    StringBuilder s = new StringBuilder();
    int invalidCount = 0;
    GsPrice invalidTotal = GsPrice.ZERO;
    int validCount = 0;
    GsPrice validTotal = GsPrice.ZERO;
    int validNoQty = 0;
    // Valid rows are totalled as ordered and invalid rows as not ordered; validNoQty counts valid
    // rows whose quantity is zero, which are listed but not ordered.
    for (DisplayRow row: rows) {
      if (row.isValid()) {
        validCount++;
        if (row.getQuantity().isZero()) validNoQty++;
        validTotal = validTotal.addMoney(row.getTotalAmount());
      } else {
        invalidCount++;
        invalidTotal = invalidTotal.addMoney(row.getTotalAmount());
      }
    }
    // Each part is appended only when its amount is positive, so an empty list gives an empty
    // string; e.g. valid 1000 and invalid 0 yields only the ordered part and the total.
    if (validTotal.isPositive()) s.append("発注：" + validTotal.toString() + "円 （" + validCount + "品目）　　");
    if (invalidTotal.isPositive()) s.append("非発注：" + invalidTotal.toString() + "円 （" + invalidCount + "品目）　　");
    GsPrice total = validTotal.add(invalidTotal);
    if (total.isPositive()) s.append("合計：" + total.toString() + "円　　");
    if (validNoQty > 0) s.append("※発注数量なし" + validNoQty + "品目");
    return s.toString();
  }

  /**
   * 発注データを作成し、発注書を作成するまで一括して処理する。発注先別ごとに発注。
   * @param trace トレース
   */
  public SupplierOrder[] createOrders(ProgressInfo progRoot, Trace trace, SupplierOrderKind orderKind) {
    if (log.isTraceEnabled()) log.trace("createOrder " + trace + "," + orderKind);
    // A null progress root is replaced by a local one so the steps below can report without null
    // checks.
    if (progRoot == null) progRoot = new ProgressInfo();
    // Progress is split into two stages: building the sheets (one unit) and writing one order per
    // sheet.
    ProgressInfo progArray = progRoot.addChild(null, 2);
    /*
     * 発注先のコレクションを作成する
     */
    OrderSheet[] sheets = createOrderSheets(progArray.addChild("発注データ生成中", 1));
    ProgressInfo progCounter = progArray.addChild("発注データ書込中", sheets.length);

    SupplierOrder[] orders = new SupplierOrder[sheets.length];
    // Sheets and orders share indexes, so orders[i] is the SupplierOrder written for sheets[i];
    // with no orderable rows both arrays are empty.
    for (int i = 0; i < sheets.length; i++) {
      orders[i] = createOrder(progCounter.addChild(null, 1), sheets[i], trace, orderKind);
    }

    if (log.isTraceEnabled()) log.trace("end of createOrder");
    progRoot.done();
    return orders;
  }

  /**
   * 発注先毎に発注表を作成する。
   */
  private OrderSheet[] createOrderSheets(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    ProgressInfo progArray = progRoot.addChild(null, 2);

    if (log.isTraceEnabled()) log.trace("createOrderSheets");

    /*
     * 発注先のコレクションを作成する。
     */
    MultiMap<SupplierKey, DisplayRow> orderCollectMap = new MultiMap<>(DisplayRow.class);
    /*
     * 発注可能のもののみ、発注先の互換キーをもとに分類して格納する。
     */
    ProgressInfo progCounter = progArray.addChild(null, rows.size());
    // Only orderable rows (supplier set, positive quantity, valid) are grouped; by SupplierKey
    // equality, direct-delivery rows of each customer land in their own group apart from the
    // supplier's plain rows.
    for (DisplayRow row: rows) {
      progCounter.inc();
      if (!row.isOrderable()) continue;
      orderCollectMap.put(row.getSupplierKey(), row);
    }
    progCounter.done();

    if (log.isTraceEnabled()) log.trace("orderCollectMap " + orderCollectMap.size());

    /*
     * 発注先単位でループ
     */
    ArrayList<OrderSheet> dataList = new ArrayList<>();

    progCounter = progArray.addChild(null, orderCollectMap.size());
    // Each key becomes one OrderSheet, and each key holds at least one row, so every sheet's row
    // array is non-empty as the OrderSheet constructor and createOrder require.
    for (SupplierKey orderId: orderCollectMap.keySet()) {
      progCounter.inc();
      /*
       * 合成発注行のリストを作成
       */
      List<OrderRow> orderRows = new ArrayList<>();
      /*
       * 合成発注行のキー -> orderRowsへのindex
       */
      Map<GoodsPriceKey, Integer> compoundIndex = new HashMap<>();

      /*
       * 発注行ごとにループ
       */
      for (DisplayRow displayRow: orderCollectMap.get(orderId)) {

        // Rows with an equal GoodsPriceKey under this supplier key merge into one CompoundRow
        // placed where the first such row appeared; compoundIndex maps the key to that position in
        // orderRows.
        GoodsPriceKey rowId = displayRow.getGoodsPriceKey();
        /*
         * 行IDがnullならば、枝付き商品であり合成しない
         */
        if (rowId == null) {
          orderRows.add(displayRow);
          continue;
        }
        /*
         * 合成発注行のキーで、既に登録されているか調べる
         */
        Integer index = compoundIndex.get(rowId);
        /*
         * 登録されていたら
         */
        if (index != null) {
          /*
           * 合成発注行に加える
           */
          ((CompoundRow)orderRows.get(index)).addRow(displayRow);
        } else {
          /*
           * 登録されていなければ、新規に生成して登録する
           */
          compoundIndex.put(rowId, orderRows.size());
          orderRows.add(new CompoundRow(displayRow));
        }
      }

      OrderSheet orderSheet = new OrderSheet(orderRows.toArray(new OrderRow[0]));
      dataList.add(orderSheet);
    }
    progRoot.done();
    return dataList.toArray(new OrderSheet[0]);

  }

  /**
   * 発注書類を作成する。
   */
  private final SupplierOrder createOrder(ProgressInfo progRoot, OrderSheet sheet, Trace trace,
      SupplierOrderKind orderKind) {
    assert sheet.rows.length > 0;
    if (progRoot == null) progRoot = new ProgressInfo();
    if (log.isTraceEnabled()) log.trace("createOrderFor " + sheet + "," + trace + "," + orderKind);

    /*
     * 発注書作成。
     */

    int groupLines = sheet.getSupplier().sup_order_sheet_lines;
    OrderGroup.OrderGroupStore groupStore = session.getStore(OrderGroup.class);

    CounterPack serialPack;
    // sup_order_sheet_lines limits lines per order group; zero means no limit, so one serial is
    // reserved for a single group. Otherwise the group count is the ceiling of rows over lines,
    // e.g. 25 rows at 10 lines give (25+9)/10 = 3 serials.
    if (groupLines == 0) {
      serialPack = groupStore.reserveSerials(1);
    } else {
      serialPack = groupStore.reserveSerials((sheet.rows.length + groupLines - 1) / groupLines);
    }
    if (log.isTraceEnabled()) log.trace("groupLines " + groupLines);

    SupplierOrder.SupplierOrderStore orderStore = session.getStore(SupplierOrder.class);

    // The header is filled and written before any group or line, since each of those stores
    // order.f_id.
    SupplierOrder order = orderStore.create();
    GsMoney totalMoney = sheet.getTotalMoney();

    /*
     * 表題
     */
    order.sor_trace_id = trace.f_id;
    order.setStatus(SupplierOrder.OrderStatus.PROCESSING);
    order.sor_supplier_id = sheet.getSupplier().f_id;
    // Both the list total and the adjusted total start as the sum of the sheet rows' amounts (unit
    // price times quantity).
    order.sor_total_price = totalMoney.toPrice();
    order.sor_adjust_price = totalMoney.toPrice();
    if (log.isTraceEnabled()) log.trace("totalPrice " + totalMoney);
    order.sor_order_kind_id = orderKind.f_id;
    // The reserved serial range is recorded on the header; each group created below takes the next
    // value from the same pack.
    order.sor_serial_start = serialPack.value();
    order.sor_serial_end = serialPack.end();
    if (sheet.getDirectCustomer() != null) {
      order.sor_direct_cust_id = sheet.getDirectCustomer().f_id;
    }
    order.write(null);
    if (log.isTraceEnabled()) log.trace("wrote GsSuppOrder " + order);

    /*
     * 行を作成する。
     */
    SuppOrderGoods.Store orderGoodsStore = session.getStore(SuppOrderGoods.class);

    /*
     * 現在の部分発注書
     */
    int goodsInGroup = 0;
    OrderGroup currentGroup = null;
    int sortOrder = 0;
    ProgressInfo progCounter = progRoot.addChild(null, sheet.rows.length);
    for (OrderRow compoundRow: sheet.rows) {
      progCounter.inc();
      // A group is started for the first row and after each full group, and written at once with
      // zero totals so the lines added to it can refer to currentGroup.f_id.
      if (currentGroup == null) {
        currentGroup = groupStore.create();
        currentGroup.sgr_supp_order_id = order.f_id;
        currentGroup.sgr_serial = serialPack.nextValue();
        currentGroup.sgr_total_price = GsPrice.ZERO;
        currentGroup.sgr_adjust_price = GsPrice.ZERO;
        currentGroup.write(null);
        goodsInGroup = 0;
      }

      SuppOrderGoods orderGoods = compoundRow.addOrderGoods(order, currentGroup, sortOrder++);
      // Group totals accumulate from each written line's unit-price total and adjusted total.
      currentGroup.sgr_total_price = currentGroup.sgr_total_price.addMoney(orderGoods.getUnitPriceTotal());
      currentGroup.sgr_adjust_price = currentGroup.sgr_adjust_price.addMoney(orderGoods.getAdjustTotal());
      // With a positive limit, a group is rewritten with its totals and closed after that many
      // lines; e.g. at 10 lines, rows 0 to 9 go to the first group and row 10 opens a second.
      if (groupLines > 0) {
        if (++goodsInGroup >= groupLines) {
          currentGroup.write(null);
          currentGroup = null;
        }
      }
    }

    // The last, partly filled group (or the single group when groupLines is zero) has not yet been
    // rewritten with its totals, so it is written here.
    if (currentGroup != null) {
      currentGroup.write(null);
      if (log.isTraceEnabled()) log.trace("wrote group " + currentGroup);
    }

    progRoot.done();

    return order;
  }


  /**
   * 発注先が未定の商品数を取得する
   */
  public int countWithoutSupplier() {
    int result = 0;
    for (DisplayRow row: rows) {
      // Counts every row, valid or not, whose supplier is still null.
      if (row.getSupplier() == null) result++;
    }
    return result;
  }

  /**
   * 発注先ごとの発注表。これに基づいて実際の発注書を作成する。
   */
  private final class OrderSheet {

    /**
     * 行一覧
     */
    private OrderRow[] rows;

    /**
     * 発注先
     */
    private Supplier supplier;

    /**
     * 直送先
     */
    private Customer directCustomer;

    private OrderSheet(OrderRow[] rows) {
      this.rows = rows;
      // rows[0] is read unguarded, so a sheet needs at least one row; every row must hold that
      // same supplier instance or IllegalArgumentException is thrown.
      this.supplier = this.rows[0].getSupplier();
      for (OrderRow orderRow : this.rows) {
        if (orderRow.getSupplier() != this.supplier) throw new IllegalArgumentException();
      }

      /*
       * 直送先をとる
       */
      this.directCustomer = directCustomerOf(this.rows[0]);
      for (OrderRow orderRow : this.rows) {
        Customer check = directCustomerOf(orderRow);
        if (check != directCustomer) throw new IllegalStateException();
      }
    }

    private Customer directCustomerOf(OrderRow orderRow) {
      // Any other kind of row, such as ManualRow, gives null, meaning no direct delivery.
      if (orderRow instanceof CustomerRow) return ((CustomerRow) orderRow).getDirectCustomer();
      if (orderRow instanceof CompoundRow) return ((CompoundRow) orderRow).getDirectCustomer();
      return null;
    }

    private Supplier getSupplier() {
      return supplier;
    }

    private Customer getDirectCustomer() {
      return directCustomer;
    }

    /**
     * Sums every row on the sheet with no validity check, as only orderable rows were placed on
     * it.
     */
    private GsMoney getTotalMoney() {
      GsMoney value = GsMoney.ZERO;
      for (OrderRow row : rows) {
        value = value.add(row.getTotalAmount());
      }
      return value;
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("OrderSheet:" + getSupplier().getName() + ", ");

      Customer directCustomer = getDirectCustomer();
      if (directCustomer == null) {
        s.append("直送顧客無し, ");
      } else {
        s.append("直送顧客：" + directCustomer.getName() + ", ");
      }
      s.append("金額：" + getTotalMoney() + "\n");

      for (OrderRow row: rows) {
        s.append("  " + row + "\n");
      }

      return s.toString();
    }
  }

  ////////////////////////////////////////////////////////////////////
  // 発注行表現クラス

  /**
   * 発注行クラス
   */
  public abstract class OrderRow {

    /**
     * 発注先
     */
    public abstract Supplier getSupplier();

    /**
     * 発注先の名前を取得する。
     */
    public String getSupplierName() {
      // Gives an empty string rather than null when no supplier is set.
      if (getSupplier() == null) return "";
      return getSupplier().getName();
    }

    /**
     * 商品を取得する。
     */
    public abstract Goods getGoods();

    /**
     * 発注数量
     */
    public abstract GsQuantity getQuantity();

    /**
     * 発注単価
     */
    public abstract GsPrice getUnitPrice();

    /**
     * 合計金額を求める。
     */
    public GsMoney getTotalAmount() {
      return getTotalPrice().toMoney();
    }

    /**
     * 合計税抜き価格を求める。
     */
    public GsPrice getTotalPrice() {
      // Example: unit price 120 times quantity 3 gives 360, which getTotalAmount converts to
      // money.
      return getUnitPrice().multiplyBy(getQuantity());
    }

    /**
     * 発注可能かを示す
     */
    public boolean isOrderable() {
      // A row needs a supplier and a quantity above zero; zero or negative quantities are not
      // ordered.
      if (getSupplier() == null || !getQuantity().isPositive()) return false;
      return true;
    }

    /**
     * 発注商品を追加する。
     */
    public abstract SuppOrderGoods addOrderGoods(SupplierOrder order, OrderGroup currentGroup, int sortOrder);

    /**
     * Shared writer for subclasses: creates one SuppOrderGoods from this row's goods, quantity and
     * unit price, links it to the order and group, and writes it. The adjusted quantity and price
     * start equal to the ordered ones; goodsExtra is null for plain goods.
     */
    protected SuppOrderGoods addOrderGoods(SupplierOrder order, OrderGroup currentGroup, int sortOrder, GoodsExtra goodsExtra) {

      SuppOrderGoods.Store goodsStore = session.getStore(SuppOrderGoods.class);

      SuppOrderGoods orderGoods = goodsStore.create();
      orderGoods.sog_supp_order_id = order.f_id;
      orderGoods.sog_sort_order = sortOrder;
      orderGoods.sog_goods_id = getGoods().f_id;
      orderGoods.sog_nontaxable = getGoods().gds_nontaxable;
      orderGoods.sog_adjust_qty = orderGoods.sog_quantity = getQuantity();
      orderGoods.sog_unit_price = getUnitPrice();
      orderGoods.sog_adjust_price = orderGoods.sog_unit_price;
      orderGoods.sog_goods_extra_id = (goodsExtra == null) ? null : goodsExtra.f_id;
      orderGoods.sog_order_group_id = currentGroup.f_id;
      orderGoods.write(null);
      return orderGoods;
    }
  }

  /**
   * 表示される行
   */
  public abstract class DisplayRow extends OrderRow {

    /**
     * 発注先
     */
    protected Supplier supplier;

    /**
     * Set by updatePrice from the supplier's price or the goods' standard purchase price; zero
     * until then.
     */
    protected GsPrice purchasePrice = GsPrice.ZERO;

    /**
     * 自ら設定した発注単価。null許容
     */
    protected GsPrice customPrice = null;

    /**
     * 商品の親商品を取得する。
     */
    private SetParent parentGoods;

    /**
     * 商品の子商品一覧を取得する。
     */
    private SetChild[] childGoods;

    public DisplayRow() {
      super();
    }

    /**
     * 商品名。
     */
    public abstract String getGoodsName();

    public boolean isRegistered() {
      // Checks against the underflow goods id snapshot read in the builder's constructor.
      return registeredGoodsIds.contains(getGoods().f_id);
    }

    /**
     * 発注可能かつvalidであるかを示す。
     */
    @Override
    public boolean isOrderable() {
      // Adds validity to the base check, so an unchecked row is never put on an order sheet.
      if (super.isOrderable() && isValid()) return true;
      return false;
    }

    /**
     * validかどうかの判断。
     */
    public abstract boolean isValid();

    /**
     * validを設定する。
     */
    public abstract void setValid(boolean value);

    /**
     * 発注先
     */
    @Override
    public Supplier getSupplier() {
      return supplier;
    }

    /**
     * 発注先商品コードを取得する
     */
    public String getSupplierGoodsCode() {
      PurchasePrice.PurchasePriceStore store = session.getStore(PurchasePrice.class);
      if (getSupplier() == null) return null;
      // Null when no supplier is set; otherwise the code comes from the purchase price store for
      // this supplier and goods.
      return store.getGoodsCode(getSupplier().f_id, getGoods().f_id);
    }

    /**
     * 発注先を変更。
     */
    public void setSupplier(Supplier supplier) {
      this.supplier = supplier;
      // Changing supplier reloads purchasePrice; customPrice is left as it was.
      updatePrice();
    }

    /**
     * 発注先から発注単価を更新する。
     */
    protected void updatePrice() {
      if (supplier != null) {
        PurchasePrice.PurchasePriceStore priceStore = session.getStore(PurchasePrice.class);
        // The supplier's price for this goods at priceDate is kept only if non-zero; a zero result
        // falls through to the standard price below.
        purchasePrice = priceStore.getPrice(supplier.f_id, priceDate, getGoods().f_id);

        if (purchasePrice.isNonZero()) return;
      }

      /*
       * 発注先が決まっていないか、発注先の仕入れ単価が定められていない
       * ならば、該当商品に定められた既定仕入れ単価を使用する
       */
      PriceSlot.PriceSlotDao priceSlotStore = session.getStore(PriceSlot.class);
      purchasePrice = priceSlotStore.valueOfKind(getGoods(), PriceKind.StdPurchase, priceDate).getBody();
    }

    /**
     * purchasePriceの参照
     */
    public GsPrice getPurchasePrice() {
      return purchasePrice;
    }

    /**
     * customPriceのノーマライズを行わないバージョンの参照
     */
    public GsPrice getCustomPrice() {
      return customPrice;
    }

    /**
     * customPriceのセット。仕入れ単価と同じものが設定された場合にはnullがセットされる。
     */
    public void setCustomPrice(GsPrice value) {
      // Example: with purchasePrice 100, setting 100 stores null so getUnitPrice follows
      // purchasePrice; setting 90 keeps 90 as an override.
      if (purchasePrice.hasSameSignificant(value)) {
        value = null;
      }
      customPrice = value;
    }

    /**
     * 発注単価を取得する。
     */
    @Override
    public GsPrice getUnitPrice() {
      if (customPrice != null) return customPrice;
      return purchasePrice;
    }

    /**
     * 発注数量を取得する。必要発注数量。
     */
    public abstract GsQuantity getOriginalQuantity();

    /**
     * 発注数量を取得する。
     */
    @Override
    public abstract GsQuantity getQuantity();

    /**
     * 発注数量をセットする。
     */
    public abstract void setQuantity(GsQuantity value);

    /**
     * 商品の親商品を取得する。
     */
    public SetParent getParentGoods() {
      // The parent set record is looked up on first use and cached; a null result is not kept, so
      // goods without a parent are looked up again on each call.
      if (parentGoods == null) {
        SetParent.SetParentStore parentStore = session.getStore(SetParent.class);
        parentGoods = parentStore.findByGoodsId(getGoods().f_id);
      }
      return parentGoods;
    }

    /**
     * 商品の子商品一覧を取得する。
     */
    public SetChild[] getChildGoods() {
      if (childGoods == null) {
        SetParent parent = getParentGoods();
        // Goods with no parent record get an empty array, so hasChildGoods returns false rather
        // than failing on null.
        childGoods = parent == null ? new SetChild[0] : parent.getChildren();
      }
      return childGoods;
    }

    public boolean hasParentGoods() {
      if (getParentGoods() != null) return true;
      return false;
    }

    public boolean hasChildGoods() {
      if (getChildGoods().length > 0) return true;
      return false;
    }

    public String getGoodsTypeMark() {
      StringBuilder buf = new StringBuilder();
      // Yields "親", "子", both, or an empty string, depending on the set relations found.
      if (hasParentGoods()) buf.append("親");
      if (hasChildGoods()) buf.append("子");
      return buf.toString();
    }

    /**
     * 複数の行を同じ発注書にまとめる場合の、発注先互換キー
     */
    public abstract SupplierKey getSupplierKey();

    /**
     * 同じ商品・単価の行をまとめるためのキー。まとめない行ではnull
     */
    public abstract GoodsPriceKey getGoodsPriceKey();

  }

  /**
   * 顧客発注行
   */
  public class CustomerRow extends DisplayRow {

    /**
     * 顧客取引商品
     */
    private CustomerTradeGoods tradeGoods;

    /**
     * 直送のものかどうかを示す。
     */
    protected boolean directFlag;

    /**
     * 顧客指定数量。
     */
    private GsQuantity orderQuantity;

    public CustomerRow(Supplier supplier, CustomerTradeGoods tradeGoods, GsQuantity orderQuantity) {
      // supplier and tradeGoods are set before updatePrice, which reads both.
      this.supplier = supplier;
      this.tradeGoods = tradeGoods;
      this.orderQuantity = orderQuantity;
      updatePrice();
    }

    /**
     * 取引商品の仕入れ単価を優先する。
     */
    @Override
    protected void updatePrice() {
      // A purchase price fixed on the customer's trade goods wins; only without it does the
      // supplier or standard price lookup run.
      purchasePrice = GsPrice.ZERO;
      if (tradeGoods.ctg_purchase_price != null) {
        purchasePrice = tradeGoods.ctg_purchase_price;
      } else {
        super.updatePrice();
      }
    }

    public CustomerTradeGoods getTradeGoods() {
      return tradeGoods;
    }

    public Long getGoodsExtraId() {
      if (tradeGoods == null) return null;
      return tradeGoods.ctg_goods_extra_id;
    }

    public String getExtraName() {
      if (tradeGoods == null) return null;
      return tradeGoods.getExtraName();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getGoodsName() {
      return Goods.getDisplayName(getGoods(), getExtraName());
    }

    /**
     * 商品。
     */
    @Override
    public Goods getGoods() {
      return tradeGoods.getGoods();
    }

    /**
     * 発注数量
     */
    @Override
    public GsQuantity getOriginalQuantity() {
      // Customer rows have a fixed quantity, so the original and current quantities are the same
      // value.
      return getQuantity();
    }

    @Override
    public GsQuantity getQuantity() {
      return orderQuantity;
    }

    @Override
    public void setQuantity(GsQuantity value) {
      throw new UnsupportedOperationException();
    }

    /**
     * 顧客を取得する。
     */
    public Customer getCustomerOfTrade() {
      if (tradeGoods == null) return null;
      return tradeGoods.getCustomerTrade().getCustomer();
    }

    public Customer getDirectCustomer() {
      // Only rows marked direct report a customer; this value decides both the SupplierKey and the
      // sheet's direct customer.
      if (!directFlag) return null;
      return getCustomerOfTrade();
    }

    /**
     * 直送かどうかを取得する。
     */
    public boolean isDirect() {
      return directFlag;
    }

    /**
     * 直送かどうかを設定する。
     */
    public void setDirect(boolean value) {
      directFlag = value;
    }

    /**
     * 常に有効
     */
    @Override
    public boolean isValid() {
      return true;
    }

    /**
     * valid状態の設定
     */
    @Override
    public void setValid(boolean value) {
      throw new UnsupportedOperationException();
    }

    @Override
    public SupplierKey getSupplierKey() {
      // Non-direct rows share the plain supplier key; direct rows get a CustomerKey, so each
      // direct customer's rows go on a separate sheet for the same supplier.
      Customer directCustomer = getDirectCustomer();
      if (directCustomer == null) {
        return new SupplierKey(supplier);
      } else {
        return new CustomerKey(this, supplier, getDirectCustomer());
      }
    }

    /**
     * 枝付き商品でなければ商品と単価のキーを返す。枝付き商品ではnull。
     */
    @Override
    public GoodsPriceKey getGoodsPriceKey() {
      // Rows without a goods extra can merge by goods and unit price; rows with one return null
      // and stay as separate lines.
      if (tradeGoods.ctg_goods_extra_id == null) {
        return new GoodsPriceKey(getGoods(), getUnitPrice());
      }
      return null;
    }

    @Override
    public SuppOrderGoods addOrderGoods(SupplierOrder suppOrder, OrderGroup orderGroup, int index) {
      // Only rows with a goods extra are written here; rows without one are written through
      // CompoundRow.
      if (tradeGoods.ctg_goods_extra_id == null) throw new IllegalStateException();
      SuppOrderGoods orderGoods = addOrderGoods(suppOrder, orderGroup, index, tradeGoods.getGoodsExtra());
      applyCustomerStates(orderGoods);
      return orderGoods;
    }

    /**
     * 受注扱いの状態を引当済みに変更し、オーダーチェインを作成する。
     */
    public void applyCustomerStates(SuppOrderGoods orderGoods) {
      // Takes the first state marked ASSUMED_ORDER and changes it to RESERVED.
      CustomerGoodsState[] states = tradeGoods.getStates();
      CustomerGoodsState state = null;
      for (CustomerGoodsState s: states) {
        if (s.getState() == CustomerGoodsState.GoodsStatus.ASSUMED_ORDER) {
          state = s;
          break;
        }
      }
      assert state.getState() == CustomerGoodsState.GoodsStatus.ASSUMED_ORDER;

      state.setState(CustomerGoodsState.GoodsStatus.RESERVED);
      state.write(null);

      /*
       * オーダーチェインを作成する。
       */
      OrderChain.OrderChainFinder custOrderStore = session.getStore(OrderChain.class);
      // The chain links this trade goods to the written supplier order line with this row's own
      // quantity, so a compound line summed from several customer rows gets one chain per customer
      // row.
      OrderChain orderChain = custOrderStore.create();
      orderChain.coc_cust_trade_goods_id = tradeGoods.f_id;
      orderChain.coc_supp_order_goods_id = orderGoods.f_id;
      orderChain.coc_goods_id = getGoods().f_id;
      orderChain.coc_quantity = getQuantity();
      orderChain.setState(OrderChain.OrderChainState.ORDERED);
      orderChain.write(null);
    }
  }

  /**
   * 手動行
   */
  public class ManualRow extends DisplayRow {

    private Goods goods;

    private String extraName;

    /**
     * 推測発注数量。
     */
    private GsQuantity suggestedQuantity;

    /**
     * 実際の発注数量
     */
    protected GsQuantity quantity;

    /**
     * 発注するチェックをしているもののみ発注
     */
    protected boolean valid;

    public ManualRow(Supplier supplier, Goods goods, String extraName, GsQuantity suggested,
        GsPrice forcedPrice, boolean valid) {
      this.supplier = supplier;
      this.goods = goods;
      this.extraName = extraName;
      // The current quantity starts as the suggested one and can then be changed through
      // setQuantity.
      this.quantity = suggested;
      this.suggestedQuantity = suggested;
      this.valid = valid;
      updatePrice();
      // The forced price is applied after updatePrice so setCustomPrice compares it with the
      // freshly found purchase price and drops it when equal.
      if (forcedPrice != null) setCustomPrice(forcedPrice);
    }

    @Override
    public Goods getGoods() {
      return goods;
    }

    @Override
    public String getGoodsName() {
      return Goods.getDisplayName(goods, extraName);
    }

    @Override
    public GsQuantity getOriginalQuantity() {
      return suggestedQuantity;
    }

    @Override
    public GsQuantity getQuantity() {
      return quantity;
    }

    @Override
    public void setQuantity(GsQuantity value) {
      quantity = value;
    }

    @Override
    public boolean isValid() {
      return valid;
    }

    @Override
    public void setValid(boolean value) {
      valid = value;
    }

    @Override
    public SupplierKey getSupplierKey() {
      // Manual rows carry no direct customer, so they group by supplier alone.
      return new SupplierKey(supplier);
    }

    @Override
    public GoodsPriceKey getGoodsPriceKey() {
      // Rows without an extra name merge by goods and unit price; named extras stay separate.
      if (extraName == null) return new GoodsPriceKey(goods, getUnitPrice());
      return null;
    }

    @Override
    public SuppOrderGoods addOrderGoods(SupplierOrder suppOrder, OrderGroup orderGroup, int index) {
      // Each line for a named extra creates and writes a new GoodsExtra record holding the name,
      // and that record is linked to the written line.
      if (extraName == null) throw new IllegalStateException();
      GoodsExtra.GoodsExtraStore extraStore = session.getStore(GoodsExtra.class);
      GoodsExtra goodsExtra = extraStore.create();
      goodsExtra.goe_goods_id = getGoods().f_id;
      goodsExtra.goe_name = extraName;
      goodsExtra.write(null);

      return addOrderGoods(suppOrder, orderGroup, index, goodsExtra);
    }

  }

  /**
   * 発注先単位で同じ発注書にまとめるかを判断するキー。
   */
  private static class SupplierKey {

    private Supplier supplier;

    SupplierKey(Supplier supplier) {
      this.supplier = supplier;
    }

    @Override
    public int hashCode() {
      // Hashes by supplier alone; CustomerKey adds the customer's hash.
      return supplier.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof SupplierKey)) return false;
      // A subclass instance decides equality itself, so a plain SupplierKey and a CustomerKey
      // compare the same in either direction; CustomerKey.equals rejects plain keys, so the two
      // kinds never match.
      if (o.getClass() != SupplierKey.class) {
        return o.equals(this);
      }
      SupplierKey that = (SupplierKey) o;
      // Suppliers are compared by reference.
      if (supplier == that.supplier) return true;
      return false;
    }
  }

  /**
   * 直送の発注行を、発注先と直送顧客の組で同じ発注書にまとめるキー。
   */
  private static class CustomerKey extends SupplierKey {

    private Customer customer;

    CustomerKey(DisplayRow row, Supplier supplier, Customer customer) {
      super(supplier);
      this.customer = customer;
    }

    @Override
    public int hashCode() {
      return super.hashCode() + customer.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof CustomerKey)) return false;
      CustomerKey that = (CustomerKey) o;
      // Equal only when both the supplier and the customer are the same instances.
      return ((SupplierKey) this).supplier == ((SupplierKey) that).supplier && customer == that.customer;
    }
  }

  /**
   * 同じ商品・単価の発注行をまとめるためのキー。
   */
  private static class GoodsPriceKey {
    private Goods goods;
    private GsPrice unitPrice;

    private GoodsPriceKey(Goods goods, GsPrice unitPrice) {
      this.goods = goods;
      this.unitPrice = unitPrice;
    }

    @Override
    public int hashCode() {
      return goods.hashCode() + unitPrice.hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof GoodsPriceKey)) return false;
      if (o.getClass() != GoodsPriceKey.class) return o.equals(this);
      GoodsPriceKey that = (GoodsPriceKey) o;
      if (goods != that.goods) return false;
      // Goods are compared by reference, prices with hasSameSignificant, so equal amounts held in
      // different price objects still merge.
      if (!unitPrice.hasSameSignificant(that.unitPrice)) return false;
      return true;
    }
  }

  /**
   * 同じ商品・単価の行をまとめた合成発注行
   */
  private final class CompoundRow extends OrderRow {

    private List<DisplayRow> rows = new ArrayList<>();

    private CompoundRow(DisplayRow row) {
      rows.add(row);
    }

    private void addRow(DisplayRow row) {
      // A row may join only if its goods-price key equals the first row's, which keeps the goods
      // and unit price taken from rows.get(0) true for all merged rows.
      if (!row.getGoodsPriceKey().equals(rows.get(0).getGoodsPriceKey())) {
        throw new IllegalArgumentException();
      }
      rows.add(row);
    }

    @Override
    public Supplier getSupplier() {
      return rows.get(0).getSupplier();
    }

    @Override
    public Goods getGoods() {
      return rows.get(0).getGoods();
    }

    public Customer getDirectCustomer() {
      if (rows.get(0) instanceof CustomerRow) {
        return ((CustomerRow) rows.get(0)).getDirectCustomer();
      }
      return null;
    }

    @Override
    public GsPrice getUnitPrice() {
      // Every merged row has this price, by the key check in addRow.
      return rows.get(0).getUnitPrice();
    }

    @Override
    public GsQuantity getQuantity() {
      // Example: merged rows of 2 and 5 give a line quantity of 7, which with the unit price gives
      // the line total.
      GsQuantity value = GsQuantity.ZERO;
      for (DisplayRow row: rows) {
        value = value.add(row.getQuantity());
      }
      return value;
    }

    @Override
    public SuppOrderGoods addOrderGoods(SupplierOrder order, OrderGroup currentGroup, int sortOrder) {
      // One line is written for the summed quantity with no goods extra; then each customer row
      // among the merged ones reserves its own state and gets its own order chain pointing at that
      // line.
      SuppOrderGoods orderGoods = addOrderGoods(order, currentGroup, sortOrder, null);
      for (DisplayRow goodsRow: rows) {
        if (goodsRow instanceof CustomerRow) {
          ((CustomerRow)goodsRow).applyCustomerStates(orderGoods);
        }
      }
      return orderGoods;
    }

    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      s.append("CompoundRow:" + getGoods().getFullName() + ", quantity:" + getQuantity() + ", totalPrice:"
          + getTotalAmount());
      return s.toString();
    }


  }
}
