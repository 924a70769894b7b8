/*
 * Holds what is needed to build a combo: the name passed to NamedItem, item texts, a method name
 * and optional images, which the first constructor leaves null.
 */
package com.cm55.grid;

public class ComboSpec extends NamedItem {
  public String[] texts;
  public String method;
  public Object[] images;

  /**
   * コンボを作成する。
   *
   * @param varName 変数名
   * @param items アイテム
   * @param method メソッド
   */
  public ComboSpec(String varName, String[] items, String method) {
    super(varName);
    this.texts = items;
    this.method = method;
  }

  public ComboSpec(String varName, Object[] images, String[] items, String method) {
    super(varName);
    this.texts = items;
    this.method = method;
    this.images = images;
  }
}
