/*
 * Compares the goods inventory on two dates and lists the goods whose quantity differs, for
 * showing in a table, a summary line and a chart. load reads both inventory snapshots, the
 * inventory moves with no source or no destination between them, the goods with underflow records
 * and the goods with valid stocktake data, then calls rebuildSlots. rebuildSlots picks goods IDs
 * by the DiffFilter, optionally keeps only changed slots, keeps goods under the chosen class nodes
 * and loads their selling prices. GoodsSlot is an inner class that reads those shared maps for its
 * quantities and prices. Date setters clear the loaded state, so load must run again after them;
 * filter, onlyChanged and nodes setters rebuild at once when loaded.
 */
package com.cm55.gs.bl.inventory;

import com.cm55.gs.bl.chart.Domain;
import com.cm55.gs.bl.chart.ValueDef;
import com.cm55.gs.bl.chart.ValueDefSet;
import com.cm55.gs.bl.chart.ValueModel;
import com.cm55.gs.db.permission.AccessControl;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceState;
import com.cm55.gs.db.inventory.GoodsInvRecord;
import com.cm55.gs.db.inventory.InventoryData;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 日付間の在庫差分を抽出し、表示項目とする。
 */
public class StockDiff {
  
  final private static Logger log = LoggerFactory.getLogger(StockDiff.class);
  
  // 【日付間での差分】
  private Session session;
  
  /**
   * The session serves the inventory store, the move, underflow and stocktake queries, goods
   * lookups and selling prices.
   */
  public StockDiff(Session session) {
    this.session = session;
  }
  
  /**
   * Guards every reader: while false, size returns 0, getSlot null, getGoodsIds an empty array and
   * getSummary an empty string, and setters skip rebuilding.
   */
  private boolean loaded = false;
    
  /**
   * 対象日１
   */
  private EDate fromDate = new EDate().plusDays(-1);
  
  public EDate getFromDate() {
    return fromDate;
  }
  /**
   * Null is rejected here, so load can compare and shift the dates without checks.
   */
  public void setFromDate(EDate fromDate) {
    if (fromDate == null) throw new NullPointerException();
    this.fromDate = fromDate;
    loaded = false;
  }
  
  /**
   * 対象日２  
   */  
  private EDate toDate = new EDate();
  
  public EDate getToDate() {
    return toDate;
  }
  public void setToDate(EDate toDate) {
    if (toDate == null) throw new NullPointerException();
    this.toDate = toDate;
    loaded = false;
  }
  
  // 対象日１の商品在庫マップ
  private Map<Long, InventoryData.GoodsInv> fromGoodsMap;
  
  // 移動データ
  private Map<Long, GsQuantity> movedMap;
  
  // 対象日２の商品在庫マップ
  private Map<Long, InventoryData.GoodsInv> toGoodsMap;
  
  // 商品ごとの売価
  private Map<Long, GsPrice> priceMap;
    
  // アンダーフローの対象となっているgoodsIdセット
  private Set<Long> underflowSet;

  // 棚卸された対象となっているgoodsIdセット
  private Set<Long> stocktakeSet;
  
