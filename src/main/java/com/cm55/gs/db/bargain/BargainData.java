/*
 * The serialized contents of one bargain (Bargain.bgn_bargain_data): the dates and times it is
 * valid (dateTimeSelection), the special days with their own values, how values are given
 * (DiscountType), and the goods list. A goods entry is either one real goods or an assembly of
 * member goods (mix: any members count together; set: each member in a fixed count). Each entry
 * holds its value for the normal period and one value per special day.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.tspan.DateAndTimes;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.DateTimeSpan;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * 特売データ
 */
@Persistent
public class BargainData implements Serializable {
  private static final long serialVersionUID = 1L;

  /** 値の種類 */
  public enum DiscountType {
    PRICE("売価"),
    DISCOUNT("値引額"),
    RATE("値引率");
    public final String desc;
    private DiscountType(String desc) { this.desc = desc; }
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

  public void setBargain(Bargain bargain) { this.bargain = bargain; }
  public Bargain getBargain() { return bargain; }

  public DiscountType getDiscountType() { return DiscountType.values()[discountType]; }
  public void setDiscountType(DiscountType type) { discountType = type.ordinal(); }

  /** 特別日 */
  public static class SpecialSpan implements Serializable {
    private static final long serialVersionUID = 1L;
    public DateAndTimes dateAndTimes;
    public SpecialSpan(DateAndTimes dateAndTimes) { this.dateAndTimes = dateAndTimes; }
    @Override public String toString() { return dateAndTimes.toString(); }
  }

  /** 商品の抽象 */
  public abstract class AbstractGoods implements Serializable {
    private static final long serialVersionUID = 1L;
    /** 通常期間の値 */
    public Integer discountValue;
    /** 特別日ごとの値 */
    public List<Integer> specialValues = new ArrayList<>();
    /** チラシ番号 */
    public String flyerNumber;

    public BargainData getBargainData() { return BargainData.this; }
    public String getFlyerNo() { return flyerNumber; }
    /** 種類の表示名 */
    public abstract String getTypeString();
  }

  /** 単品 */
  public class RealGoods extends AbstractGoods {
    private static final long serialVersionUID = 1L;
    public Long goodsId;
    public RealGoods(Long goodsId) { this.goodsId = goodsId; }
    public Goods getGoods() { return (Goods)bargain.getSession().getById(goodsId); }
    @Override public String getTypeString() { return "単品"; }
  }

  /** アセンブリのメンバー */
  public static class AssemblyMember implements Serializable {
    private static final long serialVersionUID = 1L;
    public Long goodsId;
    /** 構成数（セットの場合） */
    public int itemCount = 1;
    public AssemblyMember(Long goodsId) { this.goodsId = goodsId; }
    public Goods getGoods(Session session) { return (Goods)session.getById(goodsId); }
  }

  /** アセンブリ（ミックス・セット） */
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
    /** メンバーを追加する。既にあれば追加しない */
    public boolean addGoods(Long goodsId) {
      for (AssemblyMember m: memberList) if (m.goodsId.equals(goodsId)) return false;
      memberList.add(new AssemblyMember(goodsId));
      return true;
    }
    /** メンバーが無いときの警告、無ければnull */
    public String getWarning() {
      if (memberList.isEmpty()) return "構成商品がありません";
      return null;
    }
  }

  /** ミックス */
  public class MixGoods extends AssemblyGoods {
    private static final long serialVersionUID = 1L;
    @Override public String getTypeString() { return "ミックス"; }
  }

  /** セット */
  public class SetGoods extends AssemblyGoods {
    private static final long serialVersionUID = 1L;
    @Override public String getTypeString() { return "セット"; }
  }

  /*** 商品 ***/

  public int getGoodsCount() { return abstractGoodsList.size(); }
  public AbstractGoods getAbstractGoods(int index) { return abstractGoodsList.get(index); }
  public AbstractGoods[] getAbstractGoodsArray() { return abstractGoodsList.toArray(new AbstractGoods[0]); }
  public void addAbstractGoods(AbstractGoods goods) { abstractGoodsList.add(goods); }
  public void removeAbstractGoods(int index) { abstractGoodsList.remove(index); }

  public boolean isAssembled(AbstractGoods goods) { return goods instanceof AssemblyGoods; }

  /** 単品としての商品のインデックス、無ければ-1 */
  public int indexOfGoods(Long goodsId) {
    for (int i = 0; i < abstractGoodsList.size(); i++) {
      AbstractGoods g = abstractGoodsList.get(i);
      if (g instanceof RealGoods && ((RealGoods)g).goodsId.equals(goodsId)) return i;
    }
    return -1;
  }

  /** 単品・アセンブリメンバーとして含まれる全商品ID */
  public Long[] getGoodsIds() {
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
    if (overlaps(dateAndTimes, null)) return -1;
    specialList.add(new SpecialSpan(dateAndTimes));
    return specialList.size() - 1;
  }

  /** 特別日の日時を置き換える。他の特別日と日付が重なるなら置き換えずに-1を返す */
  public int replaceSpan(SpecialSpan old, DateAndTimes dateAndTimes) {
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
    int index = specialList.indexOf(span);
    for (int row = 0; row < abstractGoodsList.size(); row++) {
      if (getSpecialDiscount(row, index) != null) return false;
    }
    return true;
  }

  /** 特別日を削除し、各商品の対応する値も削除する */
  public void removeSpan(SpecialSpan span) {
    int index = specialList.indexOf(span);
    specialList.remove(index);
    for (AbstractGoods g: abstractGoodsList) {
      if (index < g.specialValues.size()) g.specialValues.remove(index);
    }
  }

  /** 商品の特別日の値、未設定ならnull */
  public Integer getSpecialDiscount(int row, int special) {
    List<Integer> values = abstractGoodsList.get(row).specialValues;
    if (special >= values.size()) return null;
    return values.get(special);
  }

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
    Integer[] values = new Integer[1 + specialList.size()];
    if (dateTimeSelection.dateSelectionArray.contains(date)) values[0] = goods.discountValue;
    for (int i = 0; i < specialList.size(); i++) {
      if (specialList.get(i).dateAndTimes.getDateSpan().contains(new DateSpan(date))) {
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
    for (EDate date: new TreeSet<>(dateTimeSelection.dateSelectionArray.getDatesWithin(limitSpan))) {
      arrays.add(new DateTimeSpan.DateTimeSpanArray(date, dateTimeSelection.timeSpanArray));
    }
    for (SpecialSpan special: specialList) {
      arrays.add(special.dateAndTimes.toDateTimeSpan().intersectDateSpan(limitSpan));
    }
    return new DateTimeSpan.DateTimeSpanArray(arrays.toArray(new DateTimeSpan.DateTimeSpanArray[0]));
  }

  @Override
  public String toString() {
    return dateTimeSelection + " " + Arrays.toString(getGoodsIds());
  }
}
