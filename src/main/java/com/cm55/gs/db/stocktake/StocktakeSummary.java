/*
 * Builds a read-only, in-memory summary of counted stocktake rows grouped as depot → location →
 * goods. The constructor feeds every row through addRecord down the hierarchy, then
 * finishProcessing freezes each location's goods into a timestamp-sorted array. All later views
 * are derived lazily from that frozen state and cached: the sorted depot list, the sorted location
 * list, the goods-to-locations index, per-depot goods totals and the overall timestamp. Because
 * rows are only added in the constructor, the caches never go stale.
 */
package com.cm55.gs.db.stocktake;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * 棚卸の要約サマリオブジェクト
 */
public class StocktakeSummary {

  private final static Log log = LogFactory.getLog(StocktakeSummary.class);

  /**
   * Kept for goods lookups made by LocGoodsSummary after construction.
   */
  protected final Session session;

  /** デポごとの要約情報 */
  protected Map<Integer, DepotSummary> depotSummaries;

  /**
   * Lazily filled cache for getDepotSummaries, sorted by depot number.
   */
  protected DepotSummary[] depotSummaryArray;

  /** 商品ごとのロケーション情報 */
  private Map<Long, Set<LocSummary>> locationsByGoods = null;

  /** 全体のタイムスタンプ最小値。必要時に計算する */
  private ETimestamp aggregateTimestamp;

  /** ソートされたロケーション要約の配列。必要時に作成する */
  private LocSummary[] locSummaryArray;

  /**
   * コンストラクタ
   */
  StocktakeSummary(ProgressInfo prog, Session session, StocktakeData[] recs) {

    // Records must already be final; nothing can be added after construction since
    // finishProcessing freezes each location.
    if (prog == null) prog = new ProgressInfo();
    if (log.isTraceEnabled()) {
      log.trace("StocktakeSummary");
      for (StocktakeData rec : recs) {
        log.trace(rec + "");
      }
    }

    this.session = session;

    depotSummaries = new HashMap<Integer, DepotSummary>();

    // One progress tick per record.
    ProgressInfo progCounter = prog.addChild(null, recs.length);

    for (StocktakeData rec : recs) {
      progCounter.inc();
      addRecord(rec);
    }

    // Must follow all addRecord calls; until it runs, LocSummary.goodsSummaries is null and every
    // sorted view would fail.
    finishProcessing();
    prog.done();

  }

  /**
   * 各レコードを処理する
   */
  protected void addRecord(StocktakeData rec) {
    if (log.isTraceEnabled()) log.trace("process " + rec);
    // Routes the row to its depot bucket, creating one on first sight of that depot number.
    int depotNo = rec.std_depot_no;

    // depotNoに対応する要約情報を取得する
    DepotSummary depotSummary = depotSummaries.get(depotNo);
    if (depotSummary == null) {
      depotSummary = new DepotSummary(depotNo);
      depotSummaries.put(depotNo, depotSummary);
    }

    // DepotSummary一つ分だけ処理をする
    depotSummary.addRecord(rec);
  }

  /**
   * 各データが処理された後の最終処理を行う
   */
  private void finishProcessing() {
    if (log.isTraceEnabled()) log.trace("endProcess");
    for (DepotSummary depotSummary : depotSummaries.values()) {
      depotSummary.finish();
    }
  }

  /**
   * 要約情報の取得
   */
  public DepotSummary getDepotSummary(int depotNo) { return depotSummaries.get(depotNo); }

  /**
   * 商品要約情報を取得する
   *
   * @return 該当するデポが無い場合はnullを返す。
   */
  public DepotGoodsSummary getDepotGoods(int depotNo, Long goodsId) {

    DepotSummary depotSummary = getDepotSummary(depotNo);
    if (depotSummary == null) return null;

    return depotSummary.getDepotGoodsSummary(goodsId);
  }

  public DepotSummary[] getDepotSummaries() {
    // Built once; the same array instance is returned on every call, so callers share it.
    if (depotSummaryArray == null) {
      depotSummaryArray = depotSummaries.values().toArray(new DepotSummary[0]);
      Arrays.sort(depotSummaryArray);
    }
    return depotSummaryArray;
  }