  /**
   * 日付間データのロード。
   * ロードすると同時に棚卸結果も取得する。
   */
  public void load(ProgressInfo progRoot) {
    // A ProgressInfo with no listener lets the later addChild and done calls run unchanged.
    if (progRoot == null) progRoot = new ProgressInfo();  // null可。但し進捗無し。
    
    // Cleared first so that if any step below throws, the object reads as not loaded rather than
    // exposing half-replaced maps.
    loaded = false;

    // Three child steps: reading date one, reading date two, and extracting.
    final var progArray = progRoot.addChild(null, 3);
    
    final var logStore = (GoodsInvRecord.GoodsInvRecordStore) session.getRelated(GoodsInvRecord.class);
    
    // Equal dates are rejected too, so date one must be strictly earlier than date two.
    if (fromDate.compareTo(toDate) >= 0) {
      throw new IllegalStateException("対象日１＜対象日２でなくてはいけません");
    }
 
    var counter = progArray.addChild("対象１データ取得", 1);
    // A missing day record for date one aborts the load with IllegalStateException.
    var fromData = logStore.loadDayData(fromDate);
    if (fromData == null) {
      throw new IllegalStateException(fromDate + " の在庫記録が存在しません");
    }
    fromGoodsMap = fromData.goodsMap;
    counter.done();
    
    counter = progArray.addChild("対象２データ取得", 1);
    // When date two is today, the current goods inventory is read instead of a day record.
    if (toDate.equals(new EDate())) {
      toGoodsMap = logStore.loadGoodsInventory().goodsMap;
    } else {
      var toData = logStore.loadDayData(toDate); 
      if (toData == null) {
        throw new IllegalStateException(toDate + " の在庫記録が存在しません");
      }
      toGoodsMap = toData.goodsMap;
    }
    counter.done();

    
    // Both bounds are built from the day after each date. For date one the 10th and date two the
    // 12th, moves are read from a timestamp built from the 11th through one built from the 13th.
    var startTime = new ETimestamp(fromDate.plusDays(1));
    var endTime = new ETimestamp(toDate.plusDays(1));
    if (log.isTraceEnabled()) {
      log.trace("start " + startTime + " end " + endTime);
    }
    
    // Only moves with a null source or a null destination depot are read, that is, goods entering
    // or leaving from outside the depots.
    var qr = session.queryResult("select ivm_src_depot_id, ivm_dst_depot_id, ivm_goods_id, ivm_quantity"
    + " from gs_inventory_move where"
    + " (ivm_timestamp between ? and ?)"
    + " and (ivm_src_depot_id is null or ivm_dst_depot_id is null)", startTime,  endTime);
    
    // Sums moves per goods ID with a sign. A move out of 3 (source set) gives -3, then a move in
    // of 5 (destination set) gives +2.
    movedMap = new HashMap<>();
    try {
      while (qr.next()) {
        Long src = (Long)qr.getObject(0);
        Long dst = (Long)qr.getObject(1);
        Long goodsId = (Long)qr.getObject(2);
        GsQuantity moved = new GsQuantity(qr.getNumber(3));
        
        GsQuantity quantity = movedMap.get(goodsId);
        if (quantity == null) {
          quantity = GsQuantity.ZERO;
        }
        
        // A row with both depots null changes nothing but still records a zero entry for the
        // goods.
        if (src != null) quantity = quantity.subtract(moved);
        if (dst != null) quantity = quantity.add(moved);
        
        movedMap.put(goodsId, quantity);
      }
    } finally {
      qr.close();
    }
     
    // Collects goods whose underflow trace date lies from the day after date one through date two,
    // with a non-zero total flow.
    underflowSet = new HashSet<>();
    qr = session.queryResult(
      "select iuf_goods_id from gs_inv_underflow IUF" +
      " left outer join gs_trace TRC on iuf_trace_id=TRC.f_id" +
      " where (trc_date between ? and ?)" +      
      " and iuf_total_flow <> 0", fromDate.plusDays(1), toDate);
    try {
      while (qr.next()) {
        underflowSet.add((Long)qr.getObject(0));
      }
    } finally {
      qr.close();
    }    
    
    // group by yields each stocktaken goods ID once, within the same time window as the moves.
    stocktakeSet = session.querySet(
      "select std_goods_id from gs_stocktake_data"
      + " where (std_timestamp between ? and ?)"
      + " and std_valid=1"
      + " group by std_goods_id", startTime, endTime);
    // Drops a null ID that a row with no goods ID would add, so hasStocktake only matches real
    // goods.
    stocktakeSet.remove(null);
    
    // Set before rebuildSlots, since rebuildSlots returns an empty result while not loaded.
    loaded = true;

    counter = progArray.addChild("抽出", 1);
    rebuildSlots(); 
    counter.done();
    progRoot.done();
  }
  
  // ---------------------------------------------------------
  // 表示項目
  // ---------------------------------------------------------
  
  private GoodsSlot[] slots;
  
  /**
   * Default filter selects every goods whose quantity differs.
   */
  private DiffFilter filter = DiffFilter.ALL;

  /**
   * When true, slots whose quantity difference is fully explained by moves are dropped.
   */
  private boolean onlyChanged = true;
  
  /**
   * Null or empty nodes make rebuildSlots produce no slots.
   */
  private ClassTree.Node nodes[];
  
  /**
   * 差分フィルタを得る
   * @return 差分フィルタ
   */
  public DiffFilter getFilter() {
    return filter;
  }
  /**
   * 差分フィルタを設定する
   * @param filter 差分フィルタ
   */
  public void setFilter(DiffFilter filter) {
    // Before load, only the value is stored; load applies it.
    this.filter = filter;
    if (loaded) rebuildSlots();
  }
  
  public boolean isOnlyChanged() {
    return onlyChanged;
  }
  
