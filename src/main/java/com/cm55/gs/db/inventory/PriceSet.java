/*
 * Groups a body price, a consumption tax amount and a fare; each starts at GsPrice.ZERO, so the
 * no-argument constructor yields an all-zero set.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.value.GsPrice;

/** 価格の組み合わせ */
public class PriceSet {
  public GsPrice bodyPrice=GsPrice.ZERO;//本体価格
  public GsPrice taxPrice=GsPrice.ZERO; //消費税金額
  public GsPrice carfare=GsPrice.ZERO; //運賃

  public PriceSet(GsPrice bodyPrice, GsPrice taxPrice, GsPrice carfare) {
    this.bodyPrice = bodyPrice;
    this.taxPrice = taxPrice;
    this.carfare = carfare;
  }

  public PriceSet(double bodyPrice, double taxPrice, double carfare) {
    // The double form wraps each amount in a new GsPrice.
    this.bodyPrice = new GsPrice(bodyPrice);
    this.taxPrice = new GsPrice(taxPrice);
    this.carfare = new GsPrice(carfare);
  }

  public PriceSet() {
  }

  public String toString() {
      return  "bodyPrice:"+bodyPrice+", taxPrice:"+taxPrice+", carfare:"+carfare;
  }
}
