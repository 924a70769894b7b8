/*
 * Lists pairs of order group and buying group ids ("slots"), filtered by supplier, slot type and a
 * day window. They are loaded lazily on the first size() or getSlot(). Filter setters call
 * reset(), which drops the array so the next access reloads. load() gathers ids from up to three
 * queries into a set, sorts them by the chosen order and marks reserved slots. It then dispatches
 * a DefaultOrderSlot event.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.CompletionMark;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * 発注スロットモデル
 */
public class BuyingListModel extends EventBus {
  private static final Logger LOG10 = LoggerFactory.getLogger(BuyingListModel.class);

  
  /** セッションより構築する。 */
  public BuyingListModel(Session session) {
    this.session = session;
    supplier = null;
    // Field initializers run before this body, so dayCount is already 30 and limitDate becomes 30
    // days before the current date.
    limitDate = new EDate();
    limitDate = limitDate.plusDays(-dayCount);

    reset();
  }

  /**
   * ソート順序
   */
  public enum SortOrder {
    NORMAL("ﾚｺｰﾄﾞ作成順"), DELIVERY_NUMBER("納品番号順");
    private SortOrder(String desc) {
      this.desc = desc;
    }

    public final String desc;
    /**
     * Holds the desc of each constant, built from values() through Converter.
     */
    public static final String[] labels = new Converter<SortOrder, String>(String.class) {
      public String convert(SortOrder o) {
        return o.desc;
      }
    }.toTypedArray(SortOrder.values());

  }
  
  /**
   * Unlike the other setters, this resets even when the value is unchanged.
   */
  public void setSortOrder(SortOrder value) {
    sortOrder = value;
    reset();
  }

  public SortOrder getSortOrder() {
    return sortOrder;
  }

  
  /**
   * 得られるスロットの種別
   */
  public enum DisplayType {
    ORDER_ONLY ("発注済み・未仕入"),
    ORDER_BUYING ("発注済み・仕入済み"),
    BUYING_ONLY ("発注無し・仕入済み"),
    ALL ("すべて");
    
    private DisplayType(String desc) {
      this.desc = desc;
    }
    
    public final String desc;
    public static final String[] labels = new Converter<DisplayType, String>(String.class) {
      public String convert(DisplayType o) { return o.desc; }
    }.toTypedArray(DisplayType.values());
  }
  
  /** 対象とする仕入先を設定する。nullのときはすべての仕入先。モデルがリセットされる */
  public void setSupplier(Supplier supplier) {
    // Identity comparison: a different Supplier instance for the same record still triggers a
    // reset.
    if (this.supplier == supplier) return;
    this.supplier = supplier;
    reset();
  }
  
  /** 対象仕入先を取得する。nullはすべて */
  public Supplier getSupplier() {
    return supplier;
  }
  
  /**
   * 得られるスロットの種別を設定する。モデルがリセットされる。
   */
  public void setDisplayType(DisplayType displayType) {
    if (this.displayType == displayType) return;
    this.displayType = displayType;
    reset();
  }
  
  /** 得られるスロットの種別を取得する。 */
  public DisplayType getType() {
    return displayType;
  }
  
  /** 対象とする日数を設定する。モデルがリセットされる。 */
  public void setDayCount(int dayCount) {
    if (this.dayCount == dayCount) return;
    this.dayCount = dayCount;
    // Recomputed from the current date on each change, e.g. dayCount 7 gives seven days before
    // now.
    limitDate = new EDate();
    limitDate = limitDate.plusDays(-dayCount);
    reset();
  }

  /** 対象とする日数を取得する。 */
  public int getDayCount() {
    return dayCount;
  }

  /**
   * 読み込み済みのスロットを破棄する。次にアクセスされたときに読み込み直される。
   */
  public void reset() {
    this.slots = null;
  }

