/*
 * Builds a validity report for one stocktake action from all of its data records that carry a
 * goods id. The records are grouped by depot and then by goods, and each group keeps its earliest
 * and latest timestamp and its location numbers. Each group is then checked against inventory
 * moves in that time window that involve that depot, and the group is invalid if any such move
 * exists. Afterwards, finish is meant for a report with no invalid depots, and createNextAction
 * for one with some. Both first mark the data of valid goods as valid.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.inventory.InventoryMove;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.EDate;
import com.cm55.util.ETimestamp;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 棚卸におけるデータ整合性チェック結果、または登録或いは修正データの性状を表す。
 */
public class ActionReport {
  private static final Logger log = LoggerFactory.getLogger(ActionReport.class);

  /**
   * This is the action record's own session, so every query and write here shares its connection
   * and transaction state.
   */
  protected Session session;
  protected StocktakeAction action;
  
  /**
   * 本処理のデータをデポ毎に集計した配列
   */
  public DepotReport[] depotReports;
  
  /**
   * データ矛盾が発生したデポの数
   */
  public int invalidDepotCount;
  
  /**
   * 無効データの商品Idセット
   */
  public Set<Long> invalidGoodsIds; 
  
  /**
   * All the work happens in this constructor: loading, grouping, validation through DepotReport,
   * and the invalid totals. A null progRoot is replaced by a detached ProgressInfo, so callers may
   * pass null.
   */
  ActionReport(StocktakeAction action, ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    
    if (log.isTraceEnabled()) log.trace("ActionReport constructor");
    
    this.action = action;
    
    // 処理レコードと同じセッションを得る。
    this.session = action.getSession();
    
    // 進捗を４分割して報告する
    ProgressInfo progArray = progRoot.addChild(null, 4);
    
    // このレコードの処理におけるデータ
    StocktakeData.StocktakeDataStore dataStore = (StocktakeData.StocktakeDataStore) session.getStore(StocktakeData.class);
    
    // デポ毎の仕分け用
    DepotMap depotMap = new DepotMap();

    // このレコードに該当するデータ
    StocktakeData[] allData = dataStore.getWhere(progArray.addChild("\u5168\u30c7\u30fc\u30bf\u53d6\u5f97", 1),
      "std_action_id="+action.f_id+" and std_goods_id is not null");
    
    // The counter is sized to the record count and is incremented once per record.
    ProgressInfo mapCounter = progArray.addChild("\u30de\u30c3\u30d7\u767b\u9332", allData.length);
    for (StocktakeData data: allData) {
      
      // getGoods() is not null here because the query above excludes records whose goods id is
      // null.
      if (log.isTraceEnabled()) log.trace("StocktakeData depot:"+data.std_depot_no+", loc:"+data.std_loc_no
        +", goods:"+(data.getGoods().getFullName())+", time:"+data.std_timestamp);
      // Example: (depot 1, goods 10, 09:00), (depot 1, goods 10, 09:30) and (depot 2, goods 10,
      // 09:10) give two GoodsReports. Depot 1 spans 09:00–09:30 and depot 2 spans 09:10–09:10, so
      // the same goods is validated separately in each depot.
      depotMap.getOrCreateDepot(data.std_depot_no).getOrCreateGoods(data.std_goods_id)
        .addRecord(data.std_loc_no, data.std_timestamp);

      mapCounter.inc();
    }
    mapCounter.done();
    
    // デポ毎の配列を作成
    ProgressInfo depotProg = progArray.addChild("\u30c7\u30dd\u914d\u5217\u4f5c\u6210", 1);
    // Building the DepotReports runs validate on every GoodsReport, so all inventory move queries
    // happen inside this call.
    depotReports = depotMap.toDepotReports(depotProg);
    depotProg.done();

    if (log.isTraceEnabled()) {
      for (DepotReport depot: depotReports) {
        log.trace("DepotReport depotNo:"+depot.depotNo);
        for (GoodsReport goods: depot.goodsReports) {
          log.trace("  "+goods.toString());
        }
      }
    }
    
    // 矛盾のあるデポ数を得る。
    ProgressInfo counter = progArray.addChild("\u7121\u52b9\u30c7\u30dd\u6570", 1);
    
    invalidGoodsIds = new HashSet<>();
    
    // A depot counts as invalid if it has at least one invalid goods. Because the merged set
    // removes duplicates, a goods that is invalid in two depots adds two to invalidDepotCount but
    // appears once in invalidGoodsIds.
    for (DepotReport depot: depotReports) {
      Set<Long> depotInvalids = depot.invalidGoodsIds;
      if (depotInvalids.size()>0) invalidDepotCount++;
      invalidGoodsIds.addAll(depotInvalids);
    }
    counter.done();

    progRoot.done();
  }
  
