/*
 * The serialized contents of one bargain (Bargain.bgn_bargain_data): the dates and times it is
 * valid (dateTimeSelection), the special days with their own values, how values are given
 * (DiscountType), and the goods list. A goods entry is either one real goods or an assembly of
 * member goods (mix: any members count together; set: each member in a fixed count). Each entry
 * holds its value for the normal period and one value per special day.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.tspan.DateAndTimes;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.DateTimeSpan;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * 特売データ
 */
@Persistent
public class BargainData implements Serializable {
  private static final long serialVersionUID = 1L;

  /** 値の種類 */
  public enum DiscountType {
    /**
     * PRICE means discountValue is the selling price itself, DISCOUNT is an amount taken off the
     * selling price, and RATE is a percentage taken off it; getPrice applies these three readings.
     */
    PRICE("売価"),
    DISCOUNT("値引額"),
    RATE("値引率");
    public final String desc;
    private DiscountType(String desc) { this.desc = desc; }
    /**
     * The labels are in ordinal order, so the index of a chosen label equals the ordinal stored in
     * discountType.
     */
    public static final String[] LABELS = { PRICE.desc, DISCOUNT.desc, RATE.desc };
  }

  /** 日時選択（通常期間） */
  public DateTimeSelection dateTimeSelection = new DateTimeSelection();

  /** 特別日 */
  public List<SpecialSpan> specialList = new ArrayList<>();

  /** 値の種類。DiscountTypeの序数 */
  public int discountType;

  /** 商品 */
  public List<AbstractGoods> abstractGoodsList = new ArrayList<>();

  /** 所属する特売レコード。保存しない */
  private transient Bargain bargain;

  /**
   * bargain is transient and comes back null after deserialization, so it must be set again before
   * any call that reaches the session, such as RealGoods.getGoods, sort, hasDecimalPriceInAssembly
   * or getGoodsState.
   */
  public void setBargain(Bargain bargain) { this.bargain = bargain; }
  public Bargain getBargain() { return bargain; }

  /**
   * The type is kept as a plain ordinal, so reordering the enum constants changes the meaning of
   * stored data, and an ordinal outside 0 to 2 makes values() indexing throw.
   */
  public DiscountType getDiscountType() { return DiscountType.values()[discountType]; }
  public void setDiscountType(DiscountType type) { discountType = type.ordinal(); }

  /** 特別日 */
  @Persistent
  public static class SpecialSpan implements Serializable {
    private static final long serialVersionUID = 1L;
    public DateAndTimes dateAndTimes;
    public SpecialSpan(DateAndTimes dateAndTimes) { this.dateAndTimes = dateAndTimes; }
    @Override public String toString() { return dateAndTimes.toString(); }
  }

  /** 商品の抽象 */
  @Persistent
  public abstract class AbstractGoods implements Serializable {
    /**
     * AbstractGoods and its subclasses are inner classes, so each instance carries its enclosing
     * BargainData, which is serialized with it and returned by getBargainData.
     */
    private static final long serialVersionUID = 1L;
    /** 通常期間の値 */
    public Integer discountValue;
    /** 特別日ごとの値 */
    public List<Integer> specialValues = new ArrayList<>();
    /** チラシ番号 */
    public String flyerNumber;

