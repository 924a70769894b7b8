/*
 * Holds a serializable commission setup: a commission type stored as an ordinal, a uniform rate,
 * per-goods-group rates keyed by group id, and a date span. rateFor picks the percentage for a
 * group, and applyCommission uses it to turn a sales price into a commission. validate checks the
 * setup against the session's goods groups and returns a message, or null when the setup is
 * acceptable.
 */
package com.cm55.gs.db.farmstand;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.Converter;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 *  手数料計算方法
 *
 */
@Persistent
public class CountingSetting implements Serializable {

  private static final long serialVersionUID = 1L;

  private int commissionType;

  public int uniformRate = 1;

  public Map<Long, Integer> eachRates = new HashMap<>();

  private DateSpan dateSpan;

  public CountingSetting() {
  }

  public CommissionType getCommissionType() {
    // commissionType defaults to 0, which is NONE, so a freshly built setting charges no
    // commission until a type is set.
    return CommissionType.values()[commissionType];
  }

  public void setCommissionType(CommissionType value) {
    commissionType = value.ordinal();
  }

  public boolean hasCommission() {
    if (getCommissionType() != CommissionType.NONE) return true;
    return false;
  }

  public DateSpan getDateSpan() {
    return dateSpan;
  }

  public void setDateSpan(DateSpan dateSpan) {
    this.dateSpan = dateSpan;
  }

  public int rateFor(Long groupId) {
    Integer rate = null;
    // EACH has no break: it reads the group's own rate and falls through, so a group missing from
    // eachRates gets uniformRate. RATE always uses uniformRate.
    switch (getCommissionType()) {
      case NONE:
        return 0;
      case EACH:
        rate = eachRates.get(groupId);
      case RATE:
      default:
        break;
    }
    if (rate == null) rate = uniformRate;
    return rate;
  }

  /**
   * 手数料を適用する。 その商品グループの手数料率を販売価格に掛け、100で割る。
   * 
   * @param groupId 商品グループID
   * @param salesPrice 販売価格
   * @return 手数料金
   */
  public GsPrice applyCommission(Long groupId, GsPrice salesPrice) {
    // Rates are percentages. With rate 8 and a price of 1500, the result is 1500*8/100 = 120, and
    // any rounding is left to GsPrice.divide.
    return salesPrice.multiply(rateFor(groupId)).divide(100);
  }

  /**
   * データの正当性を調べる。
   * 
   * @param session セッション
   * @return エラーメッセージまたはnull
   */
  public String validate(Session session) {

    // 手数料方法によって我々の処理がかわる

    if (getCommissionType() == CommissionType.EACH) {

      // 全てのグループコードが定義済みであることを確認する
      GoodsGroup.GoodsGroupStore groupStore =
          (GoodsGroup.GoodsGroupStore) session.getRelated(GoodsGroup.class);
      // removeAll leaves only the groups that have no entry in eachRates. Extra keys in eachRates
      // for unknown groups are not reported.
      Set<Long> allGroupCodes = groupStore.idSet();
      Set<Long> definedCodes = new HashSet<Long>(eachRates.keySet());
      allGroupCodes.removeAll(definedCodes);
      if (allGroupCodes.size() > 0) return "手数料率の指定されていない商品グループがあります";
    }

    if (dateSpan == null) return "日付範囲が指定されていません";

    return null;
  }

  /**
   * 手数料方法。
   */
  public enum CommissionType {
    NONE("無し"),
    RATE("一律"),
    EACH("グループ別");
    
    public final String desc;
    
    CommissionType(String desc) {
      this.desc=desc;
    }

    public static final String[] descriptions = new Converter<CommissionType,String>(String.class) {
      @Override
      public String convert(CommissionType item) {
       return item.desc;
      }      
    }.toTypedArray(CommissionType.values());
  }

}
