/*
 * Immutable total, body and tax GsPrices; in each constructor tax equals total minus body and is
 * never taken from the caller. The varargs constructor and plus add totals and bodies separately,
 * skip nulls and derive tax from those sums.
 */
package com.cm55.gs.db.value;

/**
 * GsPriceのコンテナ。総額、本体、税額を保持。
 */
public class Price {
  
  public static final Price ZERO = new Price(GsPrice.ZERO, GsPrice.ZERO);
  
  private final GsPrice total;
  private final GsPrice body;
  private final GsPrice tax;
  
  public Price() {
    total = GsPrice.ZERO;
    body = GsPrice.ZERO;
    tax = GsPrice.ZERO;
  }
  
  /**
   * Example: (110, 100) and (220, 200) sum to total 330, body 300, tax 30; no arguments give all
   * zeros.
   */
  public Price(Price... prices) {
    GsPrice t = GsPrice.ZERO;
    GsPrice b = GsPrice.ZERO;
    for (Price p: prices) {
      if (p == null) continue;
      t = t.add(p.total);
      b = b.add(p.body);
    }
    this.total = t;
    this.body = b;
    this.tax = total.subtract(body);
  }

  /** 総額と本体価格を指定する。税額はその差額 */
  public Price(GsPrice total, GsPrice body) {
    this.total = total;
    this.body = body;
    this.tax = total.subtract(body);
  }
  
  
  //////////////////////////////////////////////////////
  // 取得
  
  public GsPrice getBody() {
    return body;
  }
  
  public GsPrice getTax() {
    return tax;
  }
  
  public GsPrice getTotal() {
    return total;
  }    
  
  //////////////////////////////////////////////////////
  // 和計算
  
  public Price plus(Price that) {
    if (that == null) return this;
    return new Price(total.add(that.total), body.add(that.body));
  }

  //////////////////////////////////////////////////////
  // 諸々
  
  @Override
  public String toString() {
    // Each part keeps its own thousands commas: total 1,100, body 1,000 prints as 1,100,1,000,100.
    return total.toString() + "," + body.toString() + "," + tax.toString();
  }
  
}
