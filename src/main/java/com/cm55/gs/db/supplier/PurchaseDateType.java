/*
 * Lists the three dates a purchase query can be keyed on: delivery, purchase processing and
 * charged date.
 */
package com.cm55.gs.db.supplier;

import com.cm55.util.Converter;

/**
 * 対象日付
 */
public enum PurchaseDateType  {
  DELIVERY_DATE("納品日"),
  PROCESS_DATE("仕入処理日"),
  CHARGED_DATE("計上日") ;
  
  public final String desc;
  PurchaseDateType(String desc) {
    this.desc = desc;    
  }
  /**
   * Labels in ordinal order, for selection by index.
   */
  public static final String[] descriptions = new Converter<PurchaseDateType,String>(String.class) {
    @Override
    public String convert(PurchaseDateType type) { return type.desc; }
  }.toTypedArray(values());
}