  public void setOnlyChanged(boolean onlyChanged) {
    this.onlyChanged = onlyChanged;
    if (loaded) rebuildSlots();
  }

  /**
   * 種類を絞り込むためのノード情報
   * @return 種類ノード。＜br＞
   * 空またはnullの場合は抽出結果が空となる。
   */
  public ClassTree.Node[] getNodes() {
    return nodes;
  }
  
  public void setNodes(ClassTree.Node nodes[]) {
    this.nodes = nodes;
    if (loaded) rebuildSlots();
  }

  /**
   * 差分フィルタ。抽出条件となる。
   *
   */
  public static enum DiffFilter {
    /** 数量が異なるもの全て */
    ALL("数量が異なるものすべて"),
    /** 減少した商品のみ */
    DECREASED("減少した商品のみ"),
    /** 増加した商品のみ */
    INCREASED("増加した商品のみ"),
    /** 消滅した商品のみ */
    DISAPPEAR("消滅した商品のみ"),
    /** 出現した商品のみ */
    APPEAR("出現した商品のみ"),
    /** 継続し、数量が異なるもの */
    DIFFER("継続し、数量が異なるもの");
    public final String desc;
    /**
     * Built from values(), so each description's index equals the constant's ordinal, which suits
     * a choice list.
     */
    public final static String[] DESCRIPTIONS = new Converter<DiffFilter, String>(String.class) {
      @Override public String convert(DiffFilter kind) {
          return kind.desc;
        }
    }.toTypedArray(DiffFilter.values());
    DiffFilter(String desc) {
      this.desc = desc;
    }
  }

  public int size() {
    if (!loaded) return 0;
    return slots.length;
  }
  /**
   * Throws ArrayIndexOutOfBoundsException for a row outside zero to size minus one once loaded.
   */
  public GoodsSlot getSlot(int row) {
    if (!loaded) return null;
    return slots[row];
  }
  
  /**
   * Linear search over the current slots; returns -1 when absent or not loaded.
   */
  public int indexOfGoods(Long goodsId) {
    int count = size();
    for (var i = 0; i < count; i++) {
      if (slots[i].goodsId.equals(goodsId)) return i;
    }
    return -1;
  }
  
  public Long[] getGoodsIds() {
    if (!loaded) return new Long[0];
    return new Converter<GoodsSlot, Long>(Long.class) {
      @Override public Long convert(GoodsSlot slot) {return slot.goodsId;};
    }.toTypedArray(slots);
  }
  
