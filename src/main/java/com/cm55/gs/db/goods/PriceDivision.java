/*
 * Names the two price divisions, buying and selling, each with a display text.
 */
package com.cm55.gs.db.goods;

/**
 * 仕入れ価格・販売価格区分
 */
public enum PriceDivision {

  BUYING("仕入"),
  SELLING("販売");

  private PriceDivision(String desc) {
    this.desc = desc;
  }

  public final String desc;

}
