/*
 * Builds a goods search form as a ConditionItemList: each public field is one condition item, and
 * the constructor registers them all in a fixed order through setAllItems. Each item's load()
 * turns its own condition into either a set of goods ids (`ids`) or a map from goods id to a
 * measured value (`valueMap`), using the shared Session for SQL queries or for store objects
 * fetched with getRelated. The sales and purchase items all take `salesSpan` as their parent and
 * read its DateSpan through getParentCondition, so one period drives every sales, purchase, return
 * and gross profit figure. Purchase totals are always taken on a delivery-date basis, fixed by a
 * static constant.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.bl.goods.condition.ExistenceCondition;
import com.cm55.gs.bl.condition.ConditionItemList;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.customer.CustomerReturnGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.PurchaseDateType;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * 商品リスト
 *
 */
public class GoodsConditionList extends ConditionItemList {

  /**
   * Shared by every inner item; each trace message is built only after an isTraceEnabled check, so
   * string concatenation costs nothing when tracing is off.
   */
  private static final Logger logger = LoggerFactory.getLogger(GoodsConditionList.class);

  //
  // 仕入、売上の集計において仕入ベースか納品ベースか。
  private static final PurchaseDateType purchaseDateType = PurchaseDateType.DELIVERY_DATE;

  /**
   * 売上の有無
   */
  public static enum SalesType {
    /**
     * NONE means no filter is set: SalesTypeItem.isValid rejects it, so only NOTHING and ANYTHING
     * ever reach load().
     */
    NONE("指定無し"), NOTHING("無し"), ANYTHING("有り");

    public final String desc;

    /**
     * Maps each constant from values() to its desc, giving captions to show for the choices; it is
     * a static field initializer, so it runs after the constants exist.
     */
    public static final String[] descriptions = new Converter<SalesType, String>(String.class) {
      @Override
      public String convert(SalesType s) {
        return s.desc;
      };
    }.toTypedArray(SalesType.values());

    private SalesType(String desc) {
      this.desc = desc;
    }
  }

  /**
   * NONE plays the same role as in SalesType: DisplayTypeItem.isValid rejects it, so load() only
   * handles DISPLAY and NODISPLAY.
   */
  public static enum DisplayType {
    NONE("指定無し"), DISPLAY("展示"), NODISPLAY("非展示");

    public final String desc;

    /**
     * Same caption array as SalesType.descriptions, built from DisplayType.values().
     */
    public static final String[] descriptions = new Converter<DisplayType, String>(String.class) {
      @Override
      public String convert(DisplayType s) {
        return s.desc;
      };
    }.toTypedArray(DisplayType.values());

    private DisplayType(String desc) {
      this.desc = desc;
    }
  }

  /**
   * Items in this group each query on their own condition alone and take no parent item.
   */
  public final AllGoodsItem allGoods = new AllGoodsItem();
  public final NameItem name = new NameItem();
  public final SupplierPeriodItem supplierPeriod = new SupplierPeriodItem();
  public final SalesPeriodItem salesPeriod = new SalesPeriodItem();
  public final StockQuantityItem stockQuantity = new StockQuantityItem();
  public final StockAmountItem stockAmount = new StockAmountItem();
  public final OrderedPendingQuantityItem orderedPendingQuantity = new OrderedPendingQuantityItem();

  /**
   * Declared before the items below because Java runs field initializers in textual order; moving
   * it lower would pass null as their parent.
   */
  public final SalesSpanItem salesSpan = new SalesSpanItem();
  /**
   * Every item from here to salesType receives salesSpan as its parent and casts
   * getParentCondition() to DateSpan in load(), so they all measure the same period.
   */
  public final SalesAmountItem salesAmount = new SalesAmountItem(salesSpan);
  public final SalesQuantityItem salesQuantity = new SalesQuantityItem(salesSpan);
  public final PurchaseAmountItem purchaseAmount = new PurchaseAmountItem(salesSpan);
  public final PurchaseQuantityItem purchaseQuantity = new PurchaseQuantityItem(salesSpan);
  public final GrossProfitItem grossProfit = new GrossProfitItem(salesSpan);
  public final GrossProfitRateItem grossProfitRate = new GrossProfitRateItem(salesSpan);
  public final ReturnQuantityItem returnQuantity = new ReturnQuantityItem(salesSpan);
  public final ReturnAmountItem returnAmount = new ReturnAmountItem(salesSpan);
  public final SalesTypeItem salesType = new SalesTypeItem(salesSpan);

  public final NodeItem basicCategory = new NodeItem("基本分類");
  public final NodeItem seasonCategory = new NodeItem("季節分類");

  /**
   * Four separate NodeItem instances that share one label; they are told apart only by their array
   * index.
   */
  public final NodeItem[] anyCategories = new NodeItem[] { new NodeItem("任意分類"), new NodeItem("任意分類"),
      new NodeItem("任意分類"), new NodeItem("任意分類") };

