/*
 * Builds a per-goods table of summary rows for a chosen span, together with each goods item's
 * inventory and its latest selling and standard purchase prices, and offers the table in a
 * selectable sort order. load fetches the goods records, passes the same IDs to the GoodsSummary,
 * then calls reset to mark the slot arrays invalid. Every accessor calls ensureLoaded, which
 * rebuilds the slots on first use and then sorts them. setSpan also resets, so changing the span
 * before or after load forces a rebuild on the next access. slots keeps load order, and
 * sortedSlots holds the view that all indexes refer to.
 */
package com.cm55.gs.bl.summary;

import com.cm55.gs.db.counting.SumSpan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.goods.PriceSlot.PriceSlotDao;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.inventory.GoodsInventory.GoodsInventoryStore;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 商品毎の集計表示を行う。
 * 商品マスタアイテムだけだと、日別だとか、商品別の集計内容が取得できない。
 * 各アイテムの集計情報集合を、表形式に出すようなことをやるクラス。
 */
public class GoodsSummaryModel {
  private static final Logger logger = LoggerFactory.getLogger(GoodsSummaryModel.class);
  
  /**
   * Shared with the GoodsSummary and used in ensureLoaded to reach the goods, inventory and price
   * stores.
   */
  protected Session session;
  protected SumSpan span;
  /** 集計。 */
  protected GoodsSummary counting;
  /** 商品マスタデータ配列。 */
  protected Goods[] goods = new Goods[0];
  /** スロット配列。これらは初期時の商品マスタ順。 */
  protected GoodsSlot[] slots;
  /** スロット配列。ソート順。 */
  protected GoodsSlot[] sortedSlots;
  /** ソートの種類。 */
  protected SortOrder sortOrder = SortOrder.NONE;

  public GoodsSummaryModel(Session session) {
    this.session = session;
    this.counting = new GoodsSummary(session);
    // Starts with a 14-day span, which also clears any slots; goods stays empty until load is
    // called.
    setSpan(SumSpan.DAYS_14);
  }

  public SumSpan getSpan() {
    return span;
  }
  
  public void setSpan(SumSpan span) {
    this.span = span;
    this.counting.applySpan(span);
    reset();
  }

  /**
   * 商品ID配列より、商品マスタデータを取得し、それに基づいてスロットを初期化。
   * 
   * @param goodsIds 商品ID配列
   */
  public void load(Long goodsIds[]) {
    GoodsStore gs = session.getRelated(Goods.class);

    // Records come back as an array parallel to goodsIds; ensureLoaded pairs goods[i] with summary
    // row i, so the two must stay aligned.
    goods = gs.getRecords((ProgressInfo) null, goodsIds);
    
    // 集計もセットアップ
    counting.setIds(goodsIds);
    
    // 全てのデータは、reset()した段階で無効とする
    reset();
  }
  
  /**
   * 集計対象の商品ID配列を取得する。
   * @return 商品ID配列
   */
  public Long[] getGoodsIds() {
    ensureLoaded();
    // IDs come out in the current sort order, not in the order passed to load.
    return new Converter<GoodsSlot, Long>(Long.class) {
      public Long convert(GoodsSlot slot) {
        return slot.goods.f_id;
      }
    }.toTypedArray(sortedSlots);
  }
  
  public enum SortOrder {
    
    NONE("なし"),
    SALES("売上金額"),
    CUSTOMERS("客数"),
    SALES_PRICE("販売価格"),
    PURCHASE_PRICE("仕入価格"),
    INVENTORY("在庫数"),
    SALES_QUANTITY("売上数量");
    
    public final String desc;
    SortOrder(String desc) {
      this.desc = desc;
    }
    /**
     * Built from values(), so DESCRIPTIONS[i] is the label of the constant with ordinal i, and a
     * list selection index maps straight back to a SortOrder.
     */
    public static final String[] DESCRIPTIONS =
      new Converter<SortOrder, String>(String.class) {
        public String convert(SortOrder s) {
          return s.desc;
        }
      }.toTypedArray(values());
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }
  
  /**
   * ソート順を設定する。
   * @param sort ソート順
   */
  public void setSortOrder(SortOrder sort) {
    // Loading first guarantees that slots exists, because sort copies from it.
    ensureLoaded();
    this.sortOrder = sort;
    sort();
  }
  
  /**
   * 商品数。
   * @return 商品数。
   */
  public int size() {
    ensureLoaded();
    return slots.length;
  }
  
  /**
   * スロットデータ。
   * @param index 位置
   * @return スロットデータ。
   */
  public GoodsSlot getSlot(int index) {
    ensureLoaded();
    // The index counts in sorted order, so it matches positions from indexOfGoods and getGoodsIds.
    return sortedSlots[index];
  }

  /**
   * 該当商品IDに対するスロット位置を返す。
   * @param goodsId 商品ID
   * @return スロット位置。見つからない場合、-1。
   */
  public int indexOfGoods(Long goodsId) {
    ensureLoaded();
    // Linear scan over the sorted view; the returned position stays valid only until the sort
    // order, span or goods change.
    for (int i = 0; i < sortedSlots.length; i++) {
      if (sortedSlots[i].goods.f_id.equals(goodsId)) return i;
    }
    return -1;
  }
  
  public int getColumnCount() {
    // Answered by the GoodsSummary directly, so it never triggers a slot rebuild.
    return counting.getColumnCount();
  }

  public String getColumnName(int col) {
    return counting.getColumnName(col);
  }

  protected void reset() {
    slots = null;
    sortedSlots = null;
  }