  /** スロットを読み込んで並べ替え、予約済みマークをつける。読み込み済みであれば何もしない */
  public void load() {
    // Lazy guard: only a prior reset() or the initial null state causes queries to run.
    if (slots != null) return;
    long startTime = System.currentTimeMillis();
    if (LOG10.isTraceEnabled()) {
      LOG10.trace("type " +displayType);
      LOG10.trace("limitDate " +limitDate);
    }
    // A HashSet drops duplicate slots by (orderId, buyingId) equality, so in ALL mode overlapping
    // query results keep one copy each.
    Set<Slot> set = new HashSet<Slot>();
    switch (displayType) {
      case ORDER_ONLY: {
        loadOrderOnly(set);
        break;
      }
      case ORDER_BUYING: {
        loadOrderBuying(set);
        break;
      }
      case BUYING_ONLY: {
        loadBuyingOnly(set);
        break;
      }
      // Any unlisted type falls through to loading all three kinds.
      default: 
      case ALL: {
        loadOrderOnly(set);
        loadOrderBuying(set);
        loadBuyingOnly(set);
        break;
      }
    }
    slots = set.toArray(new Slot[0]);
    
    // Default NORMAL ordering sorts on orderId, or on buyingId when there is no order. For
    // example, (order 5, buying 9) has key 5 and (null, buying 7) has key 7, so the first comes
    // first.
    Comparator<Slot> ordering = new Comparator<Slot>() {
      public int compare(Slot a, Slot b) {
        Long aId = a.orderId;
        if (aId == null) aId = a.buyingId;
        Long bId = b.orderId;
        if (bId == null) bId = b.buyingId;
        return aId.compareTo(bId);
      }
    };
    // Only DELIVERY_NUMBER replaces the comparator; NORMAL keeps the one above.
    switch (sortOrder) {
      case DELIVERY_NUMBER: {
        ordering = new Comparator<Slot>() {
          public int compare(Slot a, Slot b) {
            // Slots without a buying group have a null delivery number.
            String aDate = a.getDeliveryNumber();
            String bDate = b.getDeliveryNumber();
            
            // 一致
            if (aDate == null && bDate == null) return 0;
            // ないものは後ろ
            if (aDate != null && bDate != null) {
              try {
                // Numeric comparison when both parse, so "9" sorts before "10", whereas a string
                // comparison would put "10" first. If either fails to parse, the plain string
                // comparison is used.
                return Long.signum(Long.parseLong(aDate) - Long.parseLong(bDate));
              } catch(Exception ex) {
                return aDate.compareTo(bDate);
              }
            }
            // For example, a with null and b with "12" returns 1, placing a after b.
            if (bDate != null) return 1; 
            return -1;
          }
        };
      }
    }
    
    Arrays.sort(slots, ordering);
    // Needs slots already filled, so it must run after the array is built.
    setReservations();
    
    if (LOG10.isTraceEnabled()) {
      LOG10.trace("ensure end "+ (System.currentTimeMillis()-startTime));
    }
    // Dispatched only after sorting and marking, so listeners see the finished list; the event
    // object carries no data.
    dispatch(new DefaultOrderSlot());
  }

  /** 未仕入発注チェインを得る */
  private void loadOrderOnly(Set<Slot> set) {
    if (LOG10.isTraceEnabled()) LOG10.trace("getOrderOnly " +set.size());
    // Order groups whose buying is not fully completed, with no date limit. The supplier filter
    // goes through the joined order header.
    String sql = "select SGR.f_id from gs_supp_order_group SGR left outer join gs_supp_order SOR on SOR.f_id=sgr_supp_order_id where sgr_buying_completed<>"+CompletionMark.FULL.ordinal();
    if (supplier != null) {
      sql += " and sor_supplier_id="+supplier.f_id;
    }
    QueryResult qr = session.queryResult(sql);
    try {
      while(qr.next()) {
        Long orderGroupId = (Long)qr.getObject(0);
        set.add(new Slot(orderGroupId, null));
      }
    } finally {
      qr.close();
    }
  }

  /** 発注済み、既仕入チェインを得る */
  private void loadOrderBuying(Set<Slot> set) {
    if (LOG10.isTraceEnabled()) LOG10.trace("getOrderBuying " +set.size());
    // Trace rows dated on or after limitDate whose buying group is linked to an order group. The ?
    // is bound to limitDate on the query call below.
    String sql = "select SGR.f_id,SBP.f_id from gs_trace TRC left outer join gs_supp_buying_group SBP on sbp_trace_id=TRC.f_id left outer join gs_supp_order_group SGR on SGR.f_id=sbp_order_group_id left outer join gs_supp_order SOR on SOR.f_id=sgr_supp_order_id where SGR.f_id is not null and SBP.f_id is not null and ?<=trc_date";
    
    if (supplier != null) sql += " and sor_supplier_id="+supplier.f_id; 
    QueryResult qr = session.queryResult(sql, limitDate);
    try {
      while(qr.next()) {
        Long orderGroupId = (Long)qr.getObject(0);
        Long buyingGroupId = (Long)qr.getObject(1);
        set.add(new Slot(orderGroupId, buyingGroupId));
      }
    } finally {
      qr.close();
    }
  }

  /** 発注無し、既仕入チェインを得る */
  private void loadBuyingOnly(Set<Slot> set) {
    if (LOG10.isTraceEnabled()) LOG10.trace("getBuyingOnly " +set.size());
    // Buying groups with no order group, filtered by the buying group's own supplier column rather
    // than an order header.
    String sql = "select SBP.f_id from gs_trace TRC left outer join gs_supp_buying_group SBP on sbp_trace_id=TRC.f_id where SBP.f_id is not null and sbp_order_group_id is null and ?<=trc_date";
    if (supplier != null) {
      sql += " and sbp_supplier_id="+supplier.f_id; 
    }
    
    QueryResult qr = session.queryResult(sql, limitDate);

    try {
      while(qr.next()) {
        Long buyingGroupId = (Long)qr.getObject(0);
        set.add(new Slot(null, buyingGroupId));
      }
    } finally {
      qr.close();
    }
  }