  public final SupplierItem supplier = new SupplierItem();
  public final MakerItem maker = new MakerItem();
  public final StapleItem staple = new StapleItem();

  /**
   * A second GrossProfitRateItem bound to the same salesSpan, so it reads the same period as
   * grossProfitRate while holding its own range.
   */
  public final GrossProfitRateItem grossProfitRateAlt = new GrossProfitRateItem(salesSpan);

  public final RegisteredDateItem registeredDate = new RegisteredDateItem();

  public final DisplayTypeItem displayType = new DisplayTypeItem();

  public final SellingPriceSpanItem sellingPriceSpan = new SellingPriceSpanItem();
  public final PurchasePriceSpanItem purchasePriceSpan = new PurchasePriceSpanItem();
  public final CarfareSpanItem carfareSpan = new CarfareSpanItem();

  public final GrossProfitRateSpanItem grossProfitRateSpan = new GrossProfitRateSpanItem();

  public final JanHeadItem janHead = new JanHeadItem();

  public final LocationExistItem locationExist = new LocationExistItem();

  public final ClipGetItem clipGet = new ClipGetItem();

  /**
   * Each flag item gets this list twice (for its session and as its list), then a title string
   * followed by two choice captions.
   */
  public final BooleanItem stapleSpecified =
      new StapleFlag(this, this, "定番区分指定", "区分指定無し", "区分指定有り");

  public final BooleanItem taxExempt =
      new NonTaxableFlag(this, this, "消費税課税", "課税", "非課税");

  public final BooleanItem expense =
      new BizExpenseFlag(this, this, "経費", "通常商品", "経費");

  public final BooleanItem decimalQuantity =
      new FracQuantityFlag(this, this, "数量小数点", "整数のみ", "小数点を許可");

  public final BooleanItem taxIncludedDecimal =
      new FracSellingFlag(this, this, "税込売価小数点", "整数のみ", "小数点を許可");

  public final BooleanItem addedGoodsName =
      new ExtraNameFlag(this, this, "追加商品名", "無し", "有り");

  public final BooleanItem variableTaxSelling =
      new VarSalesPriceFlag(this, this, "可変税込売価", "無し", "有り");

  public final BooleanItem variableTaxPurchase =
      new VarPurchasePriceFlag(this, this, "可変税別仕入価", "無し", "有り");

  public final BooleanItem service =
      new ServiceFlag(this, this, "サービス", "いいえ", "はい");

  public final BooleanItem hasImage =
      new GoodsImage(this, this, "画像存在", "画像無し", "画像有り");

  public final ConsumptionTypeItem consumptionType = new ConsumptionTypeItem();

  public final BooleanItem orderCompare =
      new UnderOrderPoint(this, this, "発注点比較", "発注点割れ商品", "発注点越え商品");

  public final UserDefItem userDefined = new UserDefItem();

  /**
   * Every item must already exist when setAllItems runs, and field initializers finish before the
   * constructor body, so all fields above are ready here.
   */
  public GoodsConditionList(Session session) {
    super(session);
    // The array fixes the order in which the items are handed to ConditionItemList; any new item
    // field must also be added here to be registered.
    setAllItems(new Item[] { allGoods, name, supplierPeriod, salesPeriod, stockQuantity, stockAmount,
        orderedPendingQuantity, salesSpan, salesAmount,
        salesQuantity, purchaseAmount, purchaseQuantity, grossProfit, grossProfitRate, returnQuantity, returnAmount,
        salesType, basicCategory,
        staple, seasonCategory, anyCategories[0], anyCategories[1], anyCategories[2], anyCategories[3], supplier, maker,
        registeredDate, displayType,
        sellingPriceSpan, purchasePriceSpan, carfareSpan,
        grossProfitRateSpan, janHead, locationExist, clipGet, stapleSpecified, taxExempt,
        expense, addedGoodsName, variableTaxSelling, variableTaxPurchase, service,
        hasImage, consumptionType, orderCompare,
        decimalQuantity, taxIncludedDecimal,
        userDefined });
  }

  ///////////////////////////////////////////////////////////////////////////

  public class AllGoodsItem extends SetItem<Boolean> {
    /**
     * Shown as a check mark when set and as an empty string otherwise.
     */
    public String getName() {
      return "全商品";
    }

    public String getDisplayText() {
      return condition ? "○" : "";
    }

    /**
     * Valid only when the superclass check passes and the Boolean condition is true; unchecked
     * means no filter.
     */
    public boolean isValid() {
      if (!super.isValid())
        return false;
      if (!condition)
        return false;
      return true;
    }

