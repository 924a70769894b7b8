/*
 * Collects every valid bargain with date-time spans inside a limit span and splits the covered
 * time into shared segments. Each bargain gets a bit set of the segments in which it is active.
 * Per goods id it gathers references, either direct real goods or assemblies holding the goods as
 * a member. It then marks a conflict for every pair of references whose bargains share a segment,
 * and the conflict becomes fatal if either side is an assembly. Timestamp lookups first map the
 * timestamp to a segment index and then filter bargains by that bit.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.bargain.BargainData.AbstractGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyGoods;
import com.cm55.gs.db.bargain.BargainData.AssemblyMember;
import com.cm55.gs.db.bargain.BargainData.RealGoods;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.DateTimeSpan;
import com.cm55.gs.orm.Session;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 特売のアグリゲート<br>
 * 既存のある商品の選択期間を集計し,商品からみたリファレンスリストを作成する
 *
 *
 */
public class BargainAggregate {

  /**
   * Levels are ordered by declaration, NONE < CONFLICT < FATAL, and max and every compareTo in
   * this class rely on that order.
   */
  public static enum ConflictLevel {
    NONE("衝突無し"),
    CONFLICT("無視可能衝突"),
    FATAL("致命的衝突");

    public final String desc;

    private ConflictLevel(String desc) {
      this.desc = desc;
    }

    public ConflictLevel max(ConflictLevel that) {
      if (this.compareTo(that) < 0) return that;
      return this;
    }
  }

  /**
   * ロガー
   */
  private static final Logger logger = LoggerFactory.getLogger(BargainAggregate.class);

  /**
   * セッション
   */
  private Session session;

  /**
   * 特売情報マップ
   */
  private BargainInfoMap bargainMap;

  /**
   * 商品関連情報マップ
   */
  private Map<Long, GoodsInfo> goodsInfoMap = new HashMap<Long, GoodsInfo>();

  /**
   * 全体における衝突レベル
   */
  private ConflictLevel conflict = ConflictLevel.NONE;

  /**
   * コンストラクタ.
   */
  public BargainAggregate(Session session, DateSpan limitSpan) {
    this.session = session;
    if (logger.isTraceEnabled()) logger.trace("Aggregation ... " + limitSpan);

    // bargainMapを作成
    this.bargainMap = new BargainInfoMap(limitSpan);

    // References are added in the HashMap's iteration order over bargains, so the order of each
    // goods' refs, and which one comes first, is not tied to bargain ids.
    for (BargainInfo bargainSlot : bargainMap.map.values()) {
      BargainData bargainData = bargainSlot.bargainData;
      // goodsIdに対して,これがシンプルなgoods,あるいはアセンブリのメンバーとして参照される
      for (AbstractGoods abstractGoods : bargainData.abstractGoodsList) {
        if (abstractGoods instanceof RealGoods) {
          addGoods(((RealGoods) abstractGoods).goodsId, abstractGoods);
        } else if (abstractGoods instanceof AssemblyGoods) {
          AssemblyGoods assemblyGoods = (AssemblyGoods) abstractGoods;
          for (AssemblyMember member : assemblyGoods.memberList) {
            // Every member of an assembly is registered under its own goods id but points at the
            // whole assembly, so one assembly yields a ref for each member goods.
            addGoods(member.goodsId, assemblyGoods);
          }
        }
      }
    }

    // Conflicts can be resolved only after the loop above has added every ref, because
    // resolveConflicts freezes the pending list into the refs array.
    for (GoodsInfo goodsInfo: goodsInfoMap.values()) {
      goodsInfo.resolveConflicts();
      conflict  =conflict.max(goodsInfo.conflict);
    }
  }

  /**
   * 指定タイムスタンプにおいて有効なものが商品のアグリゲーションに含まれているかどうかチェックし,
   * その最大ポイント倍率を得る.
   */
  public int getRewards(ETimestamp timestamp) {
    // Returns 1 when the timestamp lies outside every segment or no bargain is active there.
    // Otherwise it returns the largest rewards value among active bargains, e.g. active bargains
    // with 3 and 2 give 3. BargainInfo has already clamped each value to at least 1.
    if (logger.isTraceEnabled()) logger.trace("getRewardsSale");
    int segmentIndex = segmentIndexOf(timestamp);
    if (segmentIndex < 0) return 1;

    int result = 1;
    for (BargainInfo info : bargainMap.infoList) {
      if (!info.segmentBits.get(segmentIndex))
        continue;
      result = Math.max(result, info.rewardsSale);
    }

    return result;
  }