  /**
   * 本処理を終了し、棚卸のステータスをREADYへ更新する。
   */
  public void finish(ProgressInfo progRoot) {
    // Precondition: this is only for a report without conflicts. The assert is checked only when
    // assertions are enabled.
    assert invalidDepotCount == 0;
    
    if (progRoot == null) progRoot = new ProgressInfo();
    
    // 仕事は２分
    ProgressInfo progArray = progRoot.addChild(null, 2);

    // トランザクションを開始
    Transaction savept = session.setSavePoint();
    // Marking data valid and updating the stocktake share one savepoint, so both are committed
    // together.
    try {
      
      // 処理内容修正を反映
      reflectToActionData(progArray.addChild("\u68da\u5378\u30c7\u30fc\u30bf\u7de8\u6210", 1));
      
      // 棚卸を読み込み、更新する。
      Stocktake stocktake = action.getAction();
      // The end date is set to today, the state becomes READY, and stt_executing is cleared before
      // the stocktake is written.
      stocktake.stt_end_date = new EDate();
      stocktake.setState(Stocktake.StocktakeState.READY);
      stocktake.stt_executing = null;
      stocktake.write(null);
      
      savept.commit();
      progRoot.done();
    } finally {
      // 例外が発生した場合、ロールバック
      savept.rollback();
    }
  }
  
  /**
   * 本処理に引き続く形で次処理を作成し、そのレコードを戻す。
   */
  public StocktakeAction createNextAction() {
    // Precondition: this is the counterpart of finish, for a report with at least one invalid
    // depot.
    assert invalidDepotCount != 0;
    
    // 処理内容修正を反映
    reflectToActionData(null);
    
    // 次の処理を保存
    StocktakeAction.StocktakeActionStore actionStore = 
        (StocktakeAction.StocktakeActionStore)session.getStore(StocktakeAction.class);
    // The new action shares the stocktake and takes the next number, for example 0 → 1. Its
    // getPrevious() therefore returns this action, which getMissingGoodsIds relies on.
    StocktakeAction next = actionStore.create();
    next.sta_stocktake_id = action.sta_stocktake_id;
    next.sta_number = action.sta_number + 1;
    next.write(null);
    return next;
  }

  /**
   * このインスタンスの処理状態を、処理内容データに反映させる。
   * 有効と判定された商品のデータを有効にする。
   */
  protected void reflectToActionData(ProgressInfo progRoot) {
    if (log.isTraceEnabled()) log.trace("reflectToActionData");
    
    if (progRoot == null) progRoot = new ProgressInfo();
    
    {
      // The first pass totals the goods reports across all depots, so the counter gets one step
      // per GoodsReport.
      int count = 0;
      for (DepotReport depot: depotReports) {
        count += depot.goodsReports.length;
      }
      ProgressInfo counter = progRoot.addChild(null, count);
      for (DepotReport depot: depotReports) {
        for (GoodsReport goods: depot.goodsReports) {
          counter.inc();
          // The counter is advanced before this skip, so invalid goods still count toward
          // progress.
          if (!goods.valid) continue;
          
          // 商品について本処理におけるデータを得る。
          // 無効であろうが有効であろうがすべて得る。
          Set<Long> ids = session.querySet(
            "select f_id from gs_stocktake_data "
            +" where std_action_id="+action.f_id
            +" and std_goods_id="+goods.goodsId);
          for (Long id : ids) {
            if (log.isTraceEnabled()) log.trace("make valid "+id);
            StocktakeData data = (StocktakeData)session.getById(id);
            data.std_valid = true;
            data.write(null);
          }
        }
      }
      progRoot.done();
    }
    
  }

