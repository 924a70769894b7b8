/*
 * Fixed list of ten cash denominations from largest to smallest, each with a display label and its
 * GsMoney value; names holds the labels in the same order, which CashPanel uses to match its input
 * fields to denominations.
 */
package com.cm55.gs.swt.register.denomination;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.util.Converter;

public enum Denomination {

  D10000("１万円札", 10000), 
  D5000( "５０００円札", 5000), 
  D2000( "２０００円札", 2000),
  D1000( "１０００円札", 1000), 
  D500(  "５００円玉", 500), 
  D100(  "１００円玉", 100), 
  D50(   "５０円玉", 50),
  D10(   "１０円玉", 10), 
  D5(    "５円玉", 5), 
  D1(    "１円玉", 1);
  
  public final String name;  
  public final GsMoney value;

  Denomination(String name, int weight) {
    this.name = name;
    this.value = new GsMoney(weight);
  }
  
  public static final String names[] = new Converter<Denomination, String>(String.class) {

    @Override
    public String convert(Denomination dm) {
      return dm.name;

    }
  }.toTypedArray(values());

}