  /**
   * メンバーを登録.
   */
  private void addGoods(Long goodsId, AbstractGoods abstractGoods) {
    // Creates the goods info the first time an id is seen, so goods referenced by several bargains
    // collect all their refs in one entry.
    GoodsInfo goodsInfo = goodsInfoMap.get(goodsId);
    if (goodsInfo == null) {
      goodsInfo = new GoodsInfo(goodsId);
      goodsInfoMap.put(goodsId, goodsInfo);
    }
    goodsInfo.addRef(abstractGoods);
  }

  /**
   * 衝突レベルを取得する
   */
  public ConflictLevel getConflict() {
    return conflict;
  }

  /**
   * Lists goods whose level is at least the overall level, so only the worst conflicts show; when
   * the overall level is NONE, every goods and ref is listed. The cap of ten counts text lines,
   * goods headers and ref lines alike, and a dotted line marks that more were cut.
   */
  public String describeConflicts() {
    ArrayList<String> strings = new ArrayList<>();
    for (GoodsInfo goodsInfo: goodsInfoMap.values()) {
      goodsInfo.describeInto(getConflict(), strings);
    }
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < 10 && i < strings.size(); i++) {
      buf.append(strings.get(i) + "\n");
    }
    if (10 < strings.size()) buf.append(".....\n");
    return buf.toString();
  }

  /**
   * 指定商品に関して集計されたGoodsInfoを取得する.
   */
  public GoodsInfo getGoodsInfo(Long goodsId) {
    return goodsInfoMap.get(goodsId);
  }

  /**
   * 指定タイムスタンプに対応する、セグメントインデックスを取得する
   */
  public int segmentIndexOf(ETimestamp timestamp) {
    // BargainDataごとのDateSpanを元に作成されたセグメント
    DateTimeSpan.DateTimeSpanSegments spans = bargainMap.spans;

    // 順次比較して、セグメントを探す
    for (int i = 0; i < spans.size(); i++) {
      // Segments are scanned in index order. A timestamp before a segment's start returns -1 at
      // once, treating it as a gap. The end is exclusive, so a timestamp equal to an end moves on
      // to the next segment.
      DateTimeSpan span = spans.getSegment(i);
      if (timestamp.compareTo(span.getStart()) < 0) return -1;
      if (timestamp.compareTo(span.getEnd()) < 0) return i;
    }
    return -1;
  }

  /**
   * 特定商品についての参照情報
   */
  public class GoodsInfo {
    public final Long goodsId;

    /**
     * 参照を追加していく。
     */
    private ArrayList<GoodsRef> pendingRefs = new ArrayList<>();

    /**
     * 参照を配列に固定したもの。
     */
    private GoodsRef[] refs;

    /**
     * この商品における衝突レベル
     */
    private ConflictLevel conflict = ConflictLevel.NONE;

    private GoodsInfo(Long goodsId) {
      this.goodsId = goodsId;
    }

    /**
     * 商品参照を登録する
     */
    private void addRef(AbstractGoods abstractGoods) {
      // Valid only before resolveConflicts, which sets pendingRefs to null, so a later call would
      // throw NullPointerException.
      pendingRefs.add(new GoodsRef(abstractGoods));
    }

    /**
     * 商品を取得する.
     */
    public Goods getGoods() {
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      return goodsStore.getRecord(goodsId);
    }

    public ConflictLevel getConflict() {
      return conflict;
    }

    /**
     * 指定のタイムスタンプにおける有効な商品参照を得る.<br>
     * 先頭の有効な参照がRealGoodsであればそれを返す
     */
    public RealGoods getValidRealGoods(ETimestamp timestamp) {
      // A fatal conflict disables this lookup at every timestamp. With a plain conflict several
      // refs may be active, and only the first in refs order counts, and only if it is real goods.
      if (conflict == ConflictLevel.FATAL) return null;
      GoodsRef[] refs = validRefsAt(timestamp);
      if (refs.length == 0) return null;
      if (!(refs[0].goods instanceof RealGoods)) return null;
      return (RealGoods) refs[0].goods;
    }

    public AssemblyGoods getValidAssemblyGoods(ETimestamp timestamp) {
      if (conflict == ConflictLevel.FATAL) return null;
      GoodsRef[] refs = validRefsAt(timestamp);
      // Unlike the real goods lookup, an assembly is returned only when it is the single active
      // ref.
      if (refs.length != 1) return null;
      if (!(refs[0].goods instanceof AssemblyGoods)) return null;
      return (AssemblyGoods) refs[0].goods;
    }

    /**
     * 指定のタイムスタンプにおける有効な商品参照を得る。
     */
    private GoodsRef[] validRefsAt(ETimestamp timestamp) {
      // Keeps, in refs order, the refs whose bargain has the segment's bit set. A timestamp
      // outside all segments gives an empty array.
      int segmentIndex = segmentIndexOf(timestamp);
      if (segmentIndex < 0) return new GoodsRef[0];

      ArrayList<GoodsRef> refList = new ArrayList<>();
      for (GoodsRef goodsRef : refs) {
        BargainInfo bargainInfo = bargainMap.getBargainInfo(goodsRef.goods.getBargainData());
        if (!bargainInfo.segmentBits.get(segmentIndex)) continue;
        refList.add(goodsRef);
      }
      return refList.toArray(new GoodsRef[0]);
    }

    /**
     * 衝突を判定する。refsが確定する。
     */
    private void resolveConflicts() {
      // Assertion
      assert pendingRefs != null;
      assert refs == null;

      // The asserts above require this to run exactly once per goods info, after all refs have
      // been added.
      refs = pendingRefs.toArray(new GoodsRef[0]);
      pendingRefs = null;

      // 各refについて
      for (int i = 0; i < refs.length - 1; i++) {
        for (int j = i + 1; j < refs.length; j++) {

          GoodsRef aRef = refs[i];
          BargainInfo aBargain = bargainMap.getBargainInfo(aRef.goods.getBargainData());
          BitSet aBits = aBargain.segmentBits;

          GoodsRef bRef = refs[j];
          BargainInfo bBargain = bargainMap.getBargainInfo(bRef.goods.getBargainData());
          BitSet bBits = bBargain.segmentBits;

          // Bargains active in disjoint segments never overlap, so such a pair is no conflict. Two
          // refs from the same bargain share the same bits and collide whenever those bits are
          // non-empty.
          if (!aBits.intersects(bBits)) continue;

          conflict = conflict.max(ConflictLevel.CONFLICT);
          aRef.markConflict(ConflictLevel.CONFLICT);
          bRef.markConflict(ConflictLevel.CONFLICT);

          // ぶつかるのがアセンブリの場合は致命的衝突
          if (aRef.isAssembly() || bRef.isAssembly()) {
            // Overlap with an assembly on either side is fatal. markConflict only raises levels,
            // so both refs and the goods end at FATAL.
            conflict = conflict.max(ConflictLevel.FATAL);
            aRef.markConflict(ConflictLevel.FATAL);
            bRef.markConflict(ConflictLevel.FATAL);
          }
        }
      }
    }

    /**
     * 衝突レベルが指定の衝突レベル以上の場合、その説明文を追加する
     */
    private void describeInto(ConflictLevel type, ArrayList<String> strings) {
      // Goods below the threshold level, and goods whose record no longer exists, add nothing.
      // Otherwise a header line is added, followed by each ref at or above the threshold, indented
      // by two full-width spaces.
      if (conflict.compareTo(type) < 0) return;
      Goods goods = getGoods();
      if (goods == null) return;

      strings.add(goods.gds_code + ":" + goods.getFullName());
      for (GoodsRef ref : refs) {
        if (ref.conflict.compareTo(type) >= 0) strings.add("　　" + ref.describe());
      }
    }

    /**
     * Returns the internal array itself, which is null only before resolveConflicts; the
     * constructor always resolves, so callers of a built aggregate get an array.
     */
    public GoodsRef[] getRefs() {
      return refs;
    }

    @Override
    public String toString() {

      // goodsを取得する
      Goods.GoodsStore goodsStore = session.getRelated(Goods.class);
      Goods goods = goodsStore.getRecord(goodsId);

      if (goods == null) return "(消滅商品)";

      StringBuilder buf = new StringBuilder();
      buf.append(goods.getFullName());
      for (int i = 0; i < refs.length; i++) {
        buf.append(", " + refs[i]);
      }
      return buf.toString();
    }
  }

  public class GoodsRef {
    private AbstractGoods goods;
    private ConflictLevel conflict = ConflictLevel.NONE;

    private GoodsRef(AbstractGoods abstractGoods) {
      this.goods = abstractGoods;
    }

    /**
     * Only raises the level, so a ref once marked FATAL stays FATAL when a later pair marks it
     * CONFLICT.
     */
    private void markConflict(ConflictLevel type) {
      this.conflict = conflict.max(type);
    }

    public boolean isAssembly() {
      return goods instanceof AssemblyGoods;
    }

    public String describe() {
      StringBuilder buf = new StringBuilder();
      BargainData bargainData = goods.getBargainData();
      Bargain bargain = bargainData.getBargain();
      buf.append(bargain.bgn_title + "(" + bargainData.dateTimeSelection + ")　");
      buf.append(goods.getTypeString());
      if (isAssembly()) {
        AssemblyGoods assemblyGoods = (AssemblyGoods) goods;
        buf.append(" " + assemblyGoods.getName());
      }
      return buf.toString();
    }

    public Bargain getBargain() {
      return goods.getBargainData().getBargain();
    }

    public String getTitle() {
      return goods.getBargainData().getBargain().bgn_title;
    }

    public String getTypeString() {
      return goods.getTypeString();
    }

    public ConflictLevel getConflict() {
      return conflict;
    }

    @Override
    public String toString() {
      return goods.toString();
    }
  }

  /**
   * {@link BargainData}・{@link DateTimeSpan}をセグメントにマップ化するためのマップ。
   */
  private class BargainInfoMap {
    private Map<BargainData, BargainInfo> map = new HashMap<>();
    private List<BargainInfo> infoList;
    private DateTimeSpan.DateTimeSpanSegments spans;

    @SuppressWarnings("unchecked")
    private BargainInfoMap(DateSpan limitSpan) {
      if (logger.isTraceEnabled()) logger.trace("BargainInfoMap " + limitSpan);

      // 有効なbargainリスト
      infoList = new ArrayList<BargainInfo>();
      Bargain.BargainStore bargainStore = session.getRelated(Bargain.class);
      Bargain[] records = bargainStore.getWhere(null, "bgn_valid=1");

      // 有効なものに限って(且つlimitSpan内に期間があるものに限って)DateTimeSpanを得、
      // 且つBargainInfoを作成する
      for (Bargain bargain : records) {
        if (logger.isTraceEnabled()) logger.trace(" check:" + bargain.bgn_title);

        DateTimeSpan.DateTimeSpanArray spansArray = bargain.getBargainData().getDateTimeSpans(limitSpan);
        // Bargains with no span inside limitSpan are dropped here, so they get no segment bits and
        // their goods get no refs.
        if (spansArray.size() == 0) continue;
        if (logger.isTraceEnabled()) logger.trace(" spansArray:" + spansArray);
        BargainInfo bargainInfo = new BargainInfo(bargain.bgn_rewards_sale, bargain.getBargainData(), spansArray);
        infoList.add(bargainInfo);
      }

      // Segments作成のためにspanArraysを作成する
      DateTimeSpan.DateTimeSpanArray[] bargainSpanArrays = new DateTimeSpan.DateTimeSpanArray[infoList.size()];
      // Array position i matches infoList position i, which lets getSegmentBits(i) below hand each
      // bargain its own bits.
      for (int i = 0; i < bargainSpanArrays.length; i++)
        bargainSpanArrays[i] = infoList.get(i).spanArray;
      spans = new DateTimeSpan.DateTimeSpanSegments(bargainSpanArrays);

      // セグメントマップを作成する
      for (int i = 0; i < infoList.size(); i++)
        infoList.get(i).segmentBits = spans.getSegmentBits(i);

      // マップを作成する
      for (BargainInfo bargainInfo : infoList)
        map.put(bargainInfo.bargainData, bargainInfo);
    }

    private BargainInfo getBargainInfo(BargainData bargainData) {
      return map.get(bargainData);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      return "";
    }
  }

  private class BargainInfo {
    private int rewardsSale;
    private BargainData bargainData;
    private DateTimeSpan.DateTimeSpanArray spanArray;
    private BitSet segmentBits;

    private BargainInfo(int rewardsSale, BargainData bargainData, DateTimeSpan.DateTimeSpanArray spanArray) {
      // Rewards below 1, such as 0 or a negative value, are stored as 1, so no active bargain
      // pulls getRewards below its default.
      this.rewardsSale = Math.max(1, rewardsSale);
      this.bargainData = bargainData;
      this.spanArray = spanArray;
    }

  }
}
