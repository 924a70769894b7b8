/*
 * Keeps one slot per distinct Goods object added and fills each slot's listing columns from
 * several stores in bulk when refreshSlots runs. Adding goods, clearing, or changing the summing
 * span sets a dirty flag; refreshSlots queries only while it is set and then clears it, and both
 * writers call it first so exported data is current. GoodsColumn ties each column title to the
 * GoodsSlot field holding its value, which getObjects and sortSlots read by reflection. writeCsv
 * and writeExcel share getColumnTitles, getObjects and sortSlots, so the header order and cell
 * order always match.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.InventoryAllocation;
import com.cm55.gs.db.supplier.PurchaseDateType;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.customer.CustomerTradeGoods;
import com.cm55.gs.db.counting.BuyingGoodsSum;
import com.cm55.gs.db.counting.GoodsSalesSum;
import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.util.CsvUtil;
import com.cm55.gs.orm.Session;
import com.cm55.third.excel.ExcelWriter;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCellStyle;

/**
 * 商品群についての一覧情報を保持するもの。
 * ターゲットとなる商品群を与えるとそれに応じたGoodsSlotオブジェクトが生成される。
 * 値はdirtyになった後、refreshSlotsで取得される。
 */
public class GoodsListing {

  /** 商品列挙仕様 */
  public enum GoodsColumn {
    /**
     * Declaration order fixes column order in every export, because getObjects walks values() and
     * EnumSet iterates in the same order; each property must equal a GoodsSlot field name exactly
     * or the reflective lookup fails.
     */
    CODE("コード", "code", true),
    NAME("名称", "name", false),
    MAKER("メーカー", "maker", false),
    JAN_CODE("ＪＡＮ", "janCode", true),
    SUPPLIER("仕入先", "supplier", false),
    MAKER_PRICE("ﾒｰｶｰ価格(込)", "makerPrice", true),
    DISPLAY_PRICE("表示価格(込)", "displayPrice", true),
    SELLING_PRICE("売上価格(込)", "sellingPrice", true),
    DISCOUNT_PRICE("値引価格(込)", "discountPrice", true),
    PURCHASE_PRICE("標準仕入(別)", "purchasePrice", true), 
    CARFARE("標準運賃(別)", "carfare", true),
    GROSS_PROFIT("粗利", "grossProfit", true),
    INVENTORY("在庫数量", "inventory", true), 
    STOCK_ALLOC("引当数量", "stockAlloc", true), 
    STAPLE("定番分類", "staple", false),
    LAST_SALES_DATE("最終売上日", "lastSalesDate", false),
    LAST_PURCHASE_DATE("最終仕入日", "lastPurchaseDate", false),
    SALES_AMOUNT("売上額", "salesAmount", true),
    SALES_QUANTITY("売上数", "salesQuantity", true),
    CUSTOMERS("のべ客数", "customers", true),
    BUYING_AMOUNT("仕入額", "buyingAmount", true),
    BUYING_QUANTITY("仕入数", "buyingQuantity", true);

    /** ＣＳＶ等につけられるカラムのタイトル */
    final public String desc;
    /** カラムの値を取得するためのプロパティ名 */
    final public String property;
    /** 数値かどうか */
    final public boolean numeric;
    
    GoodsColumn(String desc, String property, boolean numeric) {
      this.desc = desc;
      this.property = property;
      this.numeric = numeric;
    }
  }
  private static final Logger logger = LoggerFactory.getLogger(GoodsListing.class);
  
  protected Session session;
  protected ArrayList<GoodsSlot> slotList = new ArrayList<GoodsSlot>();
  /**
   * Set by every change to the goods set or the span; cleared only at the start of refreshSlots.
   */
  protected boolean dirty;
  /**
   * Period passed to the sales and purchase sums; starts as SumSpan.MONTHS_12.
   */
  protected SumSpan countSpan;
  
  public GoodsListing(Session session) {
    this.session = session;
    this.countSpan = SumSpan.MONTHS_12;
  }
  