  /**
   * Rebuilds slots from the loaded maps and the current filter, onlyChanged and nodes; also
   * replaces priceMap, which getSellingDiff reads.
   */
  private void rebuildSlots() {
    if (!loaded || nodes == null || nodes.length == 0) {
      slots = new GoodsSlot[0];
      return; 
    }
    
    // 消滅商品のIDセット
    var disappearedSet = new HashSet<Long>(fromGoodsMap.keySet());
    disappearedSet.removeAll(toGoodsMap.keySet());
    
    // 出現商品のIDセット
    var appearedSet = new HashSet<Long>(toGoodsMap.keySet());
    appearedSet.removeAll(fromGoodsMap.keySet());
    
    // 継続商品のIDセット
    var continuedSet = new HashSet<Long>(fromGoodsMap.keySet());
    continuedSet.retainAll(toGoodsMap.keySet());

    // 継続商品のうち、有意数量が同じものは除外
    for (Long goodsId: continuedSet.toArray(new Long[0])) {
      // Continued goods keep only those whose quantities differ by hasSameSignificant; the loop
      // runs over a copied array so removing from the set is allowed.
      if (fromGoodsMap.get(goodsId).quantity.hasSameSignificant(toGoodsMap.get(goodsId).quantity)) {
        continuedSet.remove(goodsId);
      }
    }
    
    // slot対象商品IDの算出
    var result = new HashSet<Long>();
    
    // DISAPPEAR, APPEAR and DIFFER take one set each; DECREASED and INCREASED add the matching
    // direction of continued goods to disappeared or appeared goods.
    switch (filter) {
      case ALL: {
        result.addAll(disappearedSet);
        result.addAll(appearedSet);
        result.addAll(continuedSet);
        break;
      } case DECREASED: {
        // 消滅商品は全件対象
        result.addAll(disappearedSet);
        
        // 継続のうち、差がマイナスになるもののみ対象
        for (Long goodsId: continuedSet) {
          // From greater than to means a decrease, for example 10 on date one and 7 on date two.
          if (fromGoodsMap.get(goodsId).quantity.compareTo(toGoodsMap.get(goodsId).quantity) > 0) {
            result.add(goodsId);
          }
        }
        break;
      } case INCREASED: {
        // 出現商品は全件対象
        result.addAll(appearedSet);
        
        // 継続のうち、差がプラスになるもののみ対象
        for (Long goodsId: continuedSet) {
          // From less than to means an increase.
          if (fromGoodsMap.get(goodsId).quantity.compareTo(toGoodsMap.get(goodsId).quantity) < 0) {
            result.add(goodsId);
          }
        }
        break;
      } case DISAPPEAR: {
        // 消滅商品のみ
        result.addAll(disappearedSet);
        break;
      } case APPEAR: {
        // 出現商品のみ
        result.addAll(appearedSet);
        break;
      } case DIFFER: {
        // 継続し、数量が異なる商品
        result.addAll(continuedSet);
        break;
      } default: assert false;
    }
    
    // Each new GoodsSlot computes its cost differences in its constructor, so the maps must be
    // loaded before this point.
    this.slots = new Converter<Long, GoodsSlot>(GoodsSlot.class) {
      @Override public GoodsSlot convert(Long src) {
        return new GoodsSlot(src); 
      }
    }.toTypedArray(result.toArray(new Long[0]));
    
    // 差分が発生したslotのみ抽出
    if (onlyChanged) {
      // A slot counts as changed when the inventory difference and the move total are not
      // significantly the same.
      List<GoodsSlot> list = new ArrayList<>();
      for (GoodsSlot slot: slots) {
        if (slot.isChanged()) {
          list.add(slot);
        }
      }
      this.slots = list.toArray(new GoodsSlot[0]);
    }
    
    // 含まれるgoodsIds
    Set<Long> goodsIds = new HashSet<>(slots.length);
    // These IDs, taken before the node filter, are the ones whose selling prices are loaded below.
    for (GoodsSlot slot: slots) {goodsIds.add(slot.goodsId);}
  
    // 種類ツリーの対象外のslotを除去
    Set<Long> nodeIds = new HashSet<Long>();
    // Union of all IDs under every chosen node; a slot outside it is removed.
    for (ClassTree.Node node: nodes) {
      nodeIds.addAll(node.collectAllIds());
    }
    
    List<GoodsSlot> list = new ArrayList<>();
    for (GoodsSlot slot: slots) {
      if (nodeIds.contains(slot.goodsId)) {list.add(slot);}
    }
    slots = list.toArray(new GoodsSlot[0]);
    
    // 売価の取得
    var priceStore = (PriceState.PriceStateStore) session.getRelated(PriceState.class);
    // Goods with no price in the result get a selling difference of zero.
    priceMap = priceStore.loadPrices(goodsIds);
  } 

  /**
   * 簡単なサマリー(集計)情報を得る。
   * @return サマリー文字列
   */
  public String getSummary() {
    // Totals are taken over the current, filtered slots.
    if (!loaded) return "";
    
    StringBuilder buf = new StringBuilder();
    // Count, then net quantity, then selling difference; cost totals are appended only with cost
    // permission.
    buf.append(slots.length + " 件");
    
    var qtyTotal = GsQuantity.ZERO;
    for (var slot: slots) {
      qtyTotal = qtyTotal.add(slot.getNetQuantity());
    }
    buf.append("　　正味差異個数：" + qtyTotal);
    
    GsPrice total = GsPrice.ZERO;
    for (var slot: slots) {
      total = total.add(slot.getSellingDiff());
    }
    buf.append("　　正味売価(別)差額 ［ " + total.roundToMoney() + "]");
    
    // Cost totals sum the net body, tax and carfare of every slot and round each to money.
    var accessCost = AccessControl.hasPermission(AccessControl.COST);
    if (accessCost) {
      GsPrice purityBodyTotal = GsPrice.ZERO;
      GsPrice purityTaxTotal = GsPrice.ZERO;
      GsPrice purityCarfareTotal = GsPrice.ZERO;
      for (var slot: slots) {
        purityBodyTotal = purityBodyTotal.add(slot.purityBody);
        purityTaxTotal = purityTaxTotal.add(slot.purityTax);
        purityCarfareTotal = purityCarfareTotal.add(slot.purityCarfare);
      }
      
      buf.append("　　正味原価(別)差額 ［ ");
      buf.append("本体価格：" + purityBodyTotal.roundToMoney());
      buf.append("　税額：" + purityTaxTotal.roundToMoney());
      buf.append("　運賃(込)："+ purityCarfareTotal.roundToMoney() + " ］");
    }
    
    return buf.toString();
  }
  
