/*
 * Holds a fixed table of thirty goods categories, each with a number, a name and its reading, and
 * builds a parallel label array from it when the class loads. Lookups by number binary-search the
 * table, so it must stay sorted by ascending number with no duplicates. Positional access goes
 * through count and getByIndex, and number lookups go through indexOfNumber and findByNumber.
 */
package com.cm55.third.goods;

import java.util.Arrays;
import java.util.Comparator;

public class GoodsCategory {

  /**
   * indexOfNumber binary-searches this array by number, so new entries must keep ascending number
   * order, and MAX_NUMBER must be kept in step with the last number.
   */
  public static final GoodsCategory CATEGORIES[] = {
    new GoodsCategory(  1, "野菜",     "やさい"),
    new GoodsCategory(  2, "果物",     "くだもの"),
    new GoodsCategory(  3, "日配",     "にっぱい"),
    new GoodsCategory(  4, "調味料",   "ちょうみりょう"),
    new GoodsCategory(  5, "雑穀",     "ざっこく"),
    new GoodsCategory(  6, "お肉",     "おにく"),
    new GoodsCategory(  7, "海産加工", "かいさんかこう"),
    new GoodsCategory(  8, "加工品",   "かこうひん"),
    new GoodsCategory(  9, "お菓子",   "おかし"),
    new GoodsCategory( 10, "パン",     "ぱん"),
    new GoodsCategory( 11, "石鹸",     "せっけん"),
    new GoodsCategory( 12, "衣料品",   "いりょうひん"),
    new GoodsCategory( 13, "お茶",     "おちゃ"),
    new GoodsCategory( 14, "お米",     "おこめ"),
    new GoodsCategory( 15, "書籍",     "しょせき"),
    new GoodsCategory( 16, "たまご",   "たまご"),
    new GoodsCategory( 17, "鮮魚",     "せんぎょ"),
    new GoodsCategory( 18, "飲み物",   "のみもの"),
    new GoodsCategory( 19, "エコ雑貨", "えこざっか"),
    new GoodsCategory( 20, "化粧品",   "けしょうひん"),
    new GoodsCategory( 21, "アイスクリーム", "あいすくりーむ"),
    new GoodsCategory( 22, "牛乳",     "ぎゅうにゅう"),
    new GoodsCategory( 23, "お惣菜",   "おそうざい"),
    new GoodsCategory( 24, "ハム・ソーセージ", "はむそーせーじ"),
    new GoodsCategory( 25, "冷凍食品", "れいとうしょくひん"),
    new GoodsCategory( 26, "箱",       "はこ"),
    new GoodsCategory( 27, "送料",     "そうりょう"),
    new GoodsCategory( 28, "お酒",     "おさけ"),
    new GoodsCategory( 29, "季節商品", "きせつしょうひん"),
    new GoodsCategory( 30, "ギフト",   "ぎふと"),
  };

  /**
   * One slot longer than CATEGORIES, so the label for the category at index i sits at i + 1 and
   * slot 0 is filled separately.
   */
  public static final String LABELS[] = new String[CATEGORIES.length + 1];
  
  static {
    LABELS[0] = "";
    // Each label joins the number and the name with a colon; for example, category 4 becomes "4:"
    // followed by its name.
    for (int i = 0; i < CATEGORIES.length; i++) 
      LABELS[i + 1] = CATEGORIES[i].number + ":" + CATEGORIES[i].name;
  }
  
  public static final int MIN_NUMBER = 1;
  public static final int MAX_NUMBER = 30;
  
  private int number;
  private String name;
  private String name_yomi;
  
  public GoodsCategory(int number, String name, String name_yomi) {
    this.number = number;
    this.name = name;
    this.name_yomi = name_yomi;
  }
  
  public int getNumber() { return number; }
  
  public String getName() { return name; }
  
  public String getNameYomi() { return name_yomi; }
  
  public String toString() { return getName(); }
  
  public static int count() {
    return CATEGORIES.length;
  }
  
  public static GoodsCategory getByIndex(int index) {
    return CATEGORIES[index];
  }
  
  /**
   * Returns null for a number with no entry, such as 0 or 31.
   */
  public static GoodsCategory findByNumber(int number) {
    int index = indexOfNumber(number);
    if (index < 0) return null;
    return CATEGORIES[index];
  }
  
  public static int indexOfNumber(int number) {
    // Only the number of this probe matters, because the comparator below looks at nothing else.
    GoodsCategory tmp = new GoodsCategory(number, "", "");
    int index = Arrays.binarySearch(CATEGORIES, tmp, new Comparator<GoodsCategory>() {
      @Override
      public int compare(GoodsCategory d, GoodsCategory dd) {
        // The difference of the numbers orders them ascending, and values in 1..30 cannot
        // overflow.
        return d.number - dd.number;
      }
    });
    // binarySearch returns a negative insertion point when the number is absent; it is collapsed
    // to -1, so callers only test the sign.
    if (index < 0) return -1;
    return index;
  }
}