  /**
   * 集計期間。変更するとdirtyになる。
   */
  public SumSpan getCountSpan() {
    return countSpan;
  }
  public void setCountSpan(SumSpan sumSpan) {
    this.countSpan = sumSpan;
    // Only the sales and purchase sums depend on the span, but setting dirty makes the next
    // refresh rerun every query.
    dirty = true;
  }
  
  /** タイトル */
  protected String title = "";

  /**
   * 商品をクリアする。
   */
  public void clear() {
    // A new list is assigned; slots handed out earlier keep their values but are no longer part of
    // this listing.
    slotList = new ArrayList<GoodsSlot>();
    dirty = true;
  }

  /**
   * 商品を追加する。
   * @param goods 商品。
   */
  public void addGoods(Goods goods) {
    addGoodsArray(new Goods[] { goods });
  }

  /**
   * 商品を追加する。
   * @param goods 商品。
   */
  public void addGoodsArray(Goods[] goods) {
    for (Goods aGoods: goods) {
      // Duplicates are found by object identity, so two distinct Goods objects for the same record
      // both get slots; in refreshSlots they share one id key, the later slot wins the map entry
      // and the earlier keeps its old values.
      if (containsGoods(aGoods)) continue;
      slotList.add(new GoodsSlot(aGoods));
    }
    // Dirty is set even if every goods was already present.
    dirty = true;
  }
  
  /**
   * この商品に関するスロットをもっているかどうかを調べる。
   * @param goods 商品。
   * @return
   */
  private boolean containsGoods(Goods goods) {
    Iterator<GoodsSlot> it = slotList.iterator();
    while (it.hasNext()) {
      GoodsSlot slot = it.next(); 
      // Linear scan by reference, so adding n goods costs on the order of n squared comparisons.
      if (slot.goods == goods) return true;
    }
    return false;
  }
  
  /**
   * スロットカウントを取得する。
   * @return
   */
  public int slotCount() {
    return slotList.size();
  }
  
  /**
   * スロットを取得する。
   * @param index インデックス。
   * @return スロット。
   */
  public GoodsSlot getSlot(int index) {
    return slotList.get(index);
  }

  /**
   * 各スロットの値を最新のものに確定する。
   * dirtyでなければ何もしない。
   */
  public void refreshSlots() {
    
    if (!dirty) return;
    dirty = false;
    
    // One date serves every price lookup, so all slots show prices valid on the same day.
    EDate today = new EDate();
     
    if (logger.isTraceEnabled()) logger.trace("ensure");
    // One supplier-name call per slot, unlike the bulk queries below.
    for(GoodsSlot slot: slotList) slot.supplier = slot.goods.getMainSupplierName();
    
    // Slots are indexed by goods id so each bulk result, keyed the same way, can be written back;
    // goodsIds is the live key set passed to every query.
    Map<Long,GoodsSlot> slotMap = new HashMap<Long, GoodsSlot>(slotList.size());
    for(GoodsSlot slot: slotList) slotMap.put(slot.goods.f_id, slot);
    Set<Long> goodsIds = slotMap.keySet();

    PriceSlot.PriceSlotDao priceSlotDao = session.getStore(PriceSlot.class);
    
    // 標準メーカー希望
    {
      // Each price block follows one pattern: one bulk query for the latest price of a kind, then
      // a slot field is overwritten only if a price was found, so otherwise it keeps its current
      // value (null on a new slot). Columns titled tax-included take getTotal; purchase and
      // carfare, titled tax-excluded, take getBody.
      Map<Long,Price> priceMap = priceSlotDao.valuesLatest(goodsIds, PriceKind.Maker, today);
      for(Long goodsId: goodsIds) {
        Price value = priceMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).makerPrice = value.getTotal();
      }
    }
    