  /**
   * 行管理：デポ- 商品集合マップ
   */
  class DepotMap {
    /**
     * Maps a depot number to its goods grouping. An entry is created the first time that depot
     * appears.
     */
    Map<Integer, DepotGoodsMap> map = new HashMap<>(); 
    
    DepotGoodsMap getOrCreateDepot(int depotNo) {
      DepotGoodsMap grMap = map.get(depotNo);
      if (grMap==null) map.put(depotNo, grMap = new DepotGoodsMap(depotNo));
      return grMap;
    }
    
    /**
     * Produces one DepotReport per depot, in HashMap iteration order, so the array order is
     * unspecified. Each DepotReport gets a one-unit progress child for its validation.
     */
    DepotReport[] toDepotReports(ProgressInfo progRoot) {
      if (log.isTraceEnabled()) log.trace("getDepotReports");
      if (progRoot==null) progRoot = new ProgressInfo();
      try {
        ArrayList<DepotReport> list = new ArrayList<>();
        Collection<DepotGoodsMap> mapValues = map.values();
        if (log.isTraceEnabled()) log.trace("mapValues "+mapValues.size());
        ProgressInfo counter = progRoot.addChild(null, mapValues.size());
        for (DepotGoodsMap grMap: mapValues) {
          if (log.isTraceEnabled()) log.trace("one grMap");
          list.add(new DepotReport(counter.addChild(null, 1), grMap.depotNo, grMap.toGoodsReports()));
          counter.inc();
        }
        // The map is dropped after conversion, so getOrCreateDepot and toDepotReports cannot be
        // used again on this instance.
        map = null;
        return list.toArray(new DepotReport[0]);
        
      } finally {
        // In finally, so progress is completed even if validation throws.
        progRoot.done();
      }
    }
  }
  
  /**
   * 商品ごとにデポで仕分けした構造
   *
   */
  class DepotReport {
    /** デポ番号 */
    int depotNo;
    /** デポに対する商品ごとの集計構造 */
    GoodsReport[] goodsReports;
    /** データの矛盾が発生しデータ無効化された商品 */
    Set<Long> invalidGoodsIds = new HashSet<>();
    
    /**
     * Validates every goods report as it is constructed. invalidGoodsIds ends up holding exactly
     * the goods whose validate set valid to false.
     */
    DepotReport(ProgressInfo progRoot, int depotNo, GoodsReport[] goodsReports) {
      if (progRoot==null) progRoot = new ProgressInfo();
      
      this.depotNo = depotNo;
      this.goodsReports = goodsReports;
      
      ProgressInfo counter = progRoot.addChild(null, goodsReports.length);
      for (GoodsReport g: goodsReports) {
        g.validate(counter.addChild(null, 1));       
        if (!g.valid) invalidGoodsIds.add(g.goodsId);
      }
      
      progRoot.done();
    }
  }
  
  /**
   * データを商品ごとに集計する。
   */
  class DepotGoodsMap {
    /** デポ番号 */
    int depotNo;
    
    /** マップ */
    Map<Long, GoodsReport> map = new HashMap<>();

    DepotGoodsMap(int depotNo) {
      this.depotNo = depotNo;
    }
    
    /**
     * 指定のデポに属する商品についてのレコードを商品IDから取得する。
     * 無ければ登録した上で返す。
     * @param goodsId 商品ID
     * @return 該当するGoodsReport
     */
    GoodsReport getOrCreateGoods(Long goodsId) {
      // Records for the same goods id in one depot all accumulate into a single GoodsReport.
      GoodsReport grrec = map.get(goodsId);
      if (grrec == null) {
        grrec = new GoodsReport(this, goodsId);
        map.put(goodsId, grrec);
      }
      return grrec;
    }
    
    /**
     * The array order follows HashMap iteration and is unspecified.
     */
    GoodsReport[] toGoodsReports() {
      return map.values().toArray(new GoodsReport[0]);
    }
  }
    
  /**
   * 商品ごとレポート
   *
   */
  class GoodsReport {
    
    /**
     * A back-reference used by validate to get the depot number.
     */
    protected DepotGoodsMap depotGoodsMap;
    
    /** 
     * 商品ＩＤ
     * STOCKTAKE_DATAと違い、Nonnullとなる
     */
    public Long goodsId;
    