    public BargainData getBargainData() { return BargainData.this; }
    public String getFlyerNo() { return flyerNumber == null ? "" : flyerNumber; }
    /** 種類の表示名 */
    public abstract String getTypeString();
    /** 表に示す名称 */
    public abstract String getTitle();
    /**
     * 指定日の通常期間の値で売った場合の粗利。単品だけが求められ、値が無いか集合商品なら0。
     */
    public int getProfit(EDate date) {
      // Profit is the normal-period price minus the standard purchase price on the same date. For
      // example, a selling price of 200, a RATE value of 15 and a purchase price of 120 give 170 -
      // 120 = 50.
      if (!(this instanceof RealGoods) || discountValue == null) return 0;
      Goods goods = ((RealGoods)this).getGoods();
      return getPrice(date) - goods.getBuyingPrice(date, PriceKind.StdPurchase).toInteger();
    }
    /** 指定日の通常期間の値で売る単価。値のある単品について求める */
    public int getPrice(EDate date) {
      // Integer arithmetic truncates: with a selling price of 199 and RATE 15, the price is
      // 199*85/100 = 16915/100 = 169. DISCOUNT 30 on 199 gives 169, and PRICE returns
      // discountValue unchanged.
      int selling = ((RealGoods)this).getGoods().getSellingPrice(date, PriceKind.Selling).toInteger();
      switch (getDiscountType()) {
      case DISCOUNT: return selling - discountValue;
      case RATE: return selling * (100 - discountValue) / 100;
      default: return discountValue;
      }
    }
  }

  /** 単品 */
  @Persistent
  public class RealGoods extends AbstractGoods {
    private static final long serialVersionUID = 1L;
    public Long goodsId;
    public RealGoods(Long goodsId) { this.goodsId = goodsId; }
    /**
     * The goods record is looked up through the enclosing bargain's session on every call; nothing
     * is cached.
     */
    public Goods getGoods() { return (Goods)bargain.getSession().getById(goodsId); }
    @Override public String getTypeString() { return "単品"; }
    @Override public String getTitle() { return getGoods().getFullName(); }
  }

