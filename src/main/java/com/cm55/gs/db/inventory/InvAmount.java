/*
 * Holds a stock quantity with its total body, tax and carfare amounts, and uses exceeds to record
 * how far a withdrawal went beyond the stock held.
 */
package com.cm55.gs.db.inventory;

class InvAmount {

  public int quantity;
  public double bodyPrice;
  public double taxPrice;
  public int exceeds;
  public double carfare;


  public @Override String toString() {
    return "qty:"+quantity+", body:"+bodyPrice+", tax:"+taxPrice+", exc:"+exceeds;
  }

  public InvAmount() {
  }

  public InvAmount(int quantity, double bodyPrice, double taxPrice, double carfare) {
    this.quantity = quantity;
    this.bodyPrice = bodyPrice;
    this.taxPrice = taxPrice;
    this.carfare = carfare;
  }

  public InvAmount(int quantity, double bodyPrice, double taxPrice, double carfare, int exceeds) {
    this(quantity, bodyPrice, taxPrice, carfare);
    this.exceeds = exceeds;
  }

  /**
   * Takes extQty units out at this stock's average unit prices and reduces this amount
   * accordingly. Example with 10 units and body 1000: split(4) returns 4 units for 400 and leaves
   * 6 for 600; split(12) returns quantity 12, body 1000 and exceeds 2, leaving zero. Carfare is
   * neither taken nor charged.
   */
  public InvAmount split(int extQty) {
    if (quantity == 0) {
      return new InvAmount(extQty, 0, 0, 0, extQty);
    }

    double unitBody = bodyPrice/quantity;
    double unitTax = taxPrice/quantity;

    int avail = Math.min(extQty,  quantity);
    InvAmount result = new InvAmount(avail, unitBody*avail, unitTax*avail, 0);

    // 当在庫から引き算
    this.quantity -= result.quantity;
    this.bodyPrice -= result.bodyPrice;
    this.taxPrice -= result.taxPrice;

    // 在庫を超えた分は超過数として記録する。
    if (extQty > avail) {
      result.quantity = extQty;
      result.exceeds = extQty - avail;
    }
    return result;
  }
  public void add(InvAmount qtyPrice) {
    this.quantity += qtyPrice.quantity;
    this.bodyPrice += qtyPrice.bodyPrice;
    this.taxPrice += qtyPrice.taxPrice;
    this.exceeds += qtyPrice.exceeds;
  }
}