    /** 処理中の登録データにおいて、最古日時 */
    public ETimestamp startTime;
    /** 処理中の登録データにおいて、最新日時 */
    public ETimestamp endTime;
    
    /** ロケーション番号セット */
    Set<Integer> locNos = new HashSet<>();
    
    /* 処理内日時変更データ検討結果 */
    public Boolean valid;
    
    GoodsReport(DepotGoodsMap reportMap, Long goods_id) {
      this.depotGoodsMap = reportMap;
      this.goodsId = goods_id;
    }
    
    /**
     * 商品を取得する。
     */
    public Goods getGoods() {
      // Each call queries the store; toString calls this once per invocation.
      Goods.GoodsStore goodsStore = (Goods.GoodsStore)session.getStore(Goods.class);
      return goodsStore.findById(goodsId);
    }
    
    
    /**
     * データを追加する
     */
    void addRecord(int locNo, ETimestamp timestamp) {
      // 開始時刻と終了時刻の範囲
      if (startTime == null) {
        // The first record sets both ends of the range to its own timestamp.
        assert endTime == null;
        startTime = timestamp;
        endTime = timestamp;
      } else { 
        // Example: timestamps 10:00, then 09:00, then 11:00 give start 09:00 and end 11:00.
        if (timestamp.compareTo(startTime) < 0) {
          startTime = timestamp;
        }
        if (endTime.compareTo(timestamp) < 0) {
          endTime = timestamp;
        }
      }
      // ロケーションセット
      locNos.add(locNo);
    }
    
    /**
     * データを検証し、有効無効の区分を確定する。
     * レコードの中の開始時刻と終了時刻のいずれにも移動が起きていなければ有効
     * 開始時刻と終了時刻の間に移動が発生していれば、商品の移動があったものとして無効とする。
     */
    void validate(ProgressInfo progRoot) {
      if (progRoot==null) progRoot = new ProgressInfo();
      // Validation runs once per report; a second call would find valid already set.
      assert valid == null;
      
      if (log.isTraceEnabled()) {
        Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
        Goods goods = goodsStore.findById(goodsId);
        log.trace("validate "+startTime+" \uff5e "+endTime+" "+goods.getFullName());
      }

      Depot.DepotStore depotStore = (Depot.DepotStore) session.getStore(Depot.class);
      // The depot is looked up by number so that it can be compared with move rows by its f_id.
      Depot depot = depotStore.getByNumber(depotGoodsMap.depotNo);
      
      // 移動記録を確認
      InventoryMove.InventoryMoveStore moveStore = (InventoryMove.InventoryMoveStore) session.getStore(InventoryMove.class);
      // Both ends of the window are inclusive. With a single record, start equals end, so only
      // moves at exactly that timestamp count.
      QueryResult qr = session.queryResult(
        "select ivm_src_depot_id"
        +",ivm_dst_depot_id"
        +",ivm_timestamp"
        +" from gs_inventory_move"
        + " where ?<=ivm_timestamp and ivm_timestamp<=?"
        + " and  ivm_goods_id="+goodsId,
        startTime, endTime);
      try {
        // valid starts as true, so a goods with no move rows in the window is valid.
        valid = true;
        while (qr.next()) {
          progRoot.activity();
          Long srcDepotId = (Long)qr.getObject(0);
          Long dstDepotId = (Long)qr.getObject(1);
          qr.getTimestamp(2);
          // A move counts if this depot is its source or its destination. Moves between other
          // depots do not affect this goods here.
          if (depot.f_id.equals(srcDepotId) || depot.f_id.equals(dstDepotId)) {
            valid = false;
            // The first matching move decides the result, so the rest of the rows are not read.
            break;
          }
        }
      } finally {
        qr.close();
      }
      
      progRoot.done();
    }
    
    @Override
    public String toString() {
      StringBuilder s = new StringBuilder();
      // Shows only the start time, not the end time, followed by every location number with a
      // trailing comma.
      s.append((getGoods().getFullName()) + " valid:"+valid+", start:"+startTime+" loc:");
      for (Integer locNo: locNos) {
        s.append(locNo+",");
      }
      return s.toString();
    }
  }
}
