/*
 * One entry of a stored price list: the price that holds from its date on.
 */
package com.cm55.gs.db.price;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.util.EDate;
import com.cm55.util.Persistent;

import java.io.Serializable;

/**
 * 価格スロット。dateから有効な価格
 */
@Persistent
public class PriceSlot implements Serializable {

  private static final long serialVersionUID = 1L;

  /** 有効開始日 */
  public EDate date;

  /** 価格 */
  public GsPrice price;

  public PriceSlot(EDate date, GsPrice price) {
    this.date = date;
    this.price = price;
  }
}