  /**
   * 指定商品が登録されているロケーションの一覧を取得する
   */
  public Set<LocSummary> getLocationsForGoods(Long goodsId) {
    // Built once from every location: each goods id maps to the set of locations holding it, e.g.
    // goods 42 counted at locations 3 and 7 maps to those two LocSummary objects.
    if (locationsByGoods == null) {
      locationsByGoods = new HashMap<Long, Set<LocSummary>>();

      for (final LocSummary locSummary : iterateLocSummaries()) {
        for (final LocGoodsSummary locGoods : locSummary.goodsSummaries) {
          Set<LocSummary> locSet = locationsByGoods.get(locGoods.getGoodsId());
          if (locSet == null) {
            locSet = new HashSet<LocSummary>();
            locationsByGoods.put(locGoods.getGoodsId(), locSet);
          }
          locSet.add(locSummary);
        }
      }
    }

    // Returns the cached set itself when present, so callers must not modify it; a missing id gets
    // a fresh empty set that is not stored.
    Set<LocSummary> ls = locationsByGoods.get(goodsId);
    if (ls == null) ls = new HashSet<LocSummary>();
    return ls;
  }

  /**
   * Result is cached after the first call and returned as the same object afterwards.
   */
  public ETimestamp getTimestamp() {
    if (aggregateTimestamp != null) return aggregateTimestamp;
    // Starts from a new ETimestamp and folds in each goods timestamp via min.
    aggregateTimestamp = new ETimestamp();

    // 全商品内の最小値を計算する
    ensureLocSummaries();
    for (LocSummary locSummary : locSummaryArray) {
      for (LocGoodsSummary goodsSummary : locSummary.goodsSummaries) {
        aggregateTimestamp = aggregateTimestamp.min(goodsSummary.getTimestamp());
      }
    }

    return aggregateTimestamp;
  }

  /** LocSummaryのソートされた配列を得る */
  private void ensureLocSummaries() {
    // Collects every location of every depot and sorts by depot then location number; needs
    // finishProcessing to have run.
    if (locSummaryArray != null) return;
    ArrayList<LocSummary> list = new ArrayList<>();
    for (DepotSummary depotSummary : depotSummaries.values()) {
      for (LocSummary locSummary : depotSummary.locSummaryMap.values()) {
        list.add(locSummary);
      }
    }
    locSummaryArray = list.toArray(new LocSummary[0]);
    Arrays.sort(locSummaryArray);
  }

  public int getLocCount() {
    ensureLocSummaries();
    return locSummaryArray.length;
  }

  /**
   * Index is into the depot-then-location order; out of range throws
   * ArrayIndexOutOfBoundsException.
   */
  public LocSummary getLocSummary(int index) {
    ensureLocSummaries();
    return locSummaryArray[index];
  }

  /** ロケーション要約をforeach可能なものとして取得する。 */
  public Iterable<LocSummary> iterateLocSummaries() {
    ensureLocSummaries();
    // Each iterator walks the cached sorted array from index 0; iterators are independent of one
    // another.
    return new Iterable<LocSummary>() {
      @Override
      public Iterator<LocSummary> iterator() {
        return new Iterator<LocSummary>() {
          int index = 0;

          @Override
          public boolean hasNext() {
            // Reads the shared cache, which never changes after it is built, so the length check
            // stays valid.
            if (index < locSummaryArray.length) return true;
            return false;
          }

          @Override
          public LocSummary next() {
            return locSummaryArray[index++];
          }

          @Override
          public void remove() {
            assert false;
          }
        };
      }
    };
  }

  /**
   * デポ内の商品ごとの要約情報。
   */
  public class DepotGoodsSummary {

    /**
     * Goods totals for one depot, summed over all its locations; instances are filled only by
     * DepotSummary.buildGoods.
     */
    public final DepotSummary depot;

    public final Long goodsId;

    /** 数量 */
    private GsQuantity quantity = GsQuantity.ZERO;

    /** タイムスタンプ */
    private ETimestamp timestamp;

    /**
     * コンストラクタ
     */
    private DepotGoodsSummary(DepotSummary depot, Long goodsId) {
      this.depot = depot;
      this.goodsId = goodsId;

    }

    public int getDepotNo() { return depot.depotNo; }

    /** 商品ID */
    public Long getGoodsId() { return goodsId; }

    /** 数量を取得する */
    public GsQuantity getQuantity() { return quantity; }

    /** 最も過去のタイムスタンプを取得する */
    public ETimestamp getTimestamp() { return timestamp; }
  }

  /**
   * デポ要約
   */
  public class DepotSummary implements Comparable<DepotSummary> {

    /** デポ番号 */
    public final int depotNo;

    /** ロケーション要約マップ */
    protected Map<Integer, LocSummary> locSummaryMap;

    /** 商品要約マップ */
    protected Map<Long, DepotGoodsSummary> goodsMap;