    /**
     * Takes every goods id from the goods store, so this item alone matches the whole catalogue.
     */
    protected void load() {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      ids = goodsStore.allIds();
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * 名称による商品検索
   *
   */
  public class NameItem extends SetItem<String> {

    @Override
    public String getName() {
      return "名称";
    }

    @Override
    public String getDisplayText() {
      return condition;
    }

    @Override
    public boolean isValid() {
      // A blank name string is turned into null by blankToNull, so empty input never triggers a
      // name-index search.
      return super.isValid() && StringUtil.blankToNull(condition) != null;
    }

    @Override
    protected void load() {

      if (logger.isTraceEnabled())
        logger.trace("NameSearch.load " + condition);
      TableMapping mapping = TableMapping.getMapping(Goods.class);

      NameIndex.NameIndexStore nameIndexStore = session.getRelated(NameIndex.class);
      // Passing the goods table number limits name-index hits to goods rows; the first argument is
      // passed as null.
      ids = nameIndexStore.searchTargets(null, condition, mapping.getTableNumber());
      if (logger.isTraceEnabled())
        logger.trace("NameSearch result " + ids.size());
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * 仕入期間検索
   *
   */
  public class SupplierPeriodItem extends DateSpanItem {

    @Override
    public String getName() {
      return "仕入期間";
    }

    @Override
    public String getDisplayText() {
      return condition.toString();
    }

    /**
     * Uses delivery dates, which matches the DELIVERY_DATE basis used by the purchase totals
     * below.
     */
    @Override
    protected void load() {
      SupplierBuyingGoods.BuyingGoodsStore store = session.getRelated(SupplierBuyingGoods.class);
      ids = store.findGoodsIdsByDeliveryDate(condition);
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * 売上期間による商品検索
   * 
   */
  public class SalesPeriodItem extends DateSpanItem {

    @Override
    public String getName() {
      return "売上期間";
    }

    @Override
    public String getDisplayText() {
      return condition.toString();
    }

    /**
     * Collects the ids of goods that have customer trade lines inside the chosen period.
     */
    @Override
    protected void load() {
      CustomerTradeGoods.CustomerTradeGoodsStore store = session.getRelated(CustomerTradeGoods.class);
      ids = store.findGoodsIdsByDate(condition);
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  public class SellingPriceSpanItem extends IntSpanItem<Integer> {
    @Override
    public String getName() {
      return "設定売価範囲(別)";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 円");
    }

    /**
     * Builds a fresh valueMap of goods id to set selling price for every goods whose price state
     * row is in range.
     */
    @Override
    protected void load() {
      valueMap = new HashMap<>();
      // toSqlRange() is appended right after the column name, so it must render the whole
      // comparison for pst_selling.
      QueryResult qr = session.queryResult(
          "select pst_goods_id, pst_selling from gs_price_state  where pst_selling" + condition.toSqlRange());
      try {
        while (qr.next()) {
          // getObject is generic here, so the column value is assigned to Long with no explicit
          // cast.
          Long goodsId = qr.getObject(0);
          int value = qr.getInt(1);
          valueMap.put(goodsId, value);
        }
      } finally {
        // Closed in finally so the result is released even if reading a row throws.
        qr.close();
      }
    }
  }

  public class PurchasePriceSpanItem extends IntSpanItem<Integer> {

    @Override
    public String getName() {
      return "設定仕入価格範囲(別)";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 円");
    }

    /**
     * Same pattern as the selling price item, but reads the set purchase price column.
     */
    @Override
    protected void load() {
      valueMap = new HashMap<>();
      QueryResult qr = session.queryResult("select pst_goods_id, pst_purchase from gs_price_state"
          + "  where pst_purchase" + condition.toSqlRange());
      try {
        while (qr.next()) {
          Long goodsId = qr.getObject(0);
          int value = qr.getInt(1);
          valueMap.put(goodsId, value);
        }
      } finally {
        qr.close();
      }
    }
  }

  public class CarfareSpanItem extends IntSpanItem<Integer> {

    @Override
    public String getName() {
      return "設定運賃範囲(別)";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 円");
    }

    /**
     * Same pattern again for the set carfare column.
     */
    @Override
    protected void load() {
      valueMap = new HashMap<>();
      QueryResult qr = session.queryResult(
          "select pst_goods_id, pst_carfare from gs_price_state  where pst_carfare" + condition.toSqlRange());
      try {
        while (qr.next()) {
          Long goodsId = qr.getObject(0);
          int value = qr.getInt(1);
          valueMap.put(goodsId, value);
        }
      } finally {
        qr.close();
      }
    }
  }

  public class GrossProfitRateSpanItem extends IntSpanItem<Integer> {

    @Override
    public String getName() {
      return "設定粗利率範囲(別)";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" %");
    }

    /**
     * The gross profit column is read as a Number rather than an int and is rounded before it is
     * stored.
     */
    @Override
    protected void load() {
      valueMap = new HashMap<>();
      QueryResult qr = session.queryResult("select pst_goods_id, pst_gross_profit from gs_price_state"
          + "  where pst_gross_profit" + condition.toSqlRange());
      try {
        while (qr.next()) {
          Long goodsId = qr.getObject(0);
          Number value = qr.getObject(1);
          // Math.round on a float returns an int, so 12.5 becomes 13 and 12.4 becomes 12; values
          // are held as whole percentages.
          valueMap.put(goodsId, Math.round(value.floatValue()));
        }
      } finally {
        qr.close();
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  public class OrderedPendingQuantityItem extends IntSpanItem<GsQuantity> {
    @Override
    public String getName() {
      return "発注済未入荷数量範囲";
    }

    @Override
    public String getDisplayText() {
      return "" + condition.describeWithUnit(" 個");
    }

    /**
     * Sums, per goods, the quantity still to arrive on supplier orders that are in PROCESSING
     * status.
     */
    @Override
    protected void load() {
      valueMap = new HashMap<>();
      // Only lines with sog_done below sog_adjust_qty are read, so each row's remaining quantity
      // is positive; the status is matched by enum ordinal, so reordering
      // SupplierOrder.OrderStatus changes which orders count.
      QueryResult qr = session.queryResult("select sog_goods_id, sog_adjust_qty - sog_done from "
          + "gs_supp_order_goods SOG left outer join gs_supp_order SOR on sog_supp_order_id=SOR.f_id"
          + " where sor_status=" + SupplierOrder.OrderStatus.PROCESSING.ordinal() + " and sog_done < "
          + "sog_adjust_qty");
      try {
        while (qr.next()) {
          Long id = qr.getObject(0);
          GsQuantity qty = new GsQuantity(qr.getNumber(1));
          // One goods can sit on several open orders: lines of 10 ordered with 4 done and 5
          // ordered with 0 done give 6, then 6 plus 5 makes 11.
          GsQuantity old = valueMap.get(id);
          if (old == null)
            valueMap.put(id, qty);
          else
            valueMap.put(id, old.add(qty));
        }
      } finally {
        qr.close();
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  public class StockQuantityItem extends IntSpanItem<GsQuantity> {
    @Override
    public String getName() {
      return "在庫数量範囲";
    }

    @Override
    public String getDisplayText() {
      return "" + condition.describeWithUnit(" 個");
    }

    /**
     * Loads goods whose recorded inventory quantity lies within the range.
     */
    @Override
    protected void load() {
      if (logger.isTraceEnabled())
        logger.trace("byStockQuantitySpan");
      // An open range returns before valueMap is built, so no query is run.
      if (condition == null || condition.isOpen())
        return;
      Session.Where where = new Session.Where();
      Integer start = condition.getStart();
      Integer end = condition.getEnd();
      // Each bound present adds its own clause: start 3 with no end yields only giv_quantity>=3.
      if (start != null)
        where.andWhere("giv_quantity>=" + start);
      if (end != null)
        where.andWhere("giv_quantity<=" + end);
      // The Where object is concatenated straight after the table name, so it supplies its own
      // clause text.
      QueryResult qr = session.queryResult(
          "select giv_goods_id, giv_quantity from gs_goods_inventory " + where);
      valueMap = new HashMap<>();
      try {
        while (qr.next()) {
          Long id = qr.getObject(0);
          GsQuantity qty = new GsQuantity(qr.getNumber(1));
          if (logger.isTraceEnabled())
            logger.trace(" " + id + "," + qty);
          valueMap.put(id, qty);
        }
      } finally {
        qr.close();
      }
    }
  }

  public class StockAmountItem extends IntSpanItem<GsPrice> {
    @Override
    public String getName() {
      return "在庫金額範囲";
    }

    @Override
    public String getDisplayText() {
      return "" + condition.describeWithUnit(" 円");
    }

    /**
     * Totals giv_body_price per goods and keeps the goods whose total falls in the range.
     */
    @Override
    protected void load() {
      if (condition == null || condition.isOpen())
        return;
      if (logger.isTraceEnabled())
        logger.trace("byStockPriceSpan");
      StringBuilder having = null;

      // The having clause is built from whichever bounds exist: start 1000 and end 5000 give
      // sum(giv_body_price) >= 1000 and sum(giv_body_price) <= 5000, while end alone gives only
      // the <= part.
      Integer start = condition.getStart(), end = condition.getEnd();
      if (start != null) {
        having = new StringBuilder();
        having.append("sum(giv_body_price) >= " + start);
      }
      if (end != null) {
        if (having == null)
          having = new StringBuilder();
        else
          having.append(" and ");
        having.append("sum(giv_body_price) <= " + end);
      }
      // After the isOpen return above, at least one bound is expected, so the having text is never
      // empty.
      assert having != null;
      // The filter runs in having rather than where because it tests the sum across all of a
      // goods' inventory rows.
      QueryResult qr = session.queryResult(
          "select giv_goods_id,sum(giv_body_price) from gs_goods_inventory GIV group by giv_goods_id having "
              + having);

      valueMap = new HashMap<>();
      try {
        while (qr.next()) {
          Long id = qr.getObject(0);
          GsPrice price = new GsPrice(qr.getNumber(1));
          if (logger.isTraceEnabled())
            logger.trace("  " + id + "," + price);
          valueMap.put(id, price);
        }
      } finally {
        qr.close();
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * 売上・仕入の各項目が親条件として参照する期間。自身では商品を検索しない。
   */
  public class SalesSpanItem extends Item<DateSpan> {

    /**
     * The period only becomes visible to other code through getParentCondition in the items that
     * use this one as parent.
     */
    @Override
    public String getName() {
      return "売上仕入期間";
    }

    @Override
    public String getDisplayText() {
      return condition.toString();
    }

    @Override
    public boolean isValid() {
      // An open period is rejected, so dependent items always get a bounded DateSpan to turn into
      // SQL.
      return super.isValid() && !condition.isOpen();
    }

    @Override
    public boolean isLoadable() {
      // Returns false and produces no ids of its own; load, clear and size are empty or zero to
      // match.
      return false;
    }

    @Override
    public Set<Long> getIds() {
      return null;
    }

    @Override
    protected void load() {
    }

    @Override
    protected void clear() {
    }

    @Override
    public int size() {
      return 0;
    }
  }

  public class SalesAmountItem extends IntSpanItem<Integer> {

    /**
     * The parent passed in is salesSpan, whose DateSpan condition load() reads.
     */
    private SalesAmountItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "売上額";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 円");
    }

    /**
     * The store sums each goods' sales over the parent period and keeps the goods whose totals
     * fall in this item's range.
     */
    @Override
    protected void load() {
      CustomerTradeGoods.CustomerTradeGoodsStore store = session.getRelated(CustomerTradeGoods.class);
      // The cast holds only while the parent item's condition is a DateSpan.
      valueMap = store.getSalesPrice((DateSpan) getParentCondition(), condition);
    }
  }

  public class SalesQuantityItem extends IntSpanItem<Integer> {
    private SalesQuantityItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "売上数";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 個");
    }

    /**
     * Same as the sales amount item, but sums quantities sold.
     */
    @Override
    protected void load() {
      CustomerTradeGoods.CustomerTradeGoodsStore store = session.getRelated(CustomerTradeGoods.class);
      valueMap = store.getSalesQuantity((DateSpan) getParentCondition(), condition);
    }
  }

  public class PurchaseAmountItem extends IntSpanItem<Integer> {
    private PurchaseAmountItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "仕入額";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 円");
    }

    /**
     * Purchase totals use the class-wide purchaseDateType, so they are counted by delivery date,
     * not order date.
     */
    @Override
    protected void load() {
      SupplierBuyingGoods.BuyingGoodsStore store = session.getRelated(SupplierBuyingGoods.class);
      valueMap = store.sumAmountByGoods((DateSpan) getParentCondition(),
          condition, purchaseDateType);
    }
  }

  public class PurchaseQuantityItem extends IntSpanItem<Integer> {
    private PurchaseQuantityItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "仕入数";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 個");
    }

    /**
     * Same as the purchase amount item, but sums quantities bought.
     */
    @Override
    protected void load() {
      SupplierBuyingGoods.BuyingGoodsStore store = session.getRelated(SupplierBuyingGoods.class);
      valueMap = store.sumQuantityByGoods((DateSpan) getParentCondition(),
          condition, purchaseDateType);
    }
  }

  public class ReturnQuantityItem extends IntSpanItem<GsQuantity> {
    private ReturnQuantityItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "返品数量";
    }

    @Override
    public String getDisplayText() {
      return (condition.describeWithUnit(" 個"));
    }

    /**
     * Returns for the parent period are totalled by the customer return store and filtered by this
     * item's range.
     */
    @Override
    protected void load() {
      CustomerReturnGoods.CustomerReturnGoodsStore store = session.getRelated(CustomerReturnGoods.class);
      valueMap = store.countReturnQuantity((DateSpan) getParentCondition(), condition);
    }

    /**
     * Shows the stored value's own text; "" + forces string conversion.
     */
    @Override
    public String getValueText(Long id) {
      return "" + valueMap.get(id);
    }
  }

  public class ReturnAmountItem extends IntSpanItem<GsPrice> {
    private ReturnAmountItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "返品額";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 円");
    }

    /**
     * Same as the return quantity item, but totals returned money.
     */
    @Override
    protected void load() {
      CustomerReturnGoods.CustomerReturnGoodsStore store = session.getRelated(CustomerReturnGoods.class);
      valueMap = store.countReturnPrice((DateSpan) getParentCondition(), condition);
    }

    @Override
    public String getValueText(Long id) {
      return "" + valueMap.get(id);
    }
  }

  public class SalesTypeItem extends SetItem<SalesType> {
    private SalesTypeItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "売上の有無";
    }

    @Override
    public String getDisplayText() {
      return condition.desc;
    }

    @Override
    public boolean isValid() {
      boolean result = super.isValid() && condition != SalesType.NONE;
      if (logger.isTraceEnabled())
        logger.trace("SalesTypeItem.hasCond " + result);
      return result;
    }

    /**
     * Builds one shared FROM/WHERE fragment that joins trade lines to trades and trace rows,
     * limited to the parent period.
     */
    @Override
    protected void load() {
      if (logger.isTraceEnabled())
        logger.trace("SalesTypeItem.load " + condition);

      ArrayList<Object> params = new ArrayList<Object>();
      // toSqlCondition appends the date values to params and returns the predicate text, so the
      // same params array must go with any SQL that embeds this fragment.
      DateSpan dateSpan = (DateSpan) getParentCondition();
      String sql = "from gs_cust_trade_goods TG left outer join gs_cust_trade CT on "
          + "CT.f_id=TG.ctg_cust_trade_id left outer join gs_trace"
          + " TR on " + "TR.f_id=CT.ctd_trace_id where TR."
          + "trc_date " + dateSpan.toSqlCondition(params);
      // ANYTHING takes every goods id on a trade line in the period; NOTHING takes every goods
      // with no such line, using a correlated not exists on the same fragment.
      if (condition == SalesType.ANYTHING) {
        // 売上があったものを検索
        ids = session.querySet("select ctg_goods_id " + sql, params.toArray());
      } else if (condition == SalesType.NOTHING) {
        // 売上なかったものを検索
        ids = session
            .querySet("select G.f_id from gs_goods G where not exists(select * " + sql
                + " and G.f_id=TG.ctg_goods_id" + ")", params.toArray());
      } else {
        // NONE is filtered out by isValid, so reaching this branch means load was called on an
        // invalid item.
        assert false;
      }
      if (logger.isTraceEnabled())
        logger.trace("bySalesType ...  " + ids.size());
    }
  }

  public class GrossProfitItem extends IntSpanItem<Integer> {
    private GrossProfitItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "粗利額";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" 円");
    }

    /**
     * Reads each trade line's gross profit in the parent period and keeps only lines whose value
     * is in range.
     */
    @Override
    protected void load() {
      ArrayList<Object> params = new ArrayList<Object>();
      StringBuilder buf = new StringBuilder();
      buf.append("select ctg_goods_id, TG.ctg_gross_profit from gs_cust_trade_goods TG left outer join "
          + "gs_cust_trade CT on CT.f_id=TG.ctg_cust_trade_id left outer join gs_trace"
          + " TR on TR.f_id=CT.ctd_trace_id where TR.trc_date "
          + ((DateSpan) getParentCondition()).toSqlCondition(params) + " and TG.ctg_gross_profit "
          + condition.toSqlRange());
      // params holds the values added by toSqlCondition while the SQL string was built.
      QueryResult qr = session.queryResult(buf.toString(), params.toArray());
      valueMap = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long id = qr.getObject(0);
          Number rate = qr.getObject(1);
          // Each row is a trade line, and put replaces any earlier entry, so a goods with several
          // lines keeps the value of the last row read; (int) Math.round(1234.5) gives 1235.
          valueMap.put(id, (int) Math.round(rate.doubleValue()));
        }
      } finally {
        qr.close();
      }
    }

    @Override
    public String getValueText(Long id) {
      // Shown as GsMoney text rather than a bare number.
      return new GsMoney((Number) valueMap.get(id)).toString();
    }
  }

  public class GrossProfitRateItem extends IntSpanItem<Integer> {
    private GrossProfitRateItem(Item<?> parentItem) {
      super(parentItem);
    }

    @Override
    public String getName() {
      return "粗利率";
    }

    @Override
    public String getDisplayText() {
      return condition.describeWithUnit(" ％");
    }

    /**
     * Same query shape as the gross profit item, but reads the per-line gross profit rate.
     */
    @Override
    protected void load() {
      ArrayList<Object> params = new ArrayList<Object>();
      StringBuilder buf = new StringBuilder();
      buf.append("select ctg_goods_id, TG.ctg_gross_profit_rate from gs_cust_trade_goods TG left outer join "
          + "gs_cust_trade CT on CT.f_id=TG.ctg_cust_trade_id left outer join gs_trace"
          + " TR on TR.f_id=CT.ctd_trace_id where TR.trc_date "
          + ((DateSpan) getParentCondition()).toSqlCondition(params) + " and TG.ctg_gross_profit_rate "
          + condition.toSqlRange());
      QueryResult qr = session.queryResult(buf.toString(), params.toArray());
      valueMap = new HashMap<Long, Integer>();
      try {
        while (qr.next()) {
          Long id = qr.getObject(0);
          Number rate = qr.getObject(1);
          // Rates are rounded to whole percent, so 33.4 becomes 33, and again the last row read
          // per goods wins.
          valueMap.put(id, (int) Math.round(rate.doubleValue()));
        }
      } finally {
        qr.close();
      }
    }

    @Override
    public String getValueText(Long id) {
      return "" + valueMap.get(id);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  /**
   * 登録日による商品検索
   *
   */
  public class RegisteredDateItem extends DateSpanItem {
    @Override
    public String getName() {
      return "登録日";
    }

    @Override
    public String getDisplayText() {
      return condition.toString();
    }

    @Override
    protected void load() {
      // toSqlCondition fills params with the date values and returns a predicate to append after
      // the column name.
      ArrayList<Object> params = new ArrayList<Object>();
      String datePred = condition.toSqlCondition(params);
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      // Arguments are passed in the order toSqlCondition added them.
      ids = goodsStore.queryIdSetWhere("gds_registered_date " + datePred, params.toArray(new Object[0]));
    }
  }

  ///////////////////////////////////////////////////////////////////////////

  /**
   * 仕入先による商品検索。
   *
   */

  public class SupplierItem extends SetItem<Supplier> {

    @Override
    public String getName() {
      return "仕入先";
    }

    @Override
    public String getDisplayText() {
      // Displays the supplier's name.
      return condition.getName();
    }

    @Override
    protected void load() {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      // Matches on the goods' main supplier only, using the supplier row's f_id.
      ids = goodsStore.idSetWhere("gds_main_supplier_id=" + condition.f_id);
    }
  }

  public class MakerItem extends SetItem<Maker> {

    @Override
    public String getName() {
      return "メーカー";
    }

    @Override
    public String getDisplayText() {
      return condition.getName();
    }

    @Override
    protected void load() {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      // Matches on gds_maker_id using the maker row's f_id.
      ids = goodsStore.idSetWhere("gds_maker_id=" + condition.f_id);
    }
  }

  public class StapleItem extends SetItem<Staple> {

    @Override
    public String getName() {
      return "定番区分";
    }

    @Override
    public String getDisplayText() {
      // Displays the staple's stk_name field.
      return condition.stk_name;
    }

    @Override
    protected void load() {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      // Matches goods whose staple id equals the chosen staple's f_id.
      ids = goodsStore.idSetWhere("gds_staple_id=" + condition.f_id);
    }
  }

  public class DisplayTypeItem extends SetItem<DisplayType> {

    @Override
    public String getName() {
      return "展示タイプ";
    }

    @Override
    public String getDisplayText() {
      return condition.desc;
    }

    @Override
    public boolean isValid() {
      // NONE fails validation, so it means no display filter.
      return super.isValid() && condition != DisplayType.NONE;
    }

    @Override
    protected void load() {
      if (logger.isTraceEnabled())
        logger.trace("DisplayTypeItem.load " + condition);
      StringBuilder sql = new StringBuilder();
      // Grouping by goods id returns each goods once, even with several depot rows; a goods
      // flagged 1 in one row and 0 in another matches both DISPLAY and NODISPLAY.
      if (condition == DisplayType.DISPLAY) {
        sql.append(
            "select dfl_goods_id from gs_depot_fill where dfl_display"
                + "=1" + " group by dfl_goods_id");
      } else if (condition == DisplayType.NODISPLAY) {
        sql.append(
            "select dfl_goods_id from gs_depot_fill where dfl_display"
                + "=0" + " group by dfl_goods_id");
      } else assert false;
      // queryArray returns an array, which is copied into a HashSet so ids has set semantics.
      ids = new HashSet<>(Arrays.asList(session.queryArray(Long.class, sql.toString())));
      if (logger.isTraceEnabled())
        logger.trace("byDisplayType ...  " + ids.size());
    }
  }

  /**
   * Value pair of a JAN code type and a leading-digit string, used as the JanHeadItem condition.
   */
  public static class JanHead {
    public final JanType janType;
    public final String head;

    public JanHead(JanType janType, String head) {
      this.janType = janType;
      this.head = head;
    }

    /**
     * Gives the type followed by the head, separated by a space, and is used as the item's display
     * text.
     */
    public String toString() {
      return janType.toString() + " " + head;
    }
  }

  public class JanHeadItem extends SetItem<JanHead> {
    @Override
    public String getName() {
      return "JANヘッド";
    }

    @Override
    public String getDisplayText() {
      return condition.toString();
    }

    @Override
    public boolean isValid() {
      return super.isValid() && condition != null;
    }

    @Override
    protected void load() {
      if (logger.isTraceEnabled())
        logger.trace("JanHeadTypeItem.load");
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      // The type and head are passed separately to the goods store, which returns the matching
      // ids.
      ids = goodsStore.findIdsByJanHead(condition.janType, condition.head);
    }
  }

  public class LocationExistItem extends SetItem<ExistenceCondition> {

    @Override
    public String getName() {
      return "ロケ存在";
    }

    @Override
    public String getDisplayText() {
      return condition.toString();
    }

    @Override
    public boolean isValid() {
      return super.isValid() && condition != null;
    }

    /**
     * First picks stocked or unstocked goods in the depot, then narrows them by how many of that
     * depot's locations each goods has.
     */
    @Override
    protected void load() {
      if (logger.isTraceEnabled())
        logger.trace("LocExistTypeItem.load");
      ids = new HashSet<>();
      // A goods counts as stocked only with a quantity of at least 0.01 in this depot, so zero or
      // negative rows do not count.
      Set<Long> inventoryGoods = session.querySet("select div_goods_id from "
          + "gs_depot_inventory DIV where div_quantity >= 0.01 and "
          + "div_depot_id=" + condition.getDepot().f_id);
      Set<Long> targetGoods;
      if (condition.hasInventory()) {
        targetGoods = inventoryGoods;
      } else {
        Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
        // For the unstocked case, starts from all goods ids and removes the stocked ones, so goods
        // with no inventory row in the depot are included.
        targetGoods = goodsStore.idSet();
        targetGoods.removeAll(inventoryGoods);
      }
      if (logger.isTraceEnabled())
        logger.trace("targetGoods " + targetGoods.size());

      // 対象商品からロケを持つもの、持たないもの、単数ロケ、複数ロケで絞り込む
      if (condition.getLocCount() == 0) {
        // locCount 0 takes the goods that have any location in the depot and removes them from the
        // targets.
        Set<Long> locGoods = session.querySet(
            "select GL.glc_goods_id from gs_goods_loc GL left outer join gs_depot_loc"
                + " DL on " + "DL.f_id=GL.glc_depot_loc_id where " + "DL."
                + "dpl_depot_id=" + condition.getDepot().f_id + " group by "
                + "GL.glc_goods_id");
        if (logger.isTraceEnabled())
          logger.trace("no loc " + locGoods.size());
        targetGoods.removeAll(locGoods);
        if (logger.isTraceEnabled())
          logger.trace("removed " + targetGoods.size());
      } else if (condition.getLocCount() == 1) {
        // locCount 1 keeps only goods with exactly one location row in the depot.
        Set<Long> locGoods =
            session.querySet("select GL.glc_goods_id from gs_goods_loc GL left outer join "
                + "gs_depot_loc DL on " + "DL.f_id=GL.glc_depot_loc_id where "
                + "DL.dpl_depot_id=" + condition.getDepot().f_id + " group by "
                + "GL.glc_goods_id" + " having count(*) = 1");
        if (logger.isTraceEnabled())
          logger.trace("loc single " + locGoods.size());
        targetGoods.retainAll(locGoods);
      } else {
        // Any other locCount keeps goods with more than one location row in the depot, matching
        // the default caption in ExistenceCondition.toString.
        Set<Long> locGoods =
            session.querySet("select GL.glc_goods_id from gs_goods_loc GL left outer join "
                + "gs_depot_loc DL on " + "DL.f_id=GL.glc_depot_loc_id where "
                + "DL.dpl_depot_id=" + condition.getDepot().f_id + " group by "
                + "GL.glc_goods_id" + " having count(*) > 1");
        if (logger.isTraceEnabled())
          logger.trace("loc multiple " + locGoods.size());
        targetGoods.retainAll(locGoods);
      }
      // The earlier empty set in ids is replaced by the narrowed targets.
      ids = targetGoods;
    }
  }

  /**
   * Only a display name is given here; its content comes from ListItem.
   */
  public class ClipGetItem extends ListItem {
    @Override
    public String getName() {
      return "クリップ取得";
    }
  }

  public class ConsumptionTypeItem extends SetItem<Goods.LimitType> {

    @Override
    public String getName() {
      return "消費・賞味期限タイプ";
    }

    @Override
    public String getDisplayText() {
      return condition.desc;
    }

    @Override
    public boolean isValid() {
      // Both null and LimitType.NONE count as no filter.
      return super.isValid() && condition != null && condition != Goods.LimitType.NONE;
    }

    @Override
    protected void load() {
      // Matches on the constant's ordinal, so reordering Goods.LimitType constants changes which
      // goods match.
      ids = session.querySet("select f_id from gs_goods where gds_limit_type="
          + condition.ordinal());
    }
  }

}
