/*
 * Holds the settings for customer trades: two rounding modes stored as RoundingType ordinals, one
 * for rate discounts and one for tax, both defaulting to ROUND. The discount methods apply the
 * rate to the absolute price, round the discount amount by the stored mode, subtract it and then
 * restore the sign. load fetches the stored instance through the session, and applyTax combines it
 * with the consumption tax setting.
 */
package com.cm55.gs.db.customer;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.tax.GsConsumptionTax;
import com.cm55.gs.db.tax.RoundingType;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 顧客取引に関する設定。
 */
@Persistent
public class GsCustTradeSetting implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Kept as an int ordinal so the serialized form stays a plain int; reordering the RoundingType
   * constants would change the meaning of stored values.
   */
  public int discountRateRound;

  public int taxRound;

  public GsCustTradeSetting() {
    discountRateRound = RoundingType.ROUND.ordinal();
    taxRound = RoundingType.ROUND.ordinal();
  }

  public GsPrice discountByRate(GsPrice price, int rate) {

    // マイナス値であるかどうか
    boolean isMinus = false;

    // マイナス値であれば、ひっくり返す
    if (price.isNegative()) {
      isMinus = true;
      price = price.negate();
    }

    // 割引額
    GsPrice burden = price.multiply(rate / 100.0);

    // Case 0 rounds the discount down, 1 rounds half up and 2 rounds up, while any other value
    // leaves it unrounded. For example, a price of 1234 at rate 15 gives 185.1; case 0 makes that
    // 185, and the result is 1049. A price of -1234 gives -1049.
    switch (discountRateRound) {
    case 0: burden = burden.roundDown(); break;
    case 1: burden = burden.roundHalfUp(); break;
    case 2: burden = burden.roundUp(); break;
    default: break;
    }

    // 元の値から割引額を差し引く
    GsPrice discounted = price.subtract(burden);

    // マイナス値でひっくり返したものなら、もとに戻す。
    if (isMinus) discounted = discounted.negate();

    return discounted;
  }

  public GsPrice discountByRateDouble(GsPrice input, int rate) {
    boolean isMinus = false;
    if (input.isNegative()) {
      isMinus = true;
      input = input.negate();
    }

    // Does the same work as discountByRate but in double arithmetic; because the input is already
    // non-negative here, Math.round behaves as half up.
    double tmp = input.toDouble() *  rate / 100.0;
    switch (discountRateRound) {
    case 0: tmp = Math.floor(tmp); break;
    case 1: tmp = Math.round(tmp); break;
    case 2: tmp = Math.ceil(tmp); break;
    default: break;
    }

    GsPrice rateDiscounted = input.subtract(tmp);
    if (isMinus) rateDiscounted = rateDiscounted.negate();
    return rateDiscounted;
  }

  public void setDiscountRound(RoundingType type) {
    discountRateRound = type.ordinal();
  }
  public RoundingType getDiscountRound() {
    return RoundingType.values()[discountRateRound];
  }

  public void setTaxRound(RoundingType type) {
    taxRound = type.ordinal();
  }

  public RoundingType getTaxRound() {
    return RoundingType.values()[taxRound];
  }

  static public GsCustTradeSetting load(Session session) {
    DbUtil.BasicStoreAccess store = (DbUtil.BasicStoreAccess)session.getRelated(DbUtil.class);
    return store.getInstance(GsCustTradeSetting.class, true);
  }

  static public GsPrice applyTax(Session session, EDate taxDate, GsPrice value) {
    GsConsumptionTax consumptionTax = GsConsumptionTax.loadFromSession(session);
    GsCustTradeSetting tradeSetting = load(session);
    // Tax rounding follows the stored taxRound, and the taxed amount is converted back to a
    // GsPrice.
    return consumptionTax.getTaxed(taxDate, value, tradeSetting.getTaxRound()).toPrice();
  }
}