    /**
     * コンストラクタ
     */
    private DepotSummary(int depotNo) {
      // goodsMap is left null here and built on first request by buildGoods.
      this.depotNo = depotNo;
      locSummaryMap = new HashMap<Integer, LocSummary>();
    }

    /**
     * 処理をする
     */
    private void addRecord(StocktakeData rec) {
      // ロケーション番号を取得する
      final int locNo = rec.std_loc_no;
      // 対応するLocSummaryを要約マップから取得する。無ければ生成する
      LocSummary locSummary = locSummaryMap.get(locNo);
      // Groups rows by location number within this depot.
      if (locSummary == null) {
        locSummary = new LocSummary(this, locNo);
        locSummaryMap.put(locNo, locSummary);
      }

      // LocSummary一つ分だけ処理をする
      locSummary.addRecord(rec);
    }

    /** LocSummaryごとの最終処理をする */
    private void finish() {
      for (LocSummary locSummary : locSummaryMap.values()) {
        locSummary.finish();
      }
    }

    /**
     * 当該商品の情報を返す
     */
    public DepotGoodsSummary getDepotGoodsSummary(Long goodsId) {
      // Forces the goods totals to be built before lookup; returns null for goods not counted in
      // this depot.
      buildGoods();
      return goodsMap.get(goodsId);
    }

    /**
     * 出現する商品情報をすべて返す
     */
    public DepotGoodsSummary[] getGoodsArray() {
      buildGoods();
      // Order is that of the HashMap, not sorted.
      return goodsMap.values().toArray(new DepotGoodsSummary[0]);
    }

    /**
     * 商品サマリを構築する
     */
    private void buildGoods() {

      // 商品サマリが構築済みであればそのまま返す
      if (goodsMap != null) return;

      // 商品サマリマップを生成する
      goodsMap = new HashMap<Long, DepotGoodsSummary>();

      // LocSummaryを繰り返す

      for (LocSummary locSummary : locSummaryMap.values()) {
        // LocGoodsSummaryを繰り返す
        for (LocGoodsSummary locGoods : locSummary.goodsSummaries) {

          // 商品IDを取得する
          Long goodsId = locGoods.getGoodsId();

          // 商品サマリを取得する
          DepotGoodsSummary depotGoods = goodsMap.get(goodsId);

          // First location holding this goods creates the entry; later ones add to it.
          if (depotGoods == null) {
            depotGoods = new DepotGoodsSummary(this, goodsId);
            goodsMap.put(goodsId, depotGoods);
          }

          // 数量を充てんする
          depotGoods.quantity = depotGoods.quantity.add(locGoods.getQuantity());

          // タイムスタンプを充てんする
          if (depotGoods.timestamp == null) {
            // The first location's timestamp object is taken as is; a later location's timestamp
            // replaces it when earlier.
            depotGoods.timestamp = locGoods.getTimestamp();
          } else if (locGoods.getTimestamp().compareTo(depotGoods.timestamp) < 0) {
            depotGoods.timestamp = locGoods.getTimestamp();
          }
        }
      }
    }

    /**
     * Ascending depot number by subtraction, e.g. depot 3 vs 5 gives -2, so 3 sorts first.
     */
    public int compareTo(DepotSummary that) {
      return this.depotNo - that.depotNo;
    }
  }

  /**
   * 商品の棚卸情報
   *
   */
  public class LocGoodsSummary implements Comparable<LocGoodsSummary> {

    /** Location要約 */
    public final LocSummary locSummary;

    /** 商品ID */
    private Long goodsId;

    /** 数量 */
    private GsQuantity quantity = GsQuantity.ZERO;

    /** タイムスタンプ最小値 */
    private ETimestamp timestamp;

    /**
     * コンストラクタ
     */
    private LocGoodsSummary(LocSummary locSummary) {
      // goodsId and timestamp stay null until the first record arrives.
      this.locSummary = locSummary;
    }

    /**
     * レコードを処理する
     */
    private void addRecord(StocktakeData rec) {
      // Rows without a goods id are rejected only when assertions are on.
      assert rec.std_goods_id != null;
      // The first record fixes the goods id and starting timestamp; later ones must carry the same
      // id and fold their timestamps in with min.
      if (goodsId == null) {
        // 商品IDが未だ設定されていなければ設定
        goodsId = rec.std_goods_id;
        timestamp = rec.std_timestamp;

      } else {
        // そうでなければ、指定した商品IDと同じことを確認
        assert goodsId.equals(rec.std_goods_id);
        timestamp = timestamp.min(rec.std_timestamp);
      }


      // 数量を足し込む
      quantity = quantity.add(rec.std_quantity);
    }