  /**
   * 表示用のチャートモデルを作成する。
   * @return チャートモデル。該当が無い場合はnull
   */
  public ValueModel<String, String> createSampleChartModel() {
    if (log.isTraceEnabled()) log.trace("getSampleChartModel " + filter);
    // Returns null when not loaded or when no slot survived the filters.
    if (size() == 0) return null;
    
    var accessCost = AccessControl.hasPermission(AccessControl.COST);

    var domain = new Domain<String> ("差異値", new String[] {
      "差異値"
    });
    
    // 原価
    var costValueDef = new ValueDef("原価(別)");
    
    // 個数
    var quantityValueDef = new ValueDef("個数");

    // 売価
    var sellingValueDef = new ValueDef("売価(別)");
    
    // The cost series is added only for users with cost permission, so the chart has two or three
    // value series.
    ValueDefSet valueDefs;
    if (accessCost) {
      valueDefs = new ValueDefSet(sellingValueDef, quantityValueDef, costValueDef);
    } else {
      valueDefs = new ValueDefSet(sellingValueDef, quantityValueDef);
    }
    ValueModel<String, String> model = new ValueModel<>("差異グラフ", domain, valueDefs);
    
    // GoodsIdからの逆引きマップを作成
    var slotMap = new HashMap<Long/*goodsId*/, GoodsSlot>();
    // Maps each goods ID to its slot so each class child can total its own goods.
    for (var i=size()-1; i>=0; i--) {
      var slot = getSlot(i);
      slotMap.put(slot.goodsId, slot);
    }
    
    var sampleRow = 0;
    // One chart row per child of each chosen node that holds at least one slot; children without
    // slots are skipped and take no row.
    for (ClassTree.Node targetNode: nodes) {
      for (ClassTree.Node child: targetNode.getChildArray()) {
        // A goods under several children is counted in each of them.
        Set<Long> goodsIds = new HashSet<Long>(child.collectAllIds());
        goodsIds.retainAll(slotMap.keySet());
        if (goodsIds.size() == 0) continue;
        
        model.setSample(sampleRow,  child.getName());
        var purityTotal = GsPrice.ZERO;
        var purityNet = GsQuantity.ZERO;
        var diffSelling = GsPrice.ZERO;

        for (var goodsId: goodsIds) {
          var slot = slotMap.get(goodsId);
          purityTotal = purityTotal.add(slot.getPurityTotal());
          purityNet = purityNet.add(slot.getNetQuantity());
          diffSelling = diffSelling.add(slot.getSellingDiff());
        }
        // All values go into the single domain column 0, the one named in the domain above.
        model.setCellValue(sampleRow, 0, sellingValueDef, diffSelling.getNumber().doubleValue());
        model.setCellValue(sampleRow, 0, quantityValueDef, purityNet.getNumber().doubleValue());
        if (accessCost) {
          // 原価は「正味」でマイナス発生の可能性有り。
          model.setCellValue(sampleRow, 0, costValueDef, purityTotal.getNumber().doubleValue());
        }
          
        sampleRow++;
      }
    }
    return model;
  }
  
  // ---------------------------------------------------------
  // 抽出後の商品情報
  // ---------------------------------------------------------
  public class GoodsSlot {
    
    /**
     * Key into fromGoodsMap, toGoodsMap, movedMap, priceMap, underflowSet and stocktakeSet.
     */
    private Long goodsId;

    /**
     * Date two value minus date one value, computed once by initPrices.
     */
    private GsPrice bodyDiff;
    private GsPrice taxDiff;
    private GsPrice carfareDiff;

    // 正味の金額
    private GsPrice purityBody;
    /**
     * Net cost differences: the value difference minus the estimated value of the moves.
     */
    private GsPrice purityTax;
    private GsPrice purityCarfare;

    /**
     * Prices are computed here, so later changes to the maps do not update them.
     */
    private GoodsSlot(Long goodsId) {
      this.goodsId = goodsId;
      initPrices();
    }
    
    public Goods getGoods() {
      return session.getById(goodsId);
    }
    
    public GsQuantity getFromQuantity() {
      var goodsInv = fromGoodsMap.get(goodsId);
      if (goodsInv != null) {
        return goodsInv.quantity;  
      } 
      return GsQuantity.ZERO;
    }
    
