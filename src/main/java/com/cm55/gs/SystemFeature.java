/*
 * Declares the optional features as a tree: each constant names its parent, a title and a
 * description, and ALL_FUNCTIONS, with no parent, is the root. A parent must be declared before
 * its children, because constructor arguments can only refer to earlier constants.
 */
package com.cm55.gs;

import java.util.HashMap;
import java.util.Map;

/**
 * システムに用意された機能。
 * 各機能は、オンの場合に「提供する」「提供しない」が選択できる。
 */
public enum SystemFeature {
  ALL_FUNCTIONS(null, "全機能", ""),

  GOODS_ATTR(ALL_FUNCTIONS, "商品の特殊属性を使用する", "商品の特殊な属性を使用します"),

  GOODS_LIMIT(GOODS_ATTR, "商品の期限管理を行う", "商品の期限管理を行います。"),

  CREDIT_SALE(ALL_FUNCTIONS, "売掛を行う", "売掛販売を行います。レジでの売掛処理を行い、月末請求書の発行、入金の処理を行います"),

  CUSTOMER_RETURN(ALL_FUNCTIONS, "顧客返品を受け付ける", "顧客からの返品を受け付けます"),

  CUSTOMER_ORDER(ALL_FUNCTIONS, "顧客注文を受け付ける", "顧客からの注文を受け付けます"),

  REGISTER(ALL_FUNCTIONS, "レジスターを使用する", "チェックをはずすとレジスタータブ（レジスター画面やレジスター機器設定画面など）が表示されなくなります。"),

  DELIVERY(ALL_FUNCTIONS, "配送を行う",
          "配送を行います。チェックをはずすとレジでの配送指定ができなくなり、\n配送計画作成画面が表示されなくなります。"),

  LENDING(ALL_FUNCTIONS, "貸出品管理を行う",
          "貸出品管理を行います。オフィス家具カタログや特殊な工具類など、どの顧客に貸し出すかを記録し、貸出中であるかを一覧し、返却処理を行います。\n" +
          "なお、現在は「無料貸出」のみを想定しています。本格的なレンタル業等には対応していません。"),
  REPAIR_TRUST(ALL_FUNCTIONS, "預かり管理を行う",
          "修理品の預かり履歴を記録し、お預かり票を発行します");

  public final SystemFeature parent;
  public final String title;
  public final String desc;

  SystemFeature(SystemFeature parent, String title, String desc) {
    this.parent = parent;
    this.title = title;
    this.desc = desc;
  }

  /**
   * Filled by the static block, which runs after all constants exist. Keys are the constant names,
   * the same strings SysConfig uses as enabledMap keys.
   */
  private static final Map<String, SystemFeature> byName = new HashMap<String, SystemFeature>();
  static {
    for (SystemFeature feature: values()) {
      byName.put(feature.toString(), feature);
    }
  }

  /**
   * Returns null for a name that matches no constant.
   */
  public SystemFeature fromName(String name) {
    return byName.get(name);
  }

}