  /** アセンブリのメンバー */
  @Persistent
  public static class AssemblyMember implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long goodsId;
    /** 構成数（セットの場合） */
    public int itemCount = 1;
    /**
     * itemCount starts at 1 and is changed only by the caller, for example through addGoods.
     */
    public AssemblyMember(Long goodsId) { this.goodsId = goodsId; }
    public Goods getGoods(Session session) { return (Goods)session.getById(goodsId); }
  }

  /** アセンブリ（ミックス・セット） */
  @Persistent
  public abstract class AssemblyGoods extends AbstractGoods {
    private static final long serialVersionUID = 1L;
    public String name;
    public List<AssemblyMember> memberList = new ArrayList<>();
    public String getName() { return name; }
    public String getTitle() { return getTypeString() + "：" + name; }
    public AssemblyMember[] getMembers() { return memberList.toArray(new AssemblyMember[0]); }
    public int getMemberCount() { return memberList.size(); }
    public AssemblyMember getMemberAt(int index) { return memberList.get(index); }
    public void removeMember(int index) { memberList.remove(index); }
    /** メンバーを構成数を指定して追加する。既にあれば追加せずにその旨を返す。追加できればnull */
    public String addGoods(Long goodsId, int itemCount) {
      // Duplicates are matched by goods id, and when one is found the existing member's itemCount
      // is left unchanged.
      for (AssemblyMember m: memberList) if (m.goodsId.equals(goodsId)) return "既に登録されています";
      AssemblyMember member = new AssemblyMember(goodsId);
      member.itemCount = itemCount;
      memberList.add(member);
      return null;
    }
    /** メンバーが無いときの警告、無ければnull */
    public String getWarning() {
      if (memberList.isEmpty()) return "構成商品がありません";
      return null;
    }
  }

  /** ミックス */
  @Persistent
  public class MixGoods extends AssemblyGoods {
    private static final long serialVersionUID = 1L;
    /** ミックス＆マッチの成立する商品数 */
    public int mixCount = 2;
    /**
     * mixCount defaults to 2 and is not checked against the number of members.
     */
    @Override public String getTypeString() { return "ミックス"; }
  }

  /** セット */
  @Persistent
  public class SetGoods extends AssemblyGoods {
    private static final long serialVersionUID = 1L;
    @Override public String getTypeString() { return "セット"; }
  }

  /*** 商品 ***/

  public int getGoodsCount() { return abstractGoodsList.size(); }
  public AbstractGoods getAbstractGoods(int index) { return abstractGoodsList.get(index); }
  public AbstractGoods[] getAbstractGoodsArray() { return abstractGoodsList.toArray(new AbstractGoods[0]); }
  /** 商品を加える。同じ単品が既にあれば加えずにfalse */
  public boolean addAbstractGoods(AbstractGoods goods) {
    // Single goods are duplicates when they share a goods id. Assemblies are found through
    // List.indexOf, which uses equals and is not overridden in these classes, so only the very
    // same assembly object counts as present. Two assemblies with equal contents can both be
    // added.
    if (indexOf(goods) >= 0) return false;
    abstractGoodsList.add(goods);
    return true;
  }

  /** 商品の位置。単品は同じ商品IDの行を探す。無ければ-1 */
  public int indexOf(AbstractGoods goods) {
    if (goods instanceof RealGoods) return indexOfGoods(((RealGoods)goods).goodsId);
    return abstractGoodsList.indexOf(goods);
  }

  /** チラシ番号順に並べる。番号の無いものは後ろ */
  public void sortByFlyerNumber() {
    // Flyer numbers compare as strings, so "10" sorts before "9". List.sort is stable, so entries
    // with equal or missing numbers keep their relative order.
    abstractGoodsList.sort(Comparator.comparing((AbstractGoods g) -> g.flyerNumber,
        Comparator.nullsLast(Comparator.naturalOrder())));
  }

  /** 単品を商品の順に並べる。集合商品はその後ろに元の順で置く */
  public void sort(ChainedComparator<Goods> comparator) {
    // The comparator gets the session before sorting because it compares Goods records loaded
    // through it.
    comparator.bindSession(bargain.getSession());
    abstractGoodsList.sort((a, b) -> {
      // Two assemblies compare as 0 and an assembly compares after any single goods. Together with
      // the stable sort, this places all single goods first and leaves the assemblies in their
      // original order after them.
      if (!(a instanceof RealGoods)) return (b instanceof RealGoods) ? 1 : 0;
      if (!(b instanceof RealGoods)) return -1;
      return comparator.compare(((RealGoods)a).getGoods(), ((RealGoods)b).getGoods());
    });
  }

  /** 集合商品のメンバーに小数点のある売価の商品があるか */
  public boolean hasDecimalPriceInAssembly() {
    // Prices are checked as of today's date only, not over the bargain's period.
    EDate today = new EDate();
    for (AbstractGoods g: abstractGoodsList) {
      if (!(g instanceof AssemblyGoods)) continue;
      for (AssemblyMember m: ((AssemblyGoods)g).memberList) {
        // The check stops at the first member whose selling price has a fractional part.
        if (m.getGoods(bargain.getSession()).getSellingPrice(today, PriceKind.Selling).hasFraction()) return true;
      }
    }
    return false;
  }

  /** 集合商品の警告があれば最初のものを返す。無ければnull */
  public String validate() {
    // Only assemblies are checked. The first warning is prefixed with the assembly's title, for
    // example "セット：name：構成商品がありません".
    for (AbstractGoods g: abstractGoodsList) {
      if (!(g instanceof AssemblyGoods)) continue;
      String warning = ((AssemblyGoods)g).getWarning();
      if (warning != null) return g.getTitle() + "：" + warning;
    }
    return null;
  }

  /** 商品の状態を得る */
  public GoodsState getGoodsState() {
    return new GoodsState();
  }

  /**
   * 登録商品の状態。単品・集合商品の数と、単品の属する商品グループのうちリストされていない商品。
   */
  public class GoodsState {
    int realCount;
    int assemblyCount;
    final TreeSet<Long> unlisted = new TreeSet<>();

    /**
     * The counts and the unlisted set are computed once here, so a GoodsState is a snapshot that
     * later list edits do not update.
     */
    GoodsState() {
      Session session = bargain.getSession();
      TreeSet<Long> groupIds = new TreeSet<>();
      for (AbstractGoods g: abstractGoodsList) {
        if (!(g instanceof RealGoods)) {
          assemblyCount++;
          continue;
        }
        realCount++;
        // Only the goods groups of single goods are collected; members of assemblies add no group.
        Long groupId = ((RealGoods)g).getGoods().gds_goods_group_id;
        if (groupId != null) groupIds.add(groupId);
      }
      // With no group ids the store lookup is skipped and unlisted stays empty.
      if (groupIds.isEmpty()) return;
      Map<Long, ArrayList<Long>> byGroup = ((Goods.GoodsStore)session.getStore(Goods.class)).mapIdsByGroup();
      for (Long groupId: groupIds) {
        ArrayList<Long> ids = byGroup.get(groupId);
        if (ids == null) continue;
        // A goods in the same group that appears only as an assembly member still counts as
        // unlisted, because indexOfGoods looks only at single goods. The TreeSet keeps ids sorted
        // and merges repeats.
        for (Long id: ids) if (indexOfGoods(id) < 0) unlisted.add(id);
      }
    }

    public int getUnlistedCount() { return unlisted.size(); }
    public Long[] getUnlistedGoodsIds() { return unlisted.toArray(new Long[0]); }

    public String getSummary() {
      String s = "単品 " + realCount + " 件、集合商品 " + assemblyCount + " 件。";
      if (!unlisted.isEmpty()) s += "リストされていないグループ商品が " + unlisted.size() + " 件あります。";
      return s;
    }
  }
  public void removeAbstractGoods(int index) { abstractGoodsList.remove(index); }

  public boolean isAssembled(AbstractGoods goods) { return goods instanceof AssemblyGoods; }

  /** 単品としての商品のインデックス、無ければ-1 */
  public int indexOfGoods(Long goodsId) {
    // A linear scan that returns the first single goods with the id; assemblies are skipped even
    // if they contain it.
    for (int i = 0; i < abstractGoodsList.size(); i++) {
      AbstractGoods g = abstractGoodsList.get(i);
      if (g instanceof RealGoods && ((RealGoods)g).goodsId.equals(goodsId)) return i;
    }
    return -1;
  }

  /** 単品・アセンブリメンバーとして含まれる全商品ID */
  public Long[] getGoodsIds() {
    // This takes the union of single goods ids and all assembly member ids, so an id used in
    // several entries appears once, in ascending order.
    TreeSet<Long> ids = new TreeSet<>();
    for (AbstractGoods g: abstractGoodsList) {
      if (g instanceof RealGoods) ids.add(((RealGoods)g).goodsId);
      else for (AssemblyMember m: ((AssemblyGoods)g).memberList) ids.add(m.goodsId);
    }
    return ids.toArray(new Long[0]);
  }

  /*** 特別日 ***/

  public int getSpecialCount() { return specialList.size(); }
  public SpecialSpan getSpan(int index) { return specialList.get(index); }

  /** 特別日を加える。既存の特別日と日付が重なるなら加えずに-1を返す */
  public int addSpan(DateAndTimes dateAndTimes) {
    // Only the date spans are compared and times of day are ignored, so two special days on the
    // same date never coexist. On success the new span's index is returned.
    if (overlaps(dateAndTimes, null)) return -1;
    specialList.add(new SpecialSpan(dateAndTimes));
    return specialList.size() - 1;
  }

  /** 特別日の日時を置き換える。他の特別日と日付が重なるなら置き換えずに-1を返す */
  public int replaceSpan(SpecialSpan old, DateAndTimes dateAndTimes) {
    // Passing old as the exception keeps the span from colliding with its own current dates. If
    // old is not in the list, its dates are still replaced and indexOf yields -1.
    if (overlaps(dateAndTimes, old)) return -1;
    old.dateAndTimes = dateAndTimes;
    return specialList.indexOf(old);
  }

  private boolean overlaps(DateAndTimes dateAndTimes, SpecialSpan except) {
    for (SpecialSpan special: specialList) {
      if (special != except && special.dateAndTimes.getDateSpan().intersects(dateAndTimes.getDateSpan())) return true;
    }
    return false;
  }

  /** 特別日に値を持つ商品が無いか */
  public boolean isUnused(SpecialSpan span) {
    // Special values are matched to special days by position, so this index is also the position
    // in each goods entry's specialValues.
    int index = specialList.indexOf(span);
    for (int row = 0; row < abstractGoodsList.size(); row++) {
      if (getSpecialDiscount(row, index) != null) return false;
    }
    return true;
  }

  /** 特別日を削除し、各商品の対応する値も削除する */
  public void removeSpan(SpecialSpan span) {
    // Removing the value at the same index shifts later values down by one, which keeps each
    // remaining value aligned with its special day. Lists too short to hold that index already
    // treat it as null and are left unchanged.
    int index = specialList.indexOf(span);
    specialList.remove(index);
    for (AbstractGoods g: abstractGoodsList) {
      if (index < g.specialValues.size()) g.specialValues.remove(index);
    }
  }

  /** 商品の特別日の値、未設定ならnull */
  public Integer getSpecialDiscount(int row, int special) {
    // specialValues may be shorter than specialList, and any missing trailing position reads as
    // null.
    List<Integer> values = abstractGoodsList.get(row).specialValues;
    if (special >= values.size()) return null;
    return values.get(special);
  }

  /**
   * The list is padded with nulls up to the index before setting. For example, with a size of 1
   * and special 3, nulls are added at 1, 2 and 3, and then position 3 is set.
   */
  public void setSpecialDiscount(int row, int special, Integer value) {
    List<Integer> values = abstractGoodsList.get(row).specialValues;
    while (values.size() <= special) values.add(null);
    values.set(special, value);
  }

  /**
   * 指定日における商品の値。先頭が通常期間の値（期間外ならnull）、以降は特別日ごとの値
   * （その日を含まない特別日はnull）。
   */
  public Integer[] getValuesAt(AbstractGoods goods, EDate date) {
    // Slot 0 is the normal-period value and slot 1 + i belongs to special day i. With two special
    // days and a date in the normal period and in the second special day only, the result is
    // [discountValue, null, value].
    Integer[] values = new Integer[1 + specialList.size()];
    if (dateTimeSelection.dateSelectionArray.contains(date)) values[0] = goods.discountValue;
    for (int i = 0; i < specialList.size(); i++) {
      if (specialList.get(i).dateAndTimes.getDateSpan().contains(new DateSpan(date))) {
        // The row is located with indexOf, which works by object identity here, so goods must be
        // an entry of this bargain's list.
        values[1 + i] = getSpecialDiscount(abstractGoodsList.indexOf(goods), i);
      }
    }
    return values;
  }

  /**
   * limitSpan内で通常期間と特別日が有効な日時を得る。
   */
  public DateTimeSpan.DateTimeSpanArray getDateTimeSpans(DateSpan limitSpan) {
    List<DateTimeSpan.DateTimeSpanArray> arrays = new ArrayList<>();
    // Dates are sorted and de-duplicated through a TreeSet, and each date is paired with the same
    // normal time spans.
    for (EDate date: new TreeSet<>(dateTimeSelection.dateSelectionArray.getDatesWithin(limitSpan))) {
      arrays.add(new DateTimeSpan.DateTimeSpanArray(date, dateTimeSelection.timeSpanArray));
    }
    DateTimeSpan.DateTimeSpanArray result = new DateTimeSpan.DateTimeSpanArray(arrays.toArray(new DateTimeSpan.DateTimeSpanArray[0]));
    // 特別日は通常期間と重なりうるのでマージする
    for (SpecialSpan special: specialList) {
      // Each special day is clipped to limitSpan before merging, so nothing outside the limit
      // enters the result.
      result = result.mergeArrays(special.dateAndTimes.toDateTimeSpan().intersectDateSpan(limitSpan));
    }
    return result;
  }

  @Override
  public String toString() {
    // The result shows the normal date/time selection followed by the sorted ids from getGoodsIds;
    // special days are not included.
    return dateTimeSelection + " " + Arrays.toString(getGoodsIds());
  }
}