    public GsQuantity getToQuantity() {
      var goodsInv = toGoodsMap.get(goodsId);
      if (goodsInv != null) {
        return goodsInv.quantity; 
      }
      return GsQuantity.ZERO;  
    }
    
    /**
     * A goods missing on a date counts as zero, so a disappeared goods with 10 gives -10.
     */
    public GsQuantity getDiffQuantity() {
      return getToQuantity().subtract(getFromQuantity());
    }
    
    /**
     * Selling price times net quantity, so moved goods add no selling difference.
     */
    public GsPrice getSellingDiff() {
      var price = priceMap.get(goodsId);
      if (price == null) return GsPrice.ZERO; 
      return price.multiplyBy(getNetQuantity());
    }
    
    public GsQuantity getMovedQuantity() {
      var value = movedMap.get(goodsId);
      if (value == null) return GsQuantity.ZERO;
      return value;
    }

    /**
     * Difference less moves: from 10, to 7 and moves -2 give -3 minus -2, that is -1.
     */
    public GsQuantity getNetQuantity() {
      return getDiffQuantity().subtract(getMovedQuantity());
    }

    /**
     * Changed when the net quantity is not zero at the significant precision.
     */
    public boolean isChanged() {
      return !getDiffQuantity().hasSameSignificant(getMovedQuantity());
    }

    public boolean hasUnderflow() {
      return underflowSet.contains(goodsId);
    }

    public boolean hasStocktake() {
      return stocktakeSet.contains(goodsId);
    }
    
    /**
     * Values the moves at an average unit cost taken over both dates combined.
     */
    private void initPrices() {
      bodyDiff = GsPrice.ZERO;
      taxDiff = GsPrice.ZERO;
      carfareDiff = GsPrice.ZERO;
      
      GsPrice movedBody = GsPrice.ZERO;
      GsPrice movedTax = GsPrice.ZERO;
      GsPrice movedCarfare = GsPrice.ZERO;
      
      GsPrice averageBody = GsPrice.ZERO;
      GsPrice averageTax = GsPrice.ZERO;
      GsPrice averageCarfare = GsPrice.ZERO;
      GsQuantity averageQuantity = GsQuantity.ZERO;

      // Each date adds to the difference with its own sign but adds positively to the average
      // totals.
      InventoryData.GoodsInv to = toGoodsMap.get(goodsId);
      if (to != null) {
        bodyDiff    = bodyDiff.add(to.bodyPrice);
        taxDiff     = taxDiff.add(to.taxPrice);
        carfareDiff = carfareDiff.add(to.carfare);
        averageBody = averageBody.add(to.bodyPrice);
        averageTax = averageTax.add(to.taxPrice);
        averageCarfare = averageCarfare.add(to.carfare);
        averageQuantity = averageQuantity.add(to.quantity);
      }
      
      InventoryData.GoodsInv from = fromGoodsMap.get(goodsId);
      if (from != null) {
        bodyDiff    = bodyDiff.subtract(from.bodyPrice);
        taxDiff     = taxDiff.subtract(from.taxPrice);
        carfareDiff = carfareDiff.subtract(from.carfare);
        averageBody = averageBody.add(from.bodyPrice);
        averageTax = averageTax.add(from.taxPrice);
        averageCarfare = averageCarfare.add(from.carfare);
        averageQuantity = averageQuantity.add(from.quantity);
      }
      
      // Example: date two body 700 for 7, date one body 1000 for 10 gives an average of 1700 over
      // 17, that is 100 per unit.
      averageBody = averageBody.divideBy(averageQuantity);
      averageTax = averageTax.divideBy(averageQuantity);
      averageCarfare = averageCarfare.divideBy(averageQuantity);
      
      // With moves of -2 the moved body is -200, so against a body difference of -300 the net body
      // is -100.
      var movedQuantity = movedMap.get(goodsId);
      if (movedQuantity != null) {
        movedBody    = movedBody.add(averageBody.multiplyBy(movedQuantity));
        movedTax     = movedTax.add(averageTax.multiplyBy(movedQuantity));
        movedCarfare = movedCarfare.add(averageCarfare.multiplyBy(movedQuantity));
      }
      purityBody    = bodyDiff.subtract(movedBody);
      purityTax     = taxDiff.subtract(movedTax);
      purityCarfare = carfareDiff.subtract(movedCarfare);      
    }
    
    /**
     * Returns the net body amount, which the chart uses as its cost series.
     */
    public GsPrice getPurityTotal() {
      return purityBody;
    }
  }

}
