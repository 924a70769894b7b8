/*
 * Catalogues the goods columns a user can add to a variable-column table. Each nested class turns
 * a Goods record, or a batch of goods ids, into one typed cell value, its display text and its
 * export value. Simple columns override getValue and read one row at a time. Columns that need
 * store lookups override loadValues and fetch a map keyed by goods id in one call. Columns tied to
 * a depot or a classification tree carry that id in the instance and are built per depot or per
 * tree by ColumnGenerator factories. Cost and profit columns mask their text behind AccessControl
 * permissions.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.BuyingGoodsSum.BuyingGoodsSumStore;
import com.cm55.gs.db.counting.BuyingGoodsSum.PriceQuantitySum;
import com.cm55.gs.db.counting.CountingSpan;
import com.cm55.gs.db.counting.SalesGoodsDetailSum;
import com.cm55.gs.db.counting.SalesGoodsDetailSum.GoodsSum;
import com.cm55.gs.db.counting.SalesGoodsDetailSum.SumMaker;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.OrderPolicy.OrderPolicyStore;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.inventory.DepotFill;
import com.cm55.gs.db.inventory.DepotFill.DepotFillStore;
import com.cm55.gs.db.inventory.DepotInventory.DepotInventoryStore;
import com.cm55.gs.db.inventory.GoodsLocation;
import com.cm55.gs.db.inventory.GoodsLocation.GoodsLocationStore;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.supplier.PurchasePrice.PurchasePriceStore;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.db.usercol.UserColDefTable.UserColumnDefStore;
import com.cm55.gs.db.usercol.UserColumnDefLink;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.gui.varcol.RecordKeys.GoodsImage;
import com.cm55.gs.binding.ColumnDescription;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base for all goods columns. It fixes the record type to Goods and requires T to be Comparable so
 * cell values can be ordered. Subclasses supply values either per row through getValue or in bulk
 * through loadValues. They may also override valueToString and toExportValue to control what is
 * shown and exported.
 */
@Persistent
public abstract class GoodsVarColumn<T extends Comparable<T>> extends VarColumn<Goods, T> {

  private static final long serialVersionUID = 1L;

  /**
   * Shared by the sales and buying sum columns, which log a trace line when they load their value
   * maps.
   */
  private static final Logger log = LoggerFactory.getLogger(GoodsVarColumn.class);

  /**
   * Tells the base column which record class its rows are; every column in this file reads Goods.
   */
  @Override
  protected Class<Goods> getRecordClass() {
    return Goods.class;
  }

  /**
   * Fallback that is not meant to run. With assertions enabled it throws AssertionError; without
   * them it yields null. Concrete columns override either this or loadValues.
   */
  @Override
  protected T getValue(Goods entity) {
    assert false;
    return null;
  }

  /**
   * Builds a new mutable set on each call. Subclasses can then call super and add the further
   * record classes their values read from, such as order policies or supplier prices, without
   * changing the set seen by any other column.
   */
  @Override
  protected Set<Class<? extends Record>> getRecordClasses() {
    Set<Class<? extends Record>> set = new HashSet<Class<? extends Record>>();
    set.add(Goods.class);
    return set;
  }

  /**
   * Goods code kept as an Integer, so comparisons between cells are numeric rather than textual;
   * right-aligned like the other number columns.
   */
  @ColumnInfo(name = "商品コード", description = "商品のコード")
  @Persistent
  static public class Code extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    /**
     * title and width are inherited column settings; each column sets its defaults here in the
     * constructor.
     */
    public Code() {
      title = "ｺｰﾄﾞ";
      width = 80;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Integer getValue(Goods entity) {
      return entity.gds_code;
    }
  }

  @ColumnInfo(name = "商品名称", description = "商品の名称と規格")
  @Persistent
  static public class Name extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Name() {
      title = "名称";
      width = 200;
    }