  /**
   * 既に予約されているチェインを設定する。
   */
  private void setReservations() {
    // Grouping yields each order group id referenced by customer order chains once.
    String sql = "select SGR.f_id from gs_cust_order_chain COC left outer join gs_supp_order_goods SOG on SOG.f_id=coc_supp_order_goods_id left outer join gs_supp_order_group SGR on SGR.f_id=sog_order_group_id group by SGR.f_id";
    Set<Long> allGroups = session.querySet(sql);
    if (LOG10.isTraceEnabled()) LOG10.trace("setReservation allGroupIds:" +allGroups.size());
    // 全スロットを走査し、発注グループが予約済み一覧にあるものにつき予約済みマークをつける
    for (Slot slot: slots) {
      if (slot.orderId != null && allGroups.contains(slot.orderId)) slot.reserved = true;
    }
  }

  /** 件数を取得する */
  public int size() {
    // Both accessors trigger load(), so they may run queries. getSlot with an index outside
    // 0..size()-1 throws ArrayIndexOutOfBoundsException.
    load();
    return slots.length;
  }

  /** チェインを取得する */
  public Slot getSlot(int num) {
    load();
    return slots[num];
  }

  
  /**
   * 基底クラス
   */
  public class SlotBase {

  }

  /**
   * デフォルトスロット
   * 読み込み完了時にイベントをディスパッチするときに渡すオブジェクト。
   * 
   */
  public class DefaultOrderSlot extends SlotBase {
    
  }

  /**
   * 発注スロット。発注グループと仕入グループに対応。
   */
  public class Slot {
    /**
     * At least one id must be non-null; the assert checks this only when assertions are enabled.
     */
    private Slot(Long orderId, Long buyingId) {
      assert(orderId != null || buyingId != null);
      this.orderId = orderId;
      this.buyingId = buyingId;
    }

    /** 仕入先を取得する。発注グループ、仕入グループどちらかがnullでないことが保証されている */
    public Supplier getSupplier() {
      // Prefers the supplier from the order group's order header, falling back to the buying
      // group's supplier.
      OrderGroup og = getOrderGroup();
      if (og != null) return og.getSuppOrder().getSupplier();
      return getBuyingGroup().getSupplier();
    }

    /** 発注グループを取得する。発注なしであればnull */
    public OrderGroup getOrderGroup() {
      if (orderId == null) return null;
      // Looked up through the session's store on every call; the slot itself keeps only the id.
      final OrderGroup.OrderGroupStore store = (OrderGroup.OrderGroupStore) session
          .getRelated(OrderGroup.class);
      return store.findById(orderId);
    }

    /** 仕入グループを取得する。仕入なしであればnull */
    public BuyingGroup getBuyingGroup() {
      if (buyingId == null) return null;
      BuyingGroup.BuyingGroupStore store = (BuyingGroup.BuyingGroupStore)session.getRelated(BuyingGroup.class);
      return store.findById(buyingId);
    }

    /** 納品番号を取得する。仕入グループがnullなら不明*/
    public String getDeliveryNumber() {
      BuyingGroup bg = getBuyingGroup();
      if (bg == null) return null;
      return bg.sbp_delivery_number;
    }
    
    /** 予約済みかどうかを得る。 */
    public boolean isReserved() {
      return reserved;
    }

    /** スロットの種別を得る */
    public DisplayType getType() {
      // Both ids give ORDER_BUYING, order only gives ORDER_ONLY, buying only gives BUYING_ONLY.
      // The ALL value is never returned.
      if (orderId != null) {
        if (buyingId != null) return DisplayType.ORDER_BUYING;
        return DisplayType.ORDER_ONLY;
      } else {
        if (buyingId != null) return DisplayType.BUYING_ONLY;
      }
      assert false;
      return null;
    }

    
    public boolean equals(Object o) {
      if (!(o instanceof Slot)) return false;
      Slot a = (Slot)o;
      // Equality uses both ids and ignores reserved, which makes set deduplication in load() work.
      if (ObjectUtil.equals(orderId, a.orderId) && ObjectUtil.equals(buyingId, a.buyingId)) return true;
      return false;
    }
    
    /**
     * Summing the ids' hashes keeps this consistent with equals. For example, (5, null) and (null,
     * 5) share a hash but are not equal.
     */
    public int hashCode() {
      int r = 0;
      if (orderId != null) r += orderId.hashCode();
      if (buyingId != null) r += buyingId.hashCode();
      return r;
    }
    
    Long orderId;
    Long buyingId;
    /**
     * Set only by setReservations during load(); a reload builds fresh slots that start false.
     */
    boolean reserved;
  }

  /**
   * 対象とする仕入先 1.nullではすべての仕入先となる。 2.変更されるとモデルがリセットされる。
   */
  private Supplier supplier;

  /**
   * 得られるスロットの種別。変更されるとモデルがリセットされる。
   */
  private DisplayType displayType = DisplayType.ORDER_ONLY;

  /**
   * 対象とする日数。変更されるとモデルがリセットされる。
   */
  private int dayCount = 30;

  /** 対象とする日数で絞り込むのに使用する日付 */
  private EDate limitDate;
  
  
  /**
   * リストをロードするときに使用するセッション。
   */
  private Session session;

  /**
   * 読み込まれたスロット。未読み込みであればnull
   */
  private Slot[] slots;
  
  /** ソートオーダ */
  private SortOrder sortOrder = SortOrder.NORMAL;
}