  /**
   * 内部リストが無効である場合、再取得を行う。
   */
  protected void ensureLoaded() {

    if (slots != null) return;

    // Relies on the summary yielding one row per loaded goods record, in the same order, because
    // goods[i] is read for each row index.
    int count = counting.getRowCount();
    slots = new GoodsSlot[count];
    for (int i = 0; i < slots.length; i++) {
      GoodsSlot slot = new GoodsSlot();
      slot.goods = goods[i];
      slot.sumRow = counting.getRow(i);
      // 後で補完
      slots[i] = slot;
    }
    
    // 在庫数を設定
    Set<Long> goodsIdSet = new Converter<Goods, Long>(Long.class) {
      @Override
      public final Long convert(Goods goods) {
        return goods.f_id;
      }
    }.toSet(goods);
    GoodsInventoryStore invStore = session.getRelated(GoodsInventory.class);
    Map<Long,GsQuantity> inventories = invStore.getQuantityMap(goodsIdSet);
    for (GoodsSlot slot: slots) {
      GsQuantity qty = inventories.get(slot.goods.f_id);
      // Goods without an inventory record keep the ZERO default.
      if (qty != null) slot.inventory = qty; 
    }
    
    // 販売価格を設定
    PriceSlotDao slotStore = session.getRelated(PriceSlot.class);
    // Latest selling price as of a new EDate; the slot stores its total, while the purchase price
    // below stores only the body.
    Map<Long, Price> salesPrices = slotStore.valuesLatest(goodsIdSet, PriceKind.Selling, new EDate());
    for (GoodsSlot slot: slots) {
      Price price = salesPrices.get(slot.goods.f_id);
      if (price != null) slot.salesPrice = price.getTotal();
    }
    
    // 仕入価格を設定
    slotStore = session.getRelated(PriceSlot.class);
    Map<Long, Price> purchasePrices = slotStore.valuesLatest(goodsIdSet, PriceKind.StdPurchase, new EDate());
    for (GoodsSlot slot: slots) {
      Price price = purchasePrices.get(slot.goods.f_id);
      if (price != null) slot.purchasePrice = price.getBody();
    }
    
    // Sorting runs on every rebuild, so a sort order chosen earlier stays in effect after load or
    // setSpan.
    sort();
  }

  /**
   * 並べ替えが必要な場合は並べ替える。
   */
  protected void sort() {
    if (logger.isTraceEnabled()) logger.trace("sort " + sortOrder);
    // A copy is sorted so slots always keeps load order, and a later switch back to NONE needs no
    // reload.
    sortedSlots = new GoodsSlot[slots.length];
    System.arraycopy(slots,  0, sortedSlots, 0, slots.length);
    
    Comparator<GoodsSlot> comp = null;
    switch (sortOrder) {
    // NONE leaves the copy in load order and skips the trace listing.
    case NONE: return;
    case SALES: comp = new Comparator<GoodsSlot>() {
        @Override
        public int compare(GoodsSlot a, GoodsSlot b) {
          // Descending by tax-included sales: with slot a at 100 and slot b at 300, signum(200) gives
          // 1, so a is placed after b.
          return (int)Math.signum(
            b.sumRow.getTotal().getValue(SummaryItem.SALES_INCL_TAX) - a.sumRow.getTotal().getValue(SummaryItem.SALES_INCL_TAX));
        }
      };
      break;
    case CUSTOMERS: comp = new Comparator<GoodsSlot>() {
        @Override
        public int compare(GoodsSlot a, GoodsSlot b) {
          return (int)Math.signum(
            b.sumRow.getTotal().getValue(SummaryItem.CUSTOMERS) - a.sumRow.getTotal().getValue(SummaryItem.CUSTOMERS));
        }
      };
      break;
    case SALES_PRICE:
      comp = new Comparator<GoodsSlot>() {
        public int compare(GoodsSlot a, GoodsSlot b) {
          // Negating compareTo puts higher prices first.
          return -a.salesPrice.compareTo(b.salesPrice);
        }
      };
      break;
    case PURCHASE_PRICE:
      comp = new Comparator<GoodsSlot>() {
        public int compare(GoodsSlot a, GoodsSlot b) {
          return -a.purchasePrice.compareTo(b.purchasePrice);
        }
      };
      break;
    case INVENTORY:
      comp = new Comparator<GoodsSlot>() {
        public int compare(GoodsSlot a, GoodsSlot b) {
          return -a.inventory.compareTo(b.inventory);
        }
      };
      break;
    case SALES_QUANTITY: comp = new Comparator<GoodsSlot>() {
      @Override
      public int compare(GoodsSlot a, GoodsSlot b) {
        return (int)Math.signum(
          b.sumRow.getTotal().getValue(SummaryItem.SALES_QUANTITY) - a.sumRow.getTotal().getValue(SummaryItem.SALES_QUANTITY));
      }
    };
    break;
    default: return;
    }

    // Arrays.sort on objects is stable, so goods with equal keys keep their load order.
    Arrays.sort(sortedSlots, comp);
    
    if (logger.isTraceEnabled()) {
      GoodsStore gs = session.getRelated(Goods.class);
      for (int i = 0; i < sortedSlots.length; i++) {
        GoodsSlot slot = sortedSlots[i];
        logger.trace(i + ":" + slot.goods.getFullName() + "," + slot.inventory);
      }
    }
  }

  /**
   * One table row: the goods record, its summary row, and price and inventory values that stay
   * ZERO when no record exists.
   */
  public class GoodsSlot {
    public Goods goods;
    public SalesRow sumRow;
    public GsPrice salesPrice = GsPrice.ZERO;
    public GsPrice purchasePrice = GsPrice.ZERO;
    public GsQuantity inventory = GsQuantity.ZERO;
  }

}