    @Override
    public int compareTo(LocGoodsSummary that) {
      // Ordered by ETimestamp.compareTo on each one's timestamp; this is the order of
      // LocSummary.goodsSummaries.
      return this.timestamp.compareTo(that.timestamp);
    }

    /**
     * 同じ商品を持つ他のロケーションを取得する。
     *
     * @return 自分自身以外のロケーションのソート済み配列。無ければ空の配列を返す。
     */
    public LocSummary[] getOtherLocations() {
      // Copies the shared cached set before removing this location, so the index used by others is
      // not altered.
      final Set<LocSummary> temp =
          new HashSet<LocSummary>(StocktakeSummary.this.getLocationsForGoods(goodsId));
      temp.remove(locSummary); // 自分自身がはいっているので削除
      final LocSummary[] array = temp.toArray(new LocSummary[0]);
      Arrays.sort(array);
      return array;
    }


    public Goods getGoods() {
      // Looks the goods up through the goods store, unlike toString, which fetches it by id from
      // the session.
      GoodsStore goodsStore = (GoodsStore) session.getRelated(Goods.class);
      return goodsStore.findById(getGoodsId());
    }

    /** 商品IDを取得 */
    public Long getGoodsId() {
      return goodsId;
    }

    /** 数量 */
    public GsQuantity getQuantity() {
      return quantity;
    }

    /** タイムスタンプ */
    public ETimestamp getTimestamp() {
      return timestamp;
    }

    @Override
    public String toString() {
      // Casts the session lookup to Goods and also counts the other locations, so printing builds
      // the goods-to-locations index if needed.
      final Goods goods = (Goods) session.getById(goodsId);
      return goods.getFullName() + ", locs:" + getOtherLocations().length;
    }
  }

  /**
   * ロケーション要約
   */
  public class LocSummary implements Comparable<LocSummary> {

    /**
     * Owning depot, used for depot-number access and for sorting.
     */
    public DepotSummary depot;

    /** ロケーション番号 */
    public final int locNo;

    /** 商品ごとの棚卸情報。ソートされて順に入っている */
    private LocGoodsSummary goodsSummaries[];

    /** 途中処理用商品マップ */
    private Map<Long, LocGoodsSummary> goodsMap = new HashMap<Long, LocGoodsSummary>();

    /**
     * コンストラクタ
     */
    private LocSummary(DepotSummary depot, int locNo) {
      // goodsSummaries stays null until finish is called from DepotSummary.finish.
      this.depot = depot;
      this.locNo = locNo;
    }

    /** レコードを処理する */
    private void addRecord(StocktakeData rec) {

      // 商品IDに対応するLocGoodsSummaryを取得する
      LocGoodsSummary locGoods = goodsMap.get(rec.std_goods_id);
      // One LocGoodsSummary per goods id per location; all rows for that goods at this location go
      // to it.
      if (locGoods == null) {
        // 無ければ新規作成する
        locGoods = new LocGoodsSummary(this);
        goodsMap.put(rec.std_goods_id, locGoods);
      }

      // 処理を委譲する
      locGoods.addRecord(rec);
    }

    /** 処理終了時 */
    private void finish() {
      // LocGoodsSummaryの配列を取得する

      goodsSummaries = goodsMap.values().toArray(new LocGoodsSummary[0]);
      // ソートする
      Arrays.sort(goodsSummaries);
    }

    /** デポ番号を取得する */
    public int getDepotNo() { return depot.depotNo; }

    /** ロケーション番号を取得する */
    public int getLocNo() { return locNo; }

    /** 商品ごとの棚卸情報をすべて取得する */
    public LocGoodsSummary[] getGoodsSummaries() {

      return goodsSummaries;
    }

    /** 指定の商品に対するLocGoodsSummaryを取得する。 */
    public LocGoodsSummary getGoodsSummary(Long goodsId) { return goodsMap.get(goodsId); }

    /** 比較する */
    @Override
    public int compareTo(LocSummary o2) {
      // Sorts by depot number then location number, e.g. (1,7) vs (1,3) gives 4, so location 3
      // comes first.
      LocSummary o1 = this;
      int r;
      r = o1.depot.depotNo - o2.depot.depotNo;
      if (r != 0) return r;
      return o1.locNo - o2.locNo;
    }

    @Override
    public String toString() {
      // Requires finish to have run, since it reads goodsSummaries.length.
      return "depotNo:" + this.depot.depotNo + ", locNo:" + this.locNo + ", goods:"
          + goodsSummaries.length;
    }

  }

}