    @Override
    protected String getValue(Goods entity) {
      // Full name as built by Goods.getFullName; per its ColumnInfo, this combines name and
      // specification.
      return entity.getFullName();
    }
  }

  @ColumnInfo(name = "メーカー名", description = "メーカー名称")
  @Persistent
  static public class Maker extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Maker() {
      title = "ﾒｰｶｰ";
      width = 100;
    }

    @Override
    protected String getValue(Goods entity) {
      // Appending an empty string turns a null maker name into the text null instead of a null
      // value, so this cell always holds a String.
      return entity.getMakerName() + "";
    }
  }

  @ColumnInfo(name = "商品よみ", description = "商品の名称よみ")
  @Persistent
  static public class Yomi extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Yomi() {
      title = "よみ";
      width = 100;
    }

    @Override
    protected String getValue(Goods entity) {
      // Read straight from gds_yomi; a null field gives a null cell.
      return entity.gds_yomi;
    }
  }

  /**
   * Registration date held as its String form. Because T is String, comparisons between cells
   * compare the text of EDate.toString rather than dates.
   */
  @ColumnInfo(name = "登録日", description = "商品の登録日")
  @Persistent
  static public class RegisteredDate extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public RegisteredDate() {
      title = "登録日";
      width = 100;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected String getValue(Goods entity) {
      // A missing date yields the placeholder "----" rather than null, so this column never
      // produces a null value.
      if (entity.gds_registered_date == null) {
        return "----";
      }
      return entity.gds_registered_date.toString();
    }
  }

  @ColumnInfo(name = "商品備考", description = "商品の備考")
  @Persistent
  static public class Remarks extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Remarks() {
      title = "商品備考";
      width = 200;
    }

    @Override
    protected String getValue(Goods entity) {
      // Free-text remarks read directly from gds_remarks.
      return entity.gds_remarks;
    }
  }

  @ColumnInfo(name = "単位", description = "商品の単位")
  @Persistent
  static public class Unit extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Unit() {
      title = "単位";
      width = 60;
    }

    @Override
    protected String getValue(Goods entity) {
      // Unit text read directly from gds_unit.
      return entity.gds_unit;
    }
  }

  @ColumnInfo(name = "ボール入数", description = "商品のボール入数")
  @Persistent
  static public class QtyPerBoard extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public QtyPerBoard() {
      title = "ﾎﾞｰﾙ";
      width = 60;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Integer getValue(Goods entity) {
      // Count per board read from gds_qty_per_board; may be null or zero.
      return entity.gds_qty_per_board;
    }

    protected String valueToString(Integer i) {
      // Null and zero are both shown blank, so an unset count and an explicit 0 look the same on
      // screen while the Integer value itself is unchanged.
      if (i == null || i == 0) return "";
      return i.toString();
    }
  }

  @ColumnInfo(name = "ケース入数", description = "商品のケース入数")
  @Persistent
  static public class QtyPerCase extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public QtyPerCase() {
      title = "ｹｰｽ";
      width = 60;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Integer getValue(Goods entity) {
      return entity.gds_qty_per_case;
    }

    protected String valueToString(Integer i) {
      // Same rule as the per-board column: null and 0 both render as an empty cell.
      if (i == null || i == 0) return "";
      return i.toString();
    }
  }

  @ColumnInfo(name = "JANコード", description = "メーカー側で設定されたJANコード")
  @Persistent
  static public class Jan extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public Jan() {
      title = "JAN";
      width = 120;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected String getValue(Goods entity) {
      // JAN text as returned by getJanString, right-aligned like the numeric columns.
      return entity.getJanString();
    }
  }

  /**
   * Shows the JAN from the goods record, or, when that is empty, an in-store code built from the
   * goods code using the InstoreJan settings of the session.
   */
  @ColumnInfo(name = "JANかインストア", description = "メーカー側で設定されたJANコードか、商品コードから作成したインストアJAN")
  @Persistent
  static public class JanOrInstore extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public JanOrInstore() {
      title = "JANかインストア";
      width = 120;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    /**
     * Transient lazy cache of the in-store JAN accessor. It is loaded on first use, dropped by
     * clearCache, and not kept with the column itself.
     */
    private transient InstoreJan.HeadField instoreJanCache;

    @Override
    protected String getValue(Goods entity) {
      // Loaded from the session of the first entity seen after a clear. Later rows reuse it, so a
      // change to the in-store settings only takes effect after clearCache.
      if (instoreJanCache == null) {
        instoreJanCache = InstoreJan.load(entity.getSession()).getGoodsHeadAccessor();
      }
      String s = entity.getJanString();
      // An empty string means the goods has no maker JAN. length() is called directly, so this
      // relies on getJanString returning a non-null string. formatJan then turns gds_code into the
      // in-store form.
      if (s.length() == 0) {
        s = instoreJanCache.formatJan(entity.gds_code);
      }
      return s;
    }

    @Override
    protected void clearCache() {
      // Drops the cached accessor so the next getValue reloads InstoreJan from the session.
      instoreJanCache = null;
    }
  }

  /**
   * Shared bulk loader for the tax-inclusive selling price kinds. Subclasses only choose a
   * PriceKind and a title, and each reads today's latest slot values for the whole id set in one
   * store call.
   */
  @Persistent
  static protected abstract class AbstractSellingPrice extends GoodsVarColumn<GsPrice> {

    private static final long serialVersionUID = 1L;

    public AbstractSellingPrice() {
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsPrice> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      PriceSlotDao priceStore = (PriceSlotDao) getSession().getStore(PriceSlot.class);
      // valuesLatest is called once with every requested id, the subclass's price kind and today's
      // date. It returns a Price for each goods id that has one.
      Map<Long, Price> taxedPrices = priceStore.valuesLatest(entityIds, getPriceKind(), new EDate());
      Map<Long, GsPrice> result = new HashMap<>(entityIds.size());
      // Iterating the requested ids rather than the returned map gives each id an entry. For ids
      // {1, 2} where only goods 1 has a price, the result is {1: its total, 2: null}.
      for (Long id: entityIds) {
        Price price = taxedPrices.get(id);
        if (price == null) {
          result.put(id, null);
          continue;
        }
        // The total of the Price is used here, in line with the tax-inclusive labels;
        // PurchasePrice takes getBody instead.
        result.put(id, price.getTotal());
      }
      return result;
    }

    /**
     * Selects which price kind valuesLatest reads; each concrete subclass returns a fixed
     * constant.
     */
    protected abstract PriceKind getPriceKind();

    @Override
    protected String valueToString(GsPrice c) {
      // Goods without a price show an empty cell.
      if (c == null) return "";
      return c.toString();
    }
  }

  @ColumnInfo(name = "税込メーカー価格", description = "商品の税込メーカー価格")
  @Persistent
  static public class MakerPrice extends AbstractSellingPrice {

    private static final long serialVersionUID = 1L;

    public MakerPrice() {
      title = "ﾒｰｶｰ(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Maker price kind, read with its total.
      return PriceKind.Maker;
    }
  }

  @ColumnInfo(name = "税込表示価格", description = "商品の税込表示価格")
  @Persistent
  static public class DisplayPrice extends AbstractSellingPrice {

    private static final long serialVersionUID = 1L;

    public DisplayPrice() {
      title = "表示(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Display price kind, read with its total.
      return PriceKind.Display;
    }
  }

  @ColumnInfo(name = "税込売上価格", description = "商品の税込売上価格")
  @Persistent
  static public class SalesPrice extends AbstractSellingPrice {

    private static final long serialVersionUID = 1L;

    public SalesPrice() {
      title = "売価(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Selling price kind, the same kind GrossProfit and GrossProfitRate compute against.
      return PriceKind.Selling;
    }
  }

  @ColumnInfo(name = "税込値引価格", description = "商品の税込値引価格")
  @Persistent
  static public class DiscountPrice extends AbstractSellingPrice {

    private static final long serialVersionUID = 1L;

    public DiscountPrice() {
      title = "値引(込)";
    }

    @Override
    protected PriceKind getPriceKind() {
      // Discount price kind, read with its total.
      return PriceKind.Discount;
    }
  }

  /**
   * Standard purchase price without tax. It uses the same bulk lookup as AbstractSellingPrice, but
   * with PriceKind.StdPurchase and the body of each Price instead of its total. Text and export
   * are hidden unless the user holds the COST permission.
   */
  @ColumnInfo(name = "税別商品標準仕入価格", description = "商品の税別標準仕入価格")
  @Persistent
  static public class PurchasePrice extends GoodsVarColumn<GsPrice> {

    private static final long serialVersionUID = 1L;

    public PurchasePrice() {
      title = "仕入(別)";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsPrice> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      PriceSlotDao priceStore = (PriceSlotDao) getSession().getStore(PriceSlot.class);
      Map<Long, Price> taxedPrices = priceStore.valuesLatest(entityIds, PriceKind.StdPurchase, new EDate());
      Map<Long, GsPrice> result = new HashMap<>(entityIds.size());
      for (Long id: entityIds) {
        Price price = taxedPrices.get(id);
        if (price == null) {
          result.put(id, null);
          continue;
        }
        // getBody rather than getTotal, matching the tax-exclusive label.
        result.put(id, price.getBody());
      }
      return result;
    }

    @Override
    protected String valueToString(GsPrice c) {
      // The permission check comes before the null check. Without COST, even empty cells show the
      // mask, so neither a price nor its absence is revealed.
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      if (c == null) return "";
      return c.toString();
    }

    @Override
    protected Object toExportValue(GsPrice c) {
      // Export follows the same rule. Without COST, the mask string replaces the value; with it,
      // the raw GsPrice, possibly null, is passed on.
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      return c;
    }
  }

  /**
   * Carfare without tax, read per row rather than in bulk, so each goods costs one store call.
   * Masked under the COST permission like the other cost columns.
   */
  @ColumnInfo(name = "税別運賃", description = "商品の税別運賃")
  @Persistent
  static public class Carfare extends GoodsVarColumn<GsPrice> {

    private static final long serialVersionUID = 1L;

    public Carfare() {
      title = "運賃(別)";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected GsPrice getValue(Goods entity) {
      PriceSlotDao slotStore = (PriceSlotDao) entity.getSession().getStore(PriceSlot.class);
      // getBody is called directly on the result of valueOfKind, so this relies on the store
      // returning a Price object even for goods without a carfare slot.
      return slotStore.valueOfKind(entity, PriceKind.Carfare, new EDate()).getBody();
    }

    @Override
    protected String valueToString(GsPrice c) {
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      if (c == null) return "";
      return c.toString();
    }

    @Override
    protected Object toExportValue(GsPrice c) {
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      return c;
    }
  }

  /**
   * Cost without tax, read per row from PriceSlotDao.valueOn for today with no PriceKind argument.
   * The body of the returned price is the cell value, and the COST permission guards display and
   * export.
   */
  @ColumnInfo(name = "税別原価(仕入価格＋運賃)", description = "商品の税別標準仕入価格＋運賃")
  @Persistent
  static public class Cost extends GoodsVarColumn<GsPrice> {

    private static final long serialVersionUID = 1L;

    public Cost() {
      title = "原価(別)";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected GsPrice getValue(Goods entity) {
      PriceSlotDao slotStore = (PriceSlotDao) entity.getSession().getStore(PriceSlot.class);
      return slotStore.valueOn(entity, new EDate()).getBody();
    }

    @Override
    protected String valueToString(GsPrice c) {
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      if (c == null) return "";
      return c.toString();
    }

    @Override
    protected Object toExportValue(GsPrice c) {
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      return c;
    }
  }

  /**
   * Gross profit per goods, taken from profitMap as the store computes it for the selling price
   * kind as of today. Unlike the cost columns, it is guarded by the GROSS_PROFIT permission.
   */
  @ColumnInfo(name = "粗利額", description = "商品の粗利額")
  @Persistent
  static public class GrossProfit extends GoodsVarColumn<GsPrice> {

    private static final long serialVersionUID = 1L;

    public GrossProfit() {
      title = "粗利";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsPrice> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      PriceSlotDao priceStore = (PriceSlotDao) getSession().getStore(PriceSlot.class);
      // The store's map is returned as is, so ids absent from it simply have no entry.
      return priceStore.profitMap(entityIds, new EDate(), PriceKind.Selling);
    }

    @Override
    protected String valueToString(GsPrice c) {
      if (!AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) return "◆◆◆";
      if (c == null) return "";
      return c.toString();
    }

    @Override
    protected Object toExportValue(GsPrice c) {
      if (!AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) return "◆◆◆";
      return c;
    }
  }

  /**
   * Gross profit rate as a Float from profitRateMap for the selling price kind. The exported value
   * keeps the unrounded Float, while the displayed text is rounded.
   */
  @ColumnInfo(name = "粗利率", description = "商品の粗利率")
  @Persistent
  static public class GrossProfitRate extends GoodsVarColumn<Float> {

    private static final long serialVersionUID = 1L;

    public GrossProfitRate() {
      title = "粗利率";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, Float> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      PriceSlotDao priceStore = (PriceSlotDao) getSession().getStore(PriceSlot.class);
      return priceStore.profitRateMap(entityIds, new EDate(), PriceKind.Selling);
    }

    @Override
    protected String valueToString(Float c) {
      if (!AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) return "◆◆◆";
      if (c == null) return "";
      // Math.round on a float rounds half up to an int: 23.6 gives "24" and 23.4 gives "23".
      // Anything from -0.5 up to just under 0.5 gives "0", which the next check shows blank like a
      // missing rate.
      String r = Math.round(c) + "";
      if (r.equals("0")) {
        return "";
      }
      return r;
    }

    @Override
    protected Object toExportValue(Float c) {
      if (!AccessControl.hasPermission(AccessControl.GROSS_PROFIT)) return "◆◆◆";
      return c;
    }
  }

  /**
   * Adequate stock quantity from the order policy of the goods, or null when the goods has no
   * policy.
   */
  @ColumnInfo(name = "適正在庫数", description = "商品の適正在庫数")
  @Persistent
  static public class AdequateStock extends OrderPolicy {

    private static final long serialVersionUID = 1L;

    public AdequateStock() {
      title = "適正在庫数";
    }

    @Override
    protected GsQuantity getValue(Goods entity) {
      // The record type is written with its full package name because the nested OrderPolicy
      // column class shadows the simple name inside this file.
      com.cm55.gs.db.goods.OrderPolicy policy = findPolicy(entity);
      if (policy == null) return null;
      return policy.gop_adequate_stock;
    }
  }

  @ColumnInfo(name = "発注点", description = "商品の発注点")
  @Persistent
  static public class OrderPoint extends OrderPolicy {

    private static final long serialVersionUID = 1L;

    public OrderPoint() {
      title = "発注点";
    }

    @Override
    protected GsQuantity getValue(Goods entity) {
      com.cm55.gs.db.goods.OrderPolicy policy = findPolicy(entity);
      if (policy == null) return null;
      // Order point quantity, null when no policy record exists for the goods.
      return policy.gop_order_point;
    }
  }

  @ColumnInfo(name = "発注単位", description = "商品の発注単位")
  @Persistent
  static public class OrderUnit extends OrderPolicy {

    private static final long serialVersionUID = 1L;

    public OrderUnit() {
      title = "発注単位";
    }

    @Override
    protected GsQuantity getValue(Goods entity) {
      com.cm55.gs.db.goods.OrderPolicy policy = findPolicy(entity);
      if (policy == null) return null;
      // Order unit quantity, null when no policy record exists for the goods.
      return policy.gop_order_unit;
    }
  }

  /**
   * Common base of the three order-policy columns. It looks up the policy per goods row, renders
   * null as blank and declares the OrderPolicy record class.
   */
  @Persistent
  static public class OrderPolicy extends GoodsVarColumn<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public OrderPolicy() {
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    protected com.cm55.gs.db.goods.OrderPolicy findPolicy(Goods entity) {
      // One findByGoodsId call per row and per column, so showing all three policy columns queries
      // the store three times for the same goods.
      OrderPolicyStore policyStore = (OrderPolicyStore) getSession().getStore(com.cm55.gs.db.goods.OrderPolicy.class);
      return policyStore.findByGoodsId(entity.f_id);
    }

    @Override
    protected String valueToString(GsQuantity qty) {
      if (qty == null) return "";
      return qty.toString();
    }

    @Override
    protected Set<Class<? extends Record>> getRecordClasses() {
      Set<Class<? extends Record>> set = super.getRecordClasses();
      // Adds the OrderPolicy record class to the Goods set returned by the base.
      set.add(com.cm55.gs.db.goods.OrderPolicy.class);
      return set;
    }

  }

  @ColumnInfo(name = "商品高さ", description = "商品の高さ(mm)")
  @Persistent
  static public class Height extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public Height() {
      title = "高さ";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods entity) {
      // Height field, in millimetres per its ColumnInfo.
      return entity.gds_height;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

  }

  @ColumnInfo(name = "商品幅", description = "商品の幅(mm)")
  @Persistent
  static public class Width extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public Width() {
      title = "幅";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods entity) {
      // Width field, in millimetres per its ColumnInfo.
      return entity.gds_width;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

  }

  @ColumnInfo(name = "商品奥行き", description = "商品の奥行き(mm)")
  @Persistent
  static public class Depth extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public Depth() {
      title = "奥行き";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods entity) {
      // Depth field, in millimetres per its ColumnInfo.
      return entity.gds_depth;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

  }

  /**
   * Shows a marker when the goods has an image. The cell value is a GoodsImage wrapping the image
   * id, or a null id when there is none.
   */
  @ColumnInfo(name = "商品画像", description = "商品画像（エクスポート時のみ有効）")
  @Persistent
  static public class Image extends GoodsVarColumn<GoodsImage> {

    private static final long serialVersionUID = 1L;

    public Image() {
      title = "画像";
      width = 40;
    }

    @Override
    protected GoodsImage getValue(Goods entity) {
      Long imageId = null;
      // One SQL query per row, with the goods id concatenated into the statement, reads the ids of
      // gs_goods_image rows linked to this goods.
      QueryResult qr = entity.getSession().queryResult("select f_id from gs_goods_image where goi_goods_id=" + entity.f_id);
      try {
        // Only the first returned row is used. When a goods has several images, which one wins
        // depends on the order the database returns.
        if (qr.next()) imageId = (Long) qr.getObject(0);
      } finally {
        // Closed in finally, so the result is released even when reading the first row throws.
        qr.close();
      }
      // A GoodsImage is returned even when no image exists, so valueToString can read imageId
      // without a null check on the wrapper.
      return new GoodsImage(imageId);
    }

    @Override
    protected String valueToString(GoodsImage image) {
      return (image.imageId != null) ? "○" : "";
    }
  }

  /**
   * Staple grade of the goods, held as the staple record id. Display, export and sorting each turn
   * that id back into the staple record through the session.
   */
  @ColumnInfo(name = "定番度", description = "商品の定番度")
  @Persistent
  static public class Staple extends GoodsVarColumn<Long> {

    private static final long serialVersionUID = 1L;

    public Staple() {
      title = "定番";
      width = 100;
    }

    @Override
    protected String valueToString(Long stapleId) {
      // A goods with no staple shows the placeholder "(未設定)". Otherwise the name of the staple
      // record is looked up for each cell rendered.
      if (stapleId == null) return "(未設定)";
      com.cm55.gs.db.goods.Staple staple = (com.cm55.gs.db.goods.Staple) getSession().getRecord(stapleId);
      return staple.stk_name;
    }

    /**
     * エクスポートした場合には文字列にして出力する。
     */
    @Override
    protected Object toExportValue(Long value) {
      // Unlike the display text, export writes an empty string for an unset staple.
      if (value == null) return "";
      com.cm55.gs.db.goods.Staple aStaple = (com.cm55.gs.db.goods.Staple) getSession().getRecord(value);
      return aStaple.stk_name;
    }

    @Override
    protected Long getValue(Goods entity) {
      com.cm55.gs.db.goods.Staple staple = entity.getStaple();
      if (staple == null) return null;
      return staple.f_id;
    }

    /**
     * 定番度は、各定番度の並び順(stk_order)で並べる。未設定のものは先頭。
     */
    @Override
    public Comparator<Long> createComparator(ProgressInfo progRoot, Set<Long> ids) {
      // Values for the whole id set are loaded once, with no progress reporter. The comparator
      // then keys by goods id; an id outside that set finds no entry and is treated as unset.
      Map<Long, Long> valueMap = loadValues(null, ids);

      return new Comparator<Long>() {

        @Override
        public int compare(Long aGoodsId, Long bGoodsId) {
          Long aStapleId = valueMap.get(aGoodsId);
          Long bStapleId = valueMap.get(bGoodsId);
          // Unset staples sort before set ones, and two unset goods compare equal.
          if (aStapleId == null && bStapleId == null) return 0;
          if (aStapleId == null) return -1;
          if (bStapleId == null) return 1;

          // Each comparison fetches both staple records from the session again.
          com.cm55.gs.db.goods.Staple aStaple = (com.cm55.gs.db.goods.Staple) getSession().getRecord(aStapleId);
          com.cm55.gs.db.goods.Staple bStaple = (com.cm55.gs.db.goods.Staple) getSession().getRecord(bStapleId);
          // Set staples order by stk_order ascending. With orders 3 and 1, 3 - 1 = 2 is positive,
          // so the first goods sorts after the second.
          return aStaple.stk_order - bStaple.stk_order;
        }
      };
    }

  }

  @ColumnInfo(name = "代替商品", description = "代替商品の商品コード")
  @Persistent
  static public class AltGoods extends GoodsVarColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public AltGoods() {
      title = "代替商品";
      width = 60;
    }

    @Override
    protected Integer getValue(Goods entity) {
      Goods altGoods = entity.getAltGoods();
      // Code of the alternative goods, or null when none is set.
      return (altGoods == null) ? null : altGoods.gds_code;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

  }

  @ColumnInfo(name = "グループ", description = "商品のグループ")
  @Persistent
  static public class GoodsGroup extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public GoodsGroup() {
      title = "グループ";
      width = 100;
    }

    @Override
    protected String getValue(Goods entity) {
      com.cm55.gs.db.goods.GoodsGroup group = entity.getGoodsGroup();
      // Goods in no group get an empty string rather than null.
      if (group == null) return "";
      return group.ggr_name;
    }
  }

  /**
   * Main supplier's item code for the goods. It is looked up per row in the purchase price store
   * by the pair of main supplier id and goods id.
   */
  @ColumnInfo(name = "主仕入先品番", description = "商品の主仕入先の品番")
  @Persistent
  static public class MainSuppCode extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public MainSuppCode() {
      title = "主仕番";
      width = 100;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected String getValue(Goods entity) {
      PurchasePriceStore infoStore = (PurchasePriceStore) getSession().getStore(com.cm55.gs.db.supplier.PurchasePrice.class);
      return infoStore.getGoodsCode(
        entity.gds_main_supplier_id,
        entity.f_id
      );
    }

    @Override
    protected Set<Class<? extends Record>> getRecordClasses() {
      Set<Class<? extends Record>> set = super.getRecordClasses();
      // Declares the supplier purchase price records this column reads besides Goods.
      set.add(com.cm55.gs.db.supplier.PurchasePrice.class);
      return set;
    }

    /**
     * 品番を数値として解析できるものは数値順、できないものは文字列順とし、
     * 数値でないものを前に並べる。
     */
    @Override
    public Comparator<Long> createComparator(ProgressInfo progRoot, Set<Long> ids) {
      // Orders item codes with nulls first, then codes that do not parse as a long in String
      // order, then numeric codes by value. For example, {"10", "A1", null, "9"} sorts as null,
      // "A1", "9", "10".
      Map<Long, String> valueMap = loadValues(null, ids);
      return new Comparator<Long>() {

        @Override
        public int compare(Long aId, Long bId) {
          String aStr = valueMap.get(aId);
          String bStr = valueMap.get(bId);
          if (aStr == null && bStr == null) return 0;
          if (aStr == null) return -1;
          if (bStr == null) return 1;

          // A Long.parseLong failure, as for any code with letters or spaces, leaves the value
          // null, so that code is compared as text.
          Long aValue = null;
          try {
            aValue = Long.parseLong(aStr);
          } catch (Exception e) {
          }
          Long bValue = null;
          try {
            bValue = Long.parseLong(bStr);
          } catch (Exception e) {
          }
          // Two textual codes compare by String.compareTo, so "A10" sorts before "A9".
          if (aValue == null && bValue == null) return aStr.compareTo(bStr);
          if (aValue == null) return -1;
          if (bValue == null) return 1;
          // The signum of the difference turns the comparison into -1, 0 or 1.
          return (int) Math.signum(aValue - bValue);
        }
      };
    }
  }

  @ColumnInfo(name = "主仕入先", description = "商品の主仕入先")
  @Persistent
  static public class MainSupplier extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public MainSupplier() {
      title = "主仕入先";
      width = 100;
    }

    @Override
    protected String getValue(Goods entity) {
      // Name from getMainSupplierName; Supplier is declared below as a record class this column
      // reads.
      return entity.getMainSupplierName();
    }

    @Override
    protected Set<Class<? extends Record>> getRecordClasses() {
      Set<Class<? extends Record>> set = super.getRecordClasses();
      set.add(Supplier.class);
      return set;
    }

  }

  /**
   * Actual stock per goods, loaded for the whole id set in one loadQuantityMap call and keyed by
   * goods id.
   */
  @ColumnInfo(name = "実在庫", description = "商品の実在庫数")
  @Persistent
  static public class Inventory extends GoodsVarColumn<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public Inventory() {
      title = "実在庫";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsQuantity> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      GoodsInventoryStore invStore = (GoodsInventoryStore) getSession().getStore(
        GoodsInventory.class);
      // The first argument is passed as null here; the second carries every requested goods id.
      return invStore.loadQuantityMap(null, entityIds);
    }

    @Override
    protected String valueToString(GsQuantity c) {
      if (c == null) return "";
      return c.toString();
    }

    /**
     * Marked summable, as are the other stock quantity and amount total columns; rate columns are
     * not.
     */
    @Override
    public boolean isSummable() {
      return true;
    }
  }

  /**
   * Ordered but not yet received quantity, summed per goods in one call by the supplier-order
   * store's sumPendingByGoods.
   */
  @ColumnInfo(name = "未入荷", description = "商品の発注済未入荷数")
  @Persistent
  static public class OrderedUndone extends GoodsVarColumn<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public OrderedUndone() {
      title = "未入荷";
      width = 60;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsQuantity> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      com.cm55.gs.db.supplier.SuppOrderGoods.Store store = (com.cm55.gs.db.supplier.SuppOrderGoods.Store) getSession().getStore(
        com.cm55.gs.db.supplier.SuppOrderGoods.class);
      return store.sumPendingByGoods(entityIds);
    }

    @Override
    protected String valueToString(GsQuantity c) {
      if (c == null) return "";
      return c.toString();
    }

  }

  /**
   * Nearest upcoming price change date of the goods: the smallest prs_valid_date on or after today
   * among its price slots.
   */
  @ColumnInfo(name = "価格変更予定", description = "商品の直近の価格変更予定日")
  @Persistent
  static public class PriceChangeSched extends GoodsVarColumn<EDate> {

    private static final long serialVersionUID = 1L;

    public PriceChangeSched() {
      title = "価変日";
      width = 80;
    }

    @Override
    protected EDate getValue(Goods entity) {
      Session session = entity.getSession();
      // The goods id is concatenated into the SQL, while today's date is bound to the placeholder.
      // min over no matching rows is SQL NULL, meaning no change is scheduled.
      return (EDate) session.queryOne("select min(prs_valid_date) from gs_price_slot " +
        " where prs_goods_id=" + entity.f_id + " and prs_valid_date>=?", new EDate());
    }

  }


  // //////////////////////////////////////////////////////////////////////////
  //
  // 可変項目
  //
  // //////////////////////////////////////////////////////////////////////////

  @Persistent
  static public abstract class DepotColumn<U extends Comparable<U>> extends GoodsVarColumn<U> {

    /**
     * Base of the per-depot columns. The depot id is fixed at construction, so one instance exists
     * per depot, created by the matching ColumnGenerator factory. It adds the depot name to the
     * column name and offers lookups keyed by depot id and goods id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Not transient, so the depot id stays with the column, whereas the caches in this file are
     * marked transient.
     */
    protected Long depotId;

    /**
     * Protected constructor taking the depot id; subclasses expose a public one for their factory.
     */
    protected DepotColumn(Long id) {
      depotId = id;
      width = 80;
    }

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    public String getAnnotatedName(VarColContext ctx) {

      // The depot is looked up by id in the context's session on each call. A depot that no longer
      // exists yields "(デポ消去済)" instead of a name.
      Depot depot = (Depot) ctx.session.getRecord(depotId);
      if (depot == null) {
        return "(デポ消去済)";
      }
      // For example, label 在庫数 with depot name Main gives "在庫数(Main)".
      return getLabel() + "(" + depot.dpt_name + ")";
    }

    /**
     * Fixed label that getAnnotatedName puts before the depot name.
     */
    protected abstract String getLabel();

    protected DepotFill findFill(Goods entity) {
      // Fill settings of this depot for the goods; callers treat a null result as no settings.
      DepotFillStore store = (DepotFillStore) getSession().getStore(DepotFill.class);
      return store.findByDepotAndGoods(depotId, entity.f_id);
    }

    protected com.cm55.gs.db.inventory.DepotInventory findDepotInventory(Goods entity) {
      // Stock record of this depot for the goods. The type is written in full because the nested
      // column class named DepotInventory shadows it.
      DepotInventoryStore store = (DepotInventoryStore) getSession().getStore(com.cm55.gs.db.inventory.DepotInventory.class);
      return store.find(depotId, entity.f_id);
    }

    protected GoodsLocation[] findLocations(Goods entity) {
      // Locations of the goods in this depot; callers treat null and an empty array alike.
      GoodsLocationStore store = (GoodsLocationStore) getSession().getStore(GoodsLocation.class);
      return store.findByDepotAndGoods(depotId, entity.f_id);
    }

  }

  static public class DepotShowQtyFactory extends ColumnGenerator<DepotShowQty> {

    /**
     * Makes one DepotShowQty column per depot, in the order findAllSorted returns, titled with the
     * label and the depot name. The other depot factories below follow the same pattern with their
     * own class and label.
     */
    public DepotShowQty[] generate(VarColContext ctx) {
      Depot.DepotStore depotStore = (Depot.DepotStore) ctx.session.getStore(Depot.class);
      return new Converter<Depot, DepotShowQty>(DepotShowQty.class) {

        public DepotShowQty convert(Depot depot) {
          DepotShowQty varColumn = new DepotShowQty(depot.f_id);
          varColumn.title = "適正展示数" + "(" + depot.dpt_name + ")";
          return varColumn;
        }
      }.toTypedArray(depotStore.findAllSorted());
    }
  }

  /**
   * Its constructor needs a depot id, so instances come from DepotShowQtyFactory, named as the
   * generator.
   */
  @ColumnInfo(name = "", description = "各デポの適正展示数", generator = DepotShowQtyFactory.class)
  @Persistent
  static public class DepotShowQty extends DepotColumn<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public DepotShowQty(Long id) {
      super(id);
    }

    @Override
    protected String getLabel() {
      return "適正展示数";
    }

    @Override
    protected GsQuantity getValue(Goods entity) {
      DepotFill depotFill = findFill(entity);
      // No fill record for the depot and goods gives a null cell.
      if (depotFill == null) return null;
      return depotFill.dfl_show_qty;
    }

  }

  static public class DepotMinQtyFactory extends ColumnGenerator<DepotMinQty> {

    public DepotMinQty[] generate(VarColContext ctx) {
      // One replenishment point column per depot, titled with the depot name.
      Depot.DepotStore depotStore = (Depot.DepotStore) ctx.session.getStore(Depot.class);
      return new Converter<Depot, DepotMinQty>(DepotMinQty.class) {

        public DepotMinQty convert(Depot depot) {
          DepotMinQty varColumn = new DepotMinQty(depot.f_id);
          varColumn.title = "補充点" + "(" + depot.dpt_name + ")";
          return varColumn;
        }
      }.toTypedArray(depotStore.findAllSorted());
    }

  }

  @ColumnInfo(name = "", description = "各デポの補充点", generator = DepotMinQtyFactory.class)
  @Persistent
  static public class DepotMinQty extends DepotColumn<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public DepotMinQty(Long id) {
      super(id);
    }

    @Override
    protected String getLabel() {
      return "補充点";
    }

    @Override
    protected GsQuantity getValue(Goods entity) {
      DepotFill depotFill = findFill(entity);
      if (depotFill == null) return null;
      // Replenishment point from dfl_min_qty, null when no fill record exists.
      return depotFill.dfl_min_qty;
    }

  }

  static public class DepotInventoryFactory extends ColumnGenerator<DepotInventory> {

    public DepotInventory[] generate(VarColContext ctx) {
      // One stock column per depot, titled with the depot name.
      Depot.DepotStore depotStore = (Depot.DepotStore) ctx.session.getStore(Depot.class);
      return new Converter<Depot, DepotInventory>(DepotInventory.class) {

        public DepotInventory convert(Depot depot) {
          DepotInventory varColumn = new DepotInventory(depot.f_id);
          varColumn.title = "在庫数" + "(" + depot.dpt_name + ")";
          return varColumn;
        }
      }.toTypedArray(depotStore.findAllSorted());
    }

  }

  @ColumnInfo(name = "", description = "各デポの在庫数", generator = DepotInventoryFactory.class)
  @Persistent
  static public class DepotInventory extends DepotColumn<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public DepotInventory(Long id) {
      super(id);
    }

    @Override
    protected String getLabel() {
      return "在庫数";
    }

    @Override
    protected GsQuantity getValue(Goods entity) {
      // Stock quantity of the goods at one depot, null when the depot has no stock record for it.
      com.cm55.gs.db.inventory.DepotInventory depotInventory = findDepotInventory(entity);
      if (depotInventory == null) return null;
      return depotInventory.div_quantity;
    }

    @Override
    public boolean isSummable() {
      // Summable like the total stock column.
      return true;
    }
  }

  static public class DepotLocNosFactory extends ColumnGenerator<DepotLocNos> {

    public DepotLocNos[] generate(VarColContext ctx) {
      // One location list column per depot, titled with the depot name.
      Depot.DepotStore depotStore = (Depot.DepotStore) ctx.session.getStore(Depot.class);
      return new Converter<Depot, DepotLocNos>(DepotLocNos.class) {

        public DepotLocNos convert(Depot depot) {
          DepotLocNos varColumn = new DepotLocNos(depot.f_id);
          varColumn.title = "ロケNo." + "(" + depot.dpt_name + ")";
          return varColumn;
        }
      }.toTypedArray(depotStore.findAllSorted());
    }

  }

  @ColumnInfo(name = "", description = "各デポの空白区切りロケ番号", generator = DepotLocNosFactory.class)
  @Persistent
  static public class DepotLocNos extends DepotColumn<String> {

    private static final long serialVersionUID = 1L;

    public DepotLocNos(Long id) {
      super(id);
    }

    @Override
    protected String getLabel() {
      return "ロケNo.";
    }

    @Override
    protected String getValue(Goods entity) {
      // Location numbers of the goods in one depot, joined by single spaces in the order the store
      // returns. Locations 3 and 12 give "3 12"; no locations give an empty string.
      GoodsLocation[] locations = findLocations(entity);
      if (locations == null || locations.length == 0) return "";

      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < locations.length; i++) {
        if (i > 0) buf.append(" ");
        // Appending an empty string converts the number to text, so a null dpl_number would appear
        // as "null".
        buf.append(locations[i].getDepotLocation().dpl_number + "");
      }
      return buf.toString();
    }
  }

  static public class DepotMinLocFactory extends ColumnGenerator<DepotMinLoc> {

    public DepotMinLoc[] generate(VarColContext ctx) {
      // One minimum location column per depot, titled with the depot name.
      Depot.DepotStore depotStore = (Depot.DepotStore) ctx.session.getStore(Depot.class);
      return new Converter<Depot, DepotMinLoc>(DepotMinLoc.class) {

        public DepotMinLoc convert(Depot depot) {
          DepotMinLoc varColumn = new DepotMinLoc(depot.f_id);
          varColumn.title = "最小ロケNo." + "(" + depot.dpt_name + ")";
          return varColumn;
        }
      }.toTypedArray(depotStore.findAllSorted());
    }

  }

  @ColumnInfo(name = "", description = "各デポの最小ロケ番号", generator = DepotMinLocFactory.class)
  @Persistent
  static public class DepotMinLoc extends DepotColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public DepotMinLoc(Long id) {
      super(id);
    }

    @Override
    protected String getLabel() {
      return "最小ロケNo.";
    }

    @Override
    protected Integer getValue(Goods entity) {
      GoodsLocation[] locations = findLocations(entity);
      if (locations == null || locations.length == 0) return null;
      // Treats the first element as the minimum, so it depends on findByDepotAndGoods returning
      // locations in ascending number order; null when the goods has no location there.
      return locations[0].getDepotLocation().dpl_number;
    }
  }

  static public class DepotMaxLocFactory extends ColumnGenerator<DepotMaxLoc> {

    public DepotMaxLoc[] generate(VarColContext ctx) {
      // One maximum location column per depot, titled with the depot name.
      Depot.DepotStore depotStore = (Depot.DepotStore) ctx.session.getStore(Depot.class);
      return new Converter<Depot, DepotMaxLoc>(DepotMaxLoc.class) {

        public DepotMaxLoc convert(Depot depot) {
          DepotMaxLoc varColumn = new DepotMaxLoc(depot.f_id);
          varColumn.title = "最大ロケNo." + "(" + depot.dpt_name + ")";
          return varColumn;
        }
      }.toTypedArray(depotStore.findAllSorted());
    }

  }

  @ColumnInfo(name = "", description = "各デポの最大ロケ番号", generator = DepotMaxLocFactory.class)
  @Persistent
  static public class DepotMaxLoc extends DepotColumn<Integer> {

    private static final long serialVersionUID = 1L;

    public DepotMaxLoc(Long id) {
      super(id);
    }

    @Override
    protected String getLabel() {
      return "最大ロケNo.";
    }

    @Override
    protected Integer getValue(Goods entity) {
      GoodsLocation[] locations = findLocations(entity);
      if (locations == null || locations.length == 0) return null;
      // The last element is taken as the maximum under the same ordering.
      return locations[locations.length - 1].getDepotLocation().dpl_number;
    }
  }

  /**
   * Base of the per-tree columns. treeId is kept with the column, while the ClassTree record is a
   * transient cache loaded on demand and cleared by clearCache.
   */
  @Persistent
  static public abstract class TreeInfo extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    protected Long treeId;

    protected TreeInfo(Long treeId) {
      this.treeId = treeId;
      width = 200;
    }

    protected transient ClassTree tree;

    protected void loadTree(Session session) {
      // Loads only when the cache is empty. If the tree no longer exists, the cache stays null and
      // the next call looks it up again.
      if (tree != null) return;
      tree = (ClassTree) session.getRecord(treeId);
    }

    @Override
    public String getAnnotatedName(VarColContext ctx) {
      loadTree(ctx.session);
      // A deleted tree gives "(分類消去済)" instead of the label and tree name.
      if (tree == null) {
        return "(分類消去済)";
      }
      return getLabel() + "(" + tree.ctr_name + ")";
    }

    protected abstract String getLabel();

    protected Node[] findNodes(Long goodsId) {
      // Loads the tree from the column's own session. The tree must exist here, since
      // findNodesByItemId is called on it without a null check.
      loadTree(getSession());
      return tree.findNodesByItemId(goodsId);
    }

    @Override
    protected void clearCache() {
      // Drops the cached tree so a later call reloads it and picks up changes to the tree.
      tree = null;
    }

  }

  /**
   * Creates one column per classification tree that targets the goods table, found by querying
   * br_class_tree by the table number of the Goods mapping. Subclasses build each column from the
   * tree id and name and supply a typed array, since a generic T[] cannot be created directly.
   */
  static public abstract class TreeColumnFactory<T extends VarColumn<?, ?>> extends ColumnGenerator<T> {

    @SuppressWarnings("unchecked")
    @Override
    public T[] generate(VarColContext ctx) {

      List<T> list = new ArrayList<T>();
      TableMapping mapping = TableMapping.getMapping(Goods.class);
      // The table number is concatenated into the statement; each row gives the tree id in column
      // 0 and its name in column 1.
      QueryResult qr = ctx.session.queryResult("select f_id, ctr_name from br_class_tree where ctr_target_table=" + mapping.getTableNumber());
      try {
        while (qr.next()) {
          Long id = (Long) qr.getObject(0);
          String name = qr.getString(1);
          list.add(createColumn(id, name));
        }
      } finally {
        // Closed in finally, so the result is released even if building a column throws.
        qr.close();
      }

      // An array from newArray sized to the list lets toArray fill an exact-size array of the
      // concrete column type; with no trees, the result is empty.
      return list.toArray(newArray(list.size()));
    }

    abstract protected T createColumn(Long id, String name);

    abstract protected T[] newArray(int size);
  }

  public static class TreePathFactory extends TreeColumnFactory<TreePath> {

    @Override
    protected TreePath createColumn(Long id, String name) {
      TreePath treePath = new TreePath(id);
      // The title is the label plus the tree name, the same text getAnnotatedName builds.
      treePath.title = "分類パス" + "(" + name + ")";
      return treePath;
    }

    @Override
    protected TreePath[] newArray(int size) {
      return new TreePath[size];
    }
  }

  @ColumnInfo(name = "分類パス", description = "分類中のパス", generator = TreePathFactory.class)
  @Persistent
  static public class TreePath extends TreeInfo {

    private static final long serialVersionUID = 1L;

    public TreePath(Long treeId) {
      super(treeId);
    }

    @Override
    protected String getLabel() {
      return "分類パス";
    }

    @Override
    protected String getValue(Goods entity) {
      // A goods can sit under several nodes of one tree. Each node's full path, built with "＞"
      // between levels, is listed, and the paths are separated by "、". For example, nodes
      // Food＞Snacks and Gift give "Food＞Snacks、Gift".
      Node[] nodes = findNodes(entity.f_id);

      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < nodes.length; i++) {
        if (i > 0) buf.append("、");
        buf.append(nodes[i].getFullPath("＞"));
      }
      return buf.toString();
    }
  }

  public static class TreeNodeFactory extends TreeColumnFactory<TreeNode> {

    @Override
    protected TreeNode createColumn(Long id, String name) {
      TreeNode treeNode = new TreeNode(id);
      // The title is the label plus the tree name, the same text getAnnotatedName builds.
      treeNode.title = "分類項目" + "(" + name + ")";
      return treeNode;
    }

    @Override
    protected TreeNode[] newArray(int size) {
      return new TreeNode[size];
    }
  }

  @ColumnInfo(name = "分類項目", description = "分類中の項目", generator = TreeNodeFactory.class)
  @Persistent
  static public class TreeNode extends TreeInfo {

    private static final long serialVersionUID = 1L;

    public TreeNode(Long treeId) {
      super(treeId);
    }

    @Override
    protected String getLabel() {
      return "分類項目";
    }

    @Override
    protected String getValue(Goods entity) {
      // Same walk as TreePath, but lists only each node's own name, separated by "、".
      Node[] nodes = findNodes(entity.f_id);

      StringBuilder buf = new StringBuilder();
      for (int i = 0; i < nodes.length; i++) {
        if (i > 0) buf.append("、");
        buf.append(nodes[i].getName());
      }
      return buf.toString();
    }
  }

  /**
   * Node name of the goods in the predefined default goods category tree; the tree is cached in a
   * transient field until clearCache.
   */
  @ColumnInfo(name = "基本分類項目", description = "商品基本分類中の項目")
  @Persistent
  static public class BasicTreeNode extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public BasicTreeNode() {
      title = "基本分類項目";
      width = 80;
    }

    private transient ClassTree tree;

    @Override
    protected String getValue(Goods entity) {
      if (tree == null) {
        ClassTreeStore ctStore = (ClassTreeStore) entity.getSession().getStore(ClassTree.class);
        // The tree comes from getPredefinedTree with RootIds.goodsCategoryDefault rather than from
        // a column setting, so no tree id is stored with this column.
        tree = ctStore.getPredefinedTree(RootIds.goodsCategoryDefault);
      }
      Node node = tree.findNode(entity.f_id);
      // getName is called on the found node directly, so each goods shown is expected to have a
      // node in this tree.
      return node.getName();
    }

    @Override
    protected void clearCache() {
      tree = null;
    }
  }

  @ColumnInfo(name = "基本分類パス", description = "商品基本分類中のパス")
  @Persistent
  static public class BasicTreePath extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    public BasicTreePath() {
      title = "基本分類パス";
      width = 200;
    }

    private transient ClassTree tree;

    @Override
    protected String getValue(Goods entity) {
      if (tree == null) {
        ClassTreeStore ctStore = (ClassTreeStore) entity.getSession().getStore(ClassTree.class);
        tree = ctStore.getPredefinedTree(RootIds.goodsCategoryDefault);
      }
      Node node = tree.findNode(entity.f_id);
      // Same tree and lookup as BasicTreeNode, but renders the node's full path with "＞".
      return node.getFullPath("＞");
    }

    @Override
    protected void clearCache() {
      tree = null;
    }
  }

  /**
   * Fixed slot for user-defined column number 1; User2 to User5 differ only in the number and
   * title.
   */
  @ColumnInfo(name = "ユーザ列1", description = "ユーザ定義列1")
  @Persistent
  static public class User1 extends User {

    private static final long serialVersionUID = 1L;

    public User1() {
      title = "ユーザ列1";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      // Number passed, together with the Goods class, to findByTableAndNumber.
      return 1;
    }
  }

  @ColumnInfo(name = "ユーザ列2", description = "ユーザ定義列2")
  @Persistent
  static public class User2 extends User {

    private static final long serialVersionUID = 1L;

    public User2() {
      title = "ユーザ列2";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      return 2;
    }
  }

  @ColumnInfo(name = "ユーザ列3", description = "ユーザ定義列3")
  @Persistent
  static public class User3 extends User {

    private static final long serialVersionUID = 1L;

    public User3() {
      title = "ユーザ列3";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      return 3;
    }
  }

  @ColumnInfo(name = "ユーザ列4", description = "ユーザ定義列4")
  @Persistent
  static public class User4 extends User {

    private static final long serialVersionUID = 1L;

    public User4() {
      title = "ユーザ列4";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      return 4;
    }
  }

  @ColumnInfo(name = "ユーザ列5", description = "ユーザ定義列5")
  @Persistent
  static public class User5 extends User {

    private static final long serialVersionUID = 1L;

    public User5() {
      title = "ユーザ列5";
      width = 100;
    }

    @Override
    protected int getColumnNumber() {
      return 5;
    }
  }

  /**
   * Base of the fixed-number user columns. Values come in bulk from the user column definition of
   * the goods table that has the subclass's number.
   */
  @Persistent
  static public abstract class User extends GoodsVarColumn<String> {

    private static final long serialVersionUID = 1L;

    protected abstract int getColumnNumber();

    @Override
    protected Map<Long, String> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      Session session = getSession();
      UserColumnDefStore defStore = (UserColumnDefStore) session.getStore(UserColDefTable.class);
      UserColDefTable colDef = defStore.findByTableAndNumber(Goods.class, getColumnNumber());
      // No definition with that number gives an empty map, so no goods gets a value instead of the
      // load failing.
      if (colDef == null) return new HashMap<>();
      return colDef.getValuesForTargets(entityIds);
    }

    @Override
    protected Set<Class<? extends Record>> getRecordClasses() {
      Set<Class<? extends Record>> set = super.getRecordClasses();
      // Declares the definition and link record classes the values come from.
      set.add(UserColDefTable.class);
      set.add(UserColumnDefLink.class);
      return set;
    }

  }

  /**
   * ユーザ定義列
   *
   */
  @ColumnInfo(name = "ユーザ列", description = "ユーザ定義列")
  @Persistent
  static public class UserColumn extends GoodsVarColumn<String> {

    /**
     * User column tied to one chosen definition by its id, unlike User1 to User5, which pick a
     * definition by fixed number.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Public id of the chosen UserColDefTable. Only the id is held; the record is resolved from
     * the session when needed.
     */
    public Long userColDefId;

    @ColumnDescription(name = "ユーザ列", valueType = Goods.class)
    public UserColDefTable getColumnDef() {
      // Resolves the definition from the current session on each call; the ColumnDescription
      // annotation exposes it with Goods as the value type.
      return (UserColDefTable) getSession().getRecord(userColDefId);
    }

    public void setColumnDef(UserColDefTable columnDef) {
      assert columnDef != null;
      // Stores only the id of the given definition. With assertions enabled, a null argument fails
      // the assert; without them, the field access throws NullPointerException.
      userColDefId = columnDef.f_id;
    }

    public UserColumn() {
      title = "ユーザ列";
      width = 100;
    }

    private transient UserColDefTable columnDef;

    @Override
    protected Map<Long, String> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      UserColDefTable def = getColumnDef();
      // A definition that cannot be found yields an empty map, so no goods gets a value.
      if (def == null) return new HashMap<>();
      return def.getValuesForTargets(entityIds);
    }

    @Override
    protected Set<Class<? extends Record>> getRecordClasses() {
      Set<Class<? extends Record>> set = super.getRecordClasses();
      set.add(UserColDefTable.class);
      set.add(UserColumnDefLink.class);
      return set;
    }

  }

  /**
   * Total sales quantity per goods over the span from owner.getCountingSpan, taken from the shared
   * SalesSum lookup.
   */
  @ColumnInfo(name = "売上数量", description = "商品の指定集計範囲の合計売上数量")
  @Persistent
  static public class SalesQuantitySum extends SalesSum<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public SalesQuantitySum() {
      title = "売上数量";
      width = 60;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsQuantity> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      if (log.isTraceEnabled()) {
        log.trace("SalesSumInc.createValueMap");
      }
      Map<Long, GoodsSum> sumMap = loadSums(progRoot, entityIds);

      Map<Long, GsQuantity> result = new HashMap<>(sumMap.size());
      // Only goods present in the sum map get an entry; goods with no sales in the span are absent
      // rather than zero.
      for (Map.Entry<Long, GoodsSum> e : sumMap.entrySet()) {
        result.put(e.getKey(), e.getValue().quantity);
      }
      return result;
    }

    @Override
    protected String valueToString(GsQuantity c) {
      if (c == null) return "";
      return c.toString();
    }

    @Override
    public boolean isSummable() {
      // Summable, so the quantities can be totalled across rows.
      return true;
    }

  }

  /**
   * Gross profit total over the span, converted to GsMoney; blank when zero or missing.
   */
  @ColumnInfo(name = "売上粗利", description = "商品の指定集計範囲の合計売上粗利")
  @Persistent
  static public class SalesGrossProfitSum extends SalesSum<GsMoney> {

    private static final long serialVersionUID = 1L;

    public SalesGrossProfitSum() {
      title = "売上粗利";
      width = 80;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsMoney> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      if (log.isTraceEnabled()) {
        log.trace("SalesSumInc.createValueMap");
      }
      Map<Long, GoodsSum> sumMap = loadSums(progRoot, entityIds);

      Map<Long, GsMoney> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, GoodsSum> e : sumMap.entrySet()) {
        // toMoney turns the sum's gross profit into GsMoney, the column's value type.
        result.put(e.getKey(), (e.getValue().grossProfit).toMoney());
      }
      return result;
    }

    @Override
    protected String valueToString(GsMoney c) {
      // A zero profit is shown blank, the same as a missing sum.
      if (c == null || c.isZero()) return "";
      return c + "";
    }

    @Override
    public boolean isSummable() {
      return true;
    }

  }

  /**
   * Average gross profit rate over the span, rounded to an Integer while loading, so the column's
   * value itself is the rounded number.
   */
  @ColumnInfo(name = "売上粗利率", description = "商品の指定集計範囲の平均売上粗利率")
  @Persistent
  static public class SalesGrossProfitRate extends SalesSum<Integer> {

    private static final long serialVersionUID = 1L;

    public SalesGrossProfitRate() {
      title = "売上粗利率";
      width = 80;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, Integer> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      if (log.isTraceEnabled()) {
        log.trace("SalesSumInc.createValueMap");
      }
      Map<Long, GoodsSum> sumMap = loadSums(progRoot, entityIds);

      Map<Long, Integer> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, GoodsSum> e : sumMap.entrySet()) {
        // Math.round on the float rate rounds half up: 12.5 becomes 13 and 12.4 becomes 12.
        result.put(e.getKey(), Math.round(e.getValue().getProfitRate()));
      }
      return result;
    }

    @Override
    protected String valueToString(Integer c) {
      if (c == null || c == 0) return "";
      return c + "";
    }

    @Override
    public boolean isSummable() {
      // Not summable, unlike the other sales totals, since rates added across goods give no total
      // rate.
      return false;
    }

  }

  @ColumnInfo(name = "売上のべ人数", description = "商品の指定集計範囲の合計売上のべ人数")
  @Persistent
  static public class SalesCustomersSum extends SalesSum<Integer> {

    private static final long serialVersionUID = 1L;

    public SalesCustomersSum() {
      title = "のべ人数";
      width = 60;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, Integer> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      if (log.isTraceEnabled()) {
        log.trace("SalesSumInc.createValueMap");
      }
      Map<Long, GoodsSum> sumMap = loadSums(progRoot, entityIds);

      Map<Long, Integer> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, GoodsSum> e : sumMap.entrySet()) {
        // Customer count from each sum; a zero count is shown blank.
        result.put(e.getKey(), e.getValue().customers);
      }
      return result;
    }

    @Override
    protected String valueToString(Integer c) {
      if (c == null || c == 0) return "";
      return c + "";
    }

    @Override
    public boolean isSummable() {
      return true;
    }

  }

  @ColumnInfo(name = "売上金額(込)", description = "商品の指定集計範囲の合計売上金額(込)")
  @Persistent
  static public class SalesPriceSumInc extends SalesSum<GsMoney> {

    private static final long serialVersionUID = 1L;

    public SalesPriceSumInc() {
      title = "売上(込)";
      width = 80;
    }

    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    @Override
    protected Map<Long, GsMoney> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      if (log.isTraceEnabled()) {
        log.trace("SalesSumInc.createValueMap");
      }
      Map<Long, GoodsSum> sumMap = loadSums(progRoot, entityIds);

      Map<Long, GsMoney> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, GoodsSum> e : sumMap.entrySet()) {
        // Tax-inclusive sales amount converted to GsMoney; a zero amount is still displayed,
        // unlike the profit total.
        result.put(e.getKey(), (e.getValue().salesPrice).toMoney());
      }
      return result;
    }

    @Override
    protected String valueToString(GsMoney c) {
      if (c == null) return "";
      return c.toString();
    }

    @Override
    public boolean isSummable() {
      return true;
    }

  }

  /**
   * Base of the sales total columns. loadSums asks SumMaker for per-goods sums of the given ids
   * over owner.getCountingSpan(), with null as the first argument. Subclasses pick one field of
   * each GoodsSum.
   */
  @Persistent
  static public abstract class SalesSum<U extends Comparable<U>> extends GoodsVarColumn<U> {

    private static final long serialVersionUID = 1L;

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    protected Map<Long, GoodsSum> loadSums(ProgressInfo progRoot, Set<Long> entityIds) {
      SumMaker sumStore = (SumMaker) getSession().getStore(SalesGoodsDetailSum.class);
      return sumStore.getSumMapForSpan(null, entityIds, owner.getCountingSpan());
    }
  }

  @ColumnInfo(name = "仕入数量", description = "商品の指定集計範囲の合計仕入数量")
  @Persistent
  static public class BuyingQuantitySum extends BuyingSum<GsQuantity> {

    private static final long serialVersionUID = 1L;

    public BuyingQuantitySum() {
      title = "仕入数量";
      width = 60;
    }

    @Override
    protected Map<Long, GsQuantity> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      if (log.isTraceEnabled()) {
        log.trace("SalesSumInc.createValueMap");
      }
      Map<Long, PriceQuantitySum> sumMap = loadSums(progRoot, entityIds);

      Map<Long, GsQuantity> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, PriceQuantitySum> e : sumMap.entrySet()) {
        // Quantity field of each purchase sum, over the span selected in the owner.
        result.put(e.getKey(), e.getValue().quantity);
      }
      return result;
    }

    @Override
    protected String valueToString(GsQuantity c) {
      if (c == null) return "";
      return c.toString();
    }

    @Override
    public boolean isSummable() {
      return true;
    }

  }

  /** 集計:仕入 */
  @Persistent
  static public abstract class BuyingSum<U extends Comparable<U>> extends GoodsVarColumn<U> {

    /**
     * Base of the purchase total columns; unlike SalesSum, it checks for a missing counting span
     * first.
     */
    private static final long serialVersionUID = 1L;

    @Override
    public Alignment getAlignment() {
      return Alignment.RIGHT;
    }

    protected Map<Long, PriceQuantitySum> loadSums(ProgressInfo progRoot, Set<Long> entityIds) {
      CountingSpan countingSpan = owner.getCountingSpan();
      // With no span selected, it returns an empty map without touching the store, so the columns
      // show no values.
      if (countingSpan == null) return new HashMap<>();
      BuyingGoodsSumStore sumStore = (BuyingGoodsSumStore) getSession().getStore(BuyingGoodsSum.class);
      // sumGoods returns a PriceQuantitySum per goods id with the price and quantity totals.
      return sumStore.sumGoods(entityIds, countingSpan);
    }
  }

  /**
   * Purchase amount without tax over the span, hidden unless the user has the COST permission, in
   * both display and export.
   */
  @ColumnInfo(name = "仕入金額(別)", description = "商品の指定集計範囲の合計仕入金額(別)")
  @Persistent
  static public class BuyingPriceSumExc extends BuyingSum<GsMoney> {

    private static final long serialVersionUID = 1L;

    public BuyingPriceSumExc() {
      title = "仕入(別)";
      width = 80;
    }

    @Override
    protected Map<Long, GsMoney> loadValues(
      ProgressInfo progRoot, Set<Long> entityIds) {
      if (log.isTraceEnabled()) {
        log.trace("SalesSumInc.createValueMap");
      }
      Map<Long, PriceQuantitySum> sumMap = loadSums(progRoot, entityIds);

      Map<Long, GsMoney> result = new HashMap<>(sumMap.size());
      for (Map.Entry<Long, PriceQuantitySum> e : sumMap.entrySet()) {
        // The price total of each sum, converted to GsMoney.
        result.put(e.getKey(), (e.getValue().price).toMoney());
      }
      return result;
    }

    @Override
    protected String valueToString(GsMoney c) {
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      if (c == null) return "";
      return c.toString();
    }

    @Override
    protected Object toExportValue(GsMoney c) {
      if (!AccessControl.hasPermission(AccessControl.COST)) return "◆◆◆";
      return c;
    }

    @Override
    public boolean isSummable() {
      return true;
    }

  }

  /** カテゴリ及びカラムクラス定義。表示順に並べること */
  static final public Object[] columnClasses = {"基本情報",
    Name.class, Yomi.class, Code.class, Jan.class, JanOrInstore.class, Maker.class, Unit.class, QtyPerBoard.class,
    QtyPerCase.class, RegisteredDate.class, GoodsGroup.class, Image.class, Height.class, Width.class, Depth.class,
    AltGoods.class, Remarks.class,
    "在庫情報", Inventory.class, OrderedUndone.class,
    "発注情報", MainSupplier.class, MainSuppCode.class, Staple.class, OrderPoint.class, AdequateStock.class, OrderUnit.class,
    "デポ情報", DepotShowQty.class, DepotMinQty.class, DepotInventory.class, DepotLocNos.class, DepotMinLoc.class, DepotMaxLoc.class,
    "価格情報", PriceChangeSched.class, MakerPrice.class, DisplayPrice.class, SalesPrice.class, DiscountPrice.class, PurchasePrice.class,
    Carfare.class, Cost.class, GrossProfit.class, GrossProfitRate.class,
    "集計情報（集計範囲指定が必要）", SalesPriceSumInc.class, SalesQuantitySum.class, SalesCustomersSum.class, SalesGrossProfitSum.class,
    SalesGrossProfitRate.class, BuyingPriceSumExc.class, BuyingQuantitySum.class,
    "分類情報", TreePath.class, TreeNode.class,
    "その他", Image.class, User1.class, User2.class, User3.class, User4.class, User5.class};

  /**
   * columnClasses interleaves String category headings with column classes; each class belongs to
   * the heading before it. createColumns passes the context and that list to createColumnSet,
   * which returns the resulting ColumnSet.
   */
  public final static ColumnSet createColumns(VarColContext ctx) {
    return createColumnSet(ctx, columnClasses);
  }
}
