/*
 * Lists the price kinds, each with a display name and a flag for the selling or buying side, and
 * exposes the names as an array in declaration order.
 */
package com.cm55.gs.db.goods;

import com.cm55.util.Converter;

/**
 * 商品価格種類
 *
 */
public enum PriceKind {

  Maker("メーカー価格", PriceDivision.SELLING),
  Display("表示価格", PriceDivision.SELLING),
  Selling("売上価格", PriceDivision.SELLING),
  Discount("値引価格", PriceDivision.SELLING),
  StdPurchase("標準仕入", PriceDivision.BUYING),
  Carfare("標準運賃", PriceDivision.BUYING);

  /**
   * Selling or buying side of this kind.
   */
  public final PriceDivision division;
  
  /** 種類の表示名 */
  public final String desc; 
  
  PriceKind(String name, PriceDivision division) {
    this.desc = name;
    this.division = division;
  }
  
  public static int length() {
    return values().length;
  }
  
  /* 価格の説明名 */
  public static final String[] descriptions = new Converter<PriceKind, String>(String.class) {
    // Runs once at class load, so descriptions[k.ordinal()] is the display name of k.
    @Override
    public String convert(PriceKind s) {
      return s.desc;
    }
  }.toTypedArray(PriceKind.values());
  
}
