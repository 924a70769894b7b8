/*
 * Defines the register functions that can be assigned to hotkeys, each with a numeric code, a
 * short button label and a description. `fromCode` turns a stored code back into a function
 * through a map built on first use, and `listValues` hands out the constants as an array.
 */
package com.cm55.gs.swt.register2;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * レジの諸機能。ホットキーに割り付けることができる。
 */
public enum RegisterFunction {
  
  SELECT_CASHDESK_1(0, "", "キャッシュデスク１を選択"),
  SELECT_CASHDESK_2(1, "", "キャッシュデスク２を選択"),
  SELECT_CASHDESK_3(2, "", "キャッシュデスク３を選択"),
  SELECT_CASHDESK_4(3, "", "キャッシュデスク４を選択"),
  
  DELETE_ONE_ITEM(10, "行削", "一つのアイテムを削除"), 
  DELETE_ALL_ITEMS(11, "全削", "すべてのアイテムを削除"), 
  CHANGE_DISCOUNT_RATE(12, "割引","割引率の変更"),
  CHANGE_DISCOUNT_PRICE(13, "値引","値引き額の変更"),
  CHANGE_ITEM_PRICE(14, "単価","商品単価の変更"),
  
  SUBTOTAL_DISCOUNT_RATE(15, "計割","小計割引率の変更"), 
  SUBTOTAL_DISCOUNT_PRICE(16, "計引","小計値引き額の変更"), 
  TAX_DISCOUNT(17, "税引","税額分値引"), 
  SUBTOTAL_TAX_DISCOUNT(18, "計税","小計して税額分値引"), 
  
  TOGGLE_RETURN_MODE(20, "返品","返品モードのトグル"),
  ENSURE_SUBTOTAL(21, "小計","小計行を作成"),
  MULTIPLY(22, "","掛け算モードに"),
  
  //////////// 確認・決定
  MANKEN(30, "万券","万券キー"),
  ENTER(31, "","実行１(Yes)"), 
  ESCAPE(32,"","キャンセル(No)"), 
  ENTER2(33, "","実行２(Yes)"),
  
  //////////// 商品
  ITEM_COUNT_INPUT(40, "数変","商品数量の指定"),
  ITEM_COUNT_1(41, "数１","数量を１にする"), 
  ITEM_COUNT_2(42, "数２","数量を２にする"), 
  ITEM_COUNT_3(43, "数３","数量を３にする"), 
  ITEM_COUNT_4(44, "数４","数量を４にする"), 
  
  // 行移動
  PREVIOUS_LINE(50, "前行","前行へ"), 
  NEXT_LINE(51, "次行","次行へ"), 

  // 保留
  SUSPEND_SESSION(60, "保留","売上登録の保留"), 
  
  // クライアント
  CUSTOMER_SELECT(70, "客指","顧客の指定"), 
  CUSTOMER_HISTORY(71, "客歴","顧客販売履歴"), 
  USE_POINTS(80, "Ｐ使","ポイントの使用"),
  
  // 入金
  RECEIVE_BY_METHOD(81,  "種入","金種指定入金"),
  
  // 掛売
  CREDIT_SALE(100, "掛売", "掛売"),
  
  // 商品
  GOODS_SELECT(110, "品選","商品の選択"),
  CHANGE_ALL_METHOD(111, "状態","販売状態の変更"),
  GOODS_INFO(112, "品情","商品の情報"),
  
  // レシート
  AKNOWREDGMENT(120, "領収","領収書の発行"),
  PRINT_RECEIPT(121, "ﾚｼｰﾄ","レシートの発行"),
  
  // 機器
  OPEN_DRAWER(130, "ド開","ドロワオープン"),
  
  // ヘルプ
  HELP(140, "ﾍﾙﾌﾟ","ヘルプ");
  
  
  /**
   * Codes are grouped by tens with gaps (4 to 9 are unused, for example), so they cannot be used
   * as array indexes; look them up through `fromCode`.
   */
  public final int code;
  
  public final String abbreviation;
  
  public final String desc;

  private RegisterFunction(int code, String abbreviation, String desc) {
    this.code = code;
    this.abbreviation = abbreviation;
    this.desc = desc;
  }
  
  @Override
  public String toString() {
    // Gives, for example, "ENTER=31 ... 実行１(Yes)", which is the form shown in trace logs and in
    // the not-ready message.
    return name() + "=" + code + " ... " + desc;
  }
  
  ///////////////////////////////////////////////////////////////////////////
  private static HashMap<Integer, RegisterFunction> codeMap;
  
  /** コードにより機能を取得する。無効ならnull */
  public static RegisterFunction fromCode(int code) {
    // The map is built once, on the first call, from every constant; later calls reuse it.
    if (codeMap == null) {
      codeMap = new HashMap<Integer, RegisterFunction>();
      for (RegisterFunction function: values()) {
        // The duplicate check runs only with assertions enabled; otherwise a repeated code would
        // keep the later constant.
        assert !codeMap.containsKey(function.code);
        codeMap.put(function.code, function);
      }
    }
    // Any code with no constant gives null; for example `fromCode(5)` and `fromCode(19)` both
    // return null.
    return codeMap.get(code);
  }

  /**
   * Returns a new array in declaration order, the same order as `values()`.
   */
  public static RegisterFunction[] listValues() {
    ArrayList<RegisterFunction> list = new ArrayList<RegisterFunction>();
    for (RegisterFunction function: values()) {
      list.add(function);
    }
    return list.toArray(new RegisterFunction[0]);
  }
  
}