    // 標準表示
    {
      Map<Long,Price> priceMap = priceSlotDao.valuesLatest(goodsIds, PriceKind.Display, today);
      for(Long goodsId: goodsIds) {
        Price value = priceMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).displayPrice = value.getTotal();
      }
    }
    
    // 標準売上
    {
      Map<Long,Price> priceMap = priceSlotDao.valuesLatest(goodsIds, PriceKind.Selling, today);
      for(Long goodsId: goodsIds) {
        Price value = priceMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).sellingPrice = value.getTotal();
      }
    }
    
    // 値引き
    {
      Map<Long,Price> priceMap = priceSlotDao.valuesLatest(goodsIds, PriceKind.Discount, today);
      for(Long goodsId: goodsIds) {
        Price value = priceMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).discountPrice = value.getTotal();
      }
    }
    
    // 標準仕入
    {
      Map<Long,Price> priceMap = priceSlotDao.valuesLatest(goodsIds, PriceKind.StdPurchase, today);
      for(Long goodsId: goodsIds) {
        Price value = priceMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).purchasePrice = value.getBody();
      }
    }
    
    // 標準運賃
    {
      Map<Long,Price> priceMap = priceSlotDao.valuesLatest(goodsIds, PriceKind.Carfare, today);
      for(Long goodsId: goodsIds) {
        Price value = priceMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).carfare = value.getBody();
      }
    }
    
    // 粗利益
    {
      // Rate relative to the selling price, rounded by Math.round: 23.5 becomes 24 and 23.4
      // becomes 23; without an entry the slot keeps its previous value (0 on a new slot).
      Map<Long,Float> profitMap = priceSlotDao.profitRateMap(goodsIds, today, PriceKind.Selling);
      for(Long goodsId: goodsIds) {
        Float value = profitMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).grossProfit =Math.round(value);
      }
    }
    
    // 在庫残
    {
      GoodsInventory.GoodsInventoryStore inventoryStore = session.getStore(GoodsInventory.class);
      Map<Long,GsQuantity> quantityMap = inventoryStore.getQuantityMap(goodsIds);
      for (Long goodsId:goodsIds) {
        GsQuantity value = quantityMap.get(goodsId);
        // Inventory and allocated quantities, like prices, stay as they were (null on a new slot)
        // when the store returns nothing for a goods.
        if (value != null) slotMap.get(goodsId).inventory = value;
      }
    }
    
    // 引当数量
    {
      InventoryAllocation.InventoryAllocationStore allocStore = session.getStore(InventoryAllocation.class);
      Map<Long,GsQuantity> allocMap   = allocStore.queryQuantityByGoods(null, goodsIds);
      for(Long goodsId:goodsIds) {
        GsQuantity value = allocMap.get(goodsId);
        if (value != null) slotMap.get(goodsId).stockAlloc = value;
      }
    }

    // 定番
    {
      for(Long goodsId:goodsIds) {
        GoodsSlot slot = slotMap.get(goodsId);
        // Reset to empty first, so a goods without a staple shows an empty string rather than null
        // or a previous name.
        slot.staple = "";
        Staple kind = slot.getGoods().getStaple();
        if  (kind != null) slot.staple = kind.stk_name;
      }
    }
    
    // 直近仕入日付け
    {
      SupplierBuyingGoods.BuyingGoodsStore buyingStore =  session.getStore(SupplierBuyingGoods.class);
      // Purchase dates are taken by delivery date; goods never bought get an empty string so text
      // exports show a blank.
      Map<Long,EDate> lastPurchaseDates = buyingStore.getLastBuyingDates(goodsIds, PurchaseDateType.DELIVERY_DATE);
      for(Long goodsId: goodsIds) {
        EDate lastDate = lastPurchaseDates.get(goodsId);
        GoodsSlot slot = slotMap.get(goodsId);
        if (lastDate == null) slot.lastPurchaseDate = "";
        else slot.lastPurchaseDate = lastDate.toString();
      }
    }
    
    // 直近売上日付け
    {
      CustomerTradeGoods.CustomerTradeGoodsStore tradeStore = session.getStore(CustomerTradeGoods.class);
      Map<Long,EDate> lastSalesDates = tradeStore.getLatestDates(goodsIds);
      for(Long goodsId: goodsIds) {
        EDate lastDate = lastSalesDates.get(goodsId);
        GoodsSlot slot = slotMap.get(goodsId);
        if (lastDate == null) slot.lastSalesDate = "";
        else slot.lastSalesDate = lastDate.toString();
      }
    }
        
    // 商品別売上
    {
      GoodsSalesSum.GoodsSalesSumMaker goodsSalesStore = session.getStore(GoodsSalesSum.class);
      // Sales are summed over countSpan; a missing sum resets amount, quantity and customers to
      // zero, unlike the price blocks, so a shorter span can't leave earlier totals behind.
      Map<Long,GoodsSalesSum.GoodsSum> sumMap = goodsSalesStore.sumByGoods(goodsIds, countSpan);
      for(Long goodsId:goodsIds) {
        GoodsSalesSum.GoodsSum sum = sumMap.get(goodsId);
        GoodsSlot slot = slotMap.get(goodsId);
        if (sum == null) {
          slot.salesAmount = GsPrice.ZERO;
          slot.salesQuantity = GsQuantity.ZERO;
          slot.customers = 0;
          continue;
        }
        slot.salesAmount = sum.salesPrice;
        slot.salesQuantity = sum.quantity;
        slot.customers = sum.customers;
      }
    }
    
    // 商品別仕入
    {
      BuyingGoodsSum.BuyingGoodsSumStore buyingSumStore = session.getStore(BuyingGoodsSum.class);
      Map<Long,BuyingGoodsSum.PriceQuantitySum> buyingSumMap = buyingSumStore.sumGoods(goodsIds, countSpan);
      for(Long goodsId:goodsIds) {
        BuyingGoodsSum.PriceQuantitySum sum = buyingSumMap.get(goodsId);
        GoodsSlot slot = slotMap.get(goodsId);
        if (sum == null) {
          slot.buyingAmount = 0;
          slot.buyingQuantity = 0;
          continue;
        }
        // Stored as plain ints via toInteger, so in writeExcel these cells are Number values and
        // use rightStyle.
        slot.buyingAmount = sum.price.toInteger();
        slot.buyingQuantity = sum.quantity.toInteger();
      }
    }
  }
  
  /**
   * スロット。
   */
  @BeanMarker
  public class GoodsSlot {
    
    /** ゲッター */
    public Goods getGoods() { return goods; }
    /** 商品 */
    public Goods goods;

    /** コード。ビューから直接参照できるように用意しておく。なおこの種のプロパティはコンストラクタで取得し終える */
    public int code;
    
    /** 商品名。ビューから直接参照できるように用意しておく。 */
    public String name;
    
    /** メーカー名。ビューから直接参照できるように用意しておく。 */
    public String maker;
    
    /** ＪＡＮコード。ビューから直接参照できるように用意しておく。 */
    public String janCode;

    /** 仕入先名 */
    public String supplier;
    
    /**
     * 標準メーカー価格(込）
     * null可。設定されていなければnull
     */
    public GsPrice makerPrice;
    
    /**
     * 標準表示価格(込）
     * 最新のもののみ。
     */
    public GsPrice displayPrice;
        
    /**
     * 標準売上価格(込）
     */
    public GsPrice sellingPrice;
    
    /** 値引後価格。最新のものだけ */
    public GsPrice discountPrice;
    
    /**
     * 標準仕入価格(別)。
     */
    public GsPrice purchasePrice;
    
    /**
     * 標準運賃(別)
     */
    public GsPrice carfare;
    
    /**
     * 粗利益。売上価格に対する値を四捨五入したもの。
     */
    public int grossProfit;
    
    /** 在庫残 */
    public GsQuantity inventory;
    
    /** 引当て数 */
    public GsQuantity stockAlloc;
    
    /** 定番分類名。なければ空文字列 */
    public String staple;
    
    /** 直近売上日付け */
    public String lastSalesDate;
    
    /** 直近仕入日付け */
    public String lastPurchaseDate;
    
    /** 「売上額」カラム */
    public GsPrice salesAmount = GsPrice.ZERO;
    
    /** 「売上数」カラム */
    public GsQuantity salesQuantity = GsQuantity.ZERO;
    
    /** 「のべ客数」 */
    public int customers;
    
    /** 「仕入額」カラム */
    public int buyingAmount;
    
    /** 「仕入数」カラム */
    public int buyingQuantity;
    
    /**
     * 商品コード取得
     * @return 商品コード。
     */
    public int getCode() { return goods.gds_code; }
    
    /**
     * 商品名取得
     * @return 商品名。
     */
    public String getName() { return goods.getFullName(); }

    /**
     * メーカー名取得
     * @return メーカー名。
     */
    public String getMaker() { return goods.getMakerName(); }

    /**
     * ＪＡＮコード取得
     * @return ＪＡＮコード。
     */
    public String getJanCode() { return goods.getJanString(); }
    
    /**
     * スロットの値を指定の仕様に従って取得する。
     * @param colSet
     * @return
     */
    public Object[] getObjects(EnumSet<GoodsColumn> colSet) {
      // The array has colSet.size() entries filled in enum declaration order, each read by
      // reflection from the field named by the column's property, with int fields boxed to
      // Integer. Example: a set of NAME and CODE yields code then name, because CODE is declared
      // first. A failed read prints a stack trace and trips an assertion when assertions are on.
      Object[] objects = new Object[colSet.size()];
      int i = 0;
      for (GoodsColumn colSpec: GoodsColumn.values()) {
        if (colSet.contains(colSpec)) {
          try {
            // getClass() is GoodsSlot here, so only fields declared in it are found; the getters
            // are not consulted.
            Field field = getClass().getDeclaredField(colSpec.property);
            objects[i++] = field.get(this);
          } catch (Exception ex) {
            ex.printStackTrace();
            assert false;
          }
        }
      }
      return objects;
    }
    
    /**
     * スロットの値を指定の仕様に従って文字列配列で取得する。
     * @param colSet
     * @return
     */
    public String[] getStrings(EnumSet<GoodsColumn> colSet) {
      Object[] objects = getObjects(colSet);
      String[] strings = new String[objects.length];
      for (int i = 0; i < objects.length; i++) {
        // Unset fields such as a missing price or inventory become empty strings instead of the
        // text of null.
        if (objects[i] == null) {
          strings[i] = "";
        } else {
          strings[i] = objects[i].toString();
        } 
      }
      return strings;
    }
    
    /**  
     * コンストラクタ。
     * @param goods
     */
    private GoodsSlot(Goods goods) {
      // Code, name, maker and JAN are copied once here; refreshSlots never updates them.
      this.goods = goods;
      this.code = goods.gds_code;
      this.name = goods.getFullName();
      this.maker = goods.getMakerName();
      this.janCode = goods.getJanString();
      
    }
  }
  
  /**
   * 商品リストのデフォルトの仕様
   */
  public static EnumSet<GoodsColumn> defaultColumns = EnumSet.of(
      GoodsColumn.CODE,
      GoodsColumn.NAME,
      GoodsColumn.MAKER,
      GoodsColumn.JAN_CODE,
      GoodsColumn.MAKER_PRICE,
      GoodsColumn.SELLING_PRICE,
      GoodsColumn.PURCHASE_PRICE,
      GoodsColumn.CARFARE,
      GoodsColumn.GROSS_PROFIT);
  
  
  /**
   * CSVにして書き出す。
   * 
   * @param head タイトル行を出力するかどうか。
   * @param file 書き出し先。
   * @param colSet 出力するカラム。
   * @param sortCol ソートカラム。nullならソートしない。
   * @throws IOException
   */
  public void writeCsv(boolean head, File file, EnumSet<GoodsColumn> colSet, GoodsColumn sortCol) throws IOException {
    // Refreshing first keeps exports current; getColumnTitles walks colSet in the same enum order
    // as getObjects, so each title sits above its values.
    refreshSlots();
    // PrintStream on a File creates or truncates it; it is closed in finally even when a row
    // fails.
    PrintStream out = new PrintStream(file);
    try {
      
      if (head) {
        out.println(CsvUtil.join(getColumnTitles(colSet)));
      }
      for (GoodsSlot slot: sortSlots(sortCol)) {
        Object[] objects = slot.getObjects(colSet);
        out.println(CsvUtil.join(objects));
      }
    } finally {
      out.close();
    }
  }

  /**
   * Excel形式にして書き出す。
   * @param head タイトル行を出力するかどうか。
   * @param file 書き出し先。
   * @param colSet 出力するカラム。
   * @param sortCol ソートカラム。nullならソートしない。
   * @throws IOException
   */
  public void writeExcel(boolean head, File file, EnumSet<GoodsColumn> colSet, GoodsColumn sortCol)throws IOException {
    
    refreshSlots();
    // GsValue cells are converted to their number; any other object gets null from this converter.
    ExcelWriter wb = new ExcelWriter(new ExcelWriter.Converter() {
      @Override
      public Object convert(Object object) {
        if (object instanceof GsValue) return ((GsValue)object).getNumber();
        return null;
      } 
    });
    wb.createSheet("商品リスト");
    int row = 0;
    int col;
    HSSFCellStyle titleStyle = wb.createBorderedStyle(1);
    
    if (head) {
      col = 0;
      for (String columnName: getColumnTitles(colSet)) {
        wb.putText(row, col, titleStyle, columnName);
        col++;
      }
      row++;
    }
    
    HSSFCellStyle leftStyle = wb.createBorderedStyle(0);
    HSSFCellStyle rightStyle = wb.createBorderedStyle(2);
    
    for (GoodsSlot slot: sortSlots(sortCol)) {
      Object[] objects = slot.getObjects(colSet);
      col = 0;
      for (Object object: objects) {
        // Boxed int fields such as code, gross profit and the buying sums are Number and use
        // rightStyle; every non-Number value uses leftStyle.
        if (object instanceof Number) {
          wb.putValue(row, col, rightStyle, object);
        } else {
          wb.putValue(row, col, leftStyle, object);
        }
        col++;
      }
      row++;
    }
    wb.write(file);
  }
  
  public String[] getColumnTitles(EnumSet<GoodsColumn> colSet) {
    ArrayList<String> columnNames = new ArrayList<String>();
    // EnumSet iterates in declaration order, matching the cell order from getObjects.
    for (GoodsColumn colSpec: colSet) columnNames.add(colSpec.desc);
    return columnNames.toArray(new String[0]);
  }
  
  /**
   * スロットのソート。
   */
  public GoodsSlot[] sortSlots(GoodsColumn sortCol) {
    // A copy is sorted, so slotList keeps insertion order; with a null sortCol the copy comes back
    // in that order.
    final GoodsSlot[] slots = slotList.toArray(new GoodsSlot[0]);
    if (sortCol == null) return slots;
    try {
      // The field is resolved once and then read on every comparison.
      final Field field = GoodsSlot.class.getDeclaredField(sortCol.property);
      Arrays.sort(slots, new Comparator<GoodsSlot>() {
        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public int compare(GoodsSlot a, GoodsSlot b) {
          try {
            Comparable aValue = (Comparable)field.get(a);
            Comparable bValue = (Comparable)field.get(b);
            // Nulls go after all non-null values and the rest descend. Example: 5, null, 9 sorts
            // to 9, 5, null. A failed field read makes the pair compare equal.
            if (aValue == null) return bValue == null ? 0 : 1;
            if (bValue == null) return -1;
            // 大きな値が先になるよう降順にソートする
            return -(aValue.compareTo(bValue));
          } catch (Exception ex) {
            return 0;
          }
        }
      });
      return slots;
    } catch (Exception ex) {
      // A property naming no field trips an assertion when enabled, and null is returned.
      assert false;
    }
    return null;
  }

}
