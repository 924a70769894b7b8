/*
 * Describes a radio group: the option texts, an optional method name and images, and a vertical
 * flag. The two-argument constructor leaves method null. Only the constructor that takes a
 * vertical flag and asVertical set vertical; otherwise it stays false and images stays null.
 */
package com.cm55.grid;

/**
 * ラジオボタンで選択肢を用意する場合の仕様。
 * ラジオで選べる選択肢とそれらの選択肢の連接できる変数名やイベント処理メソッドなど。
 *
 */
public class RadioOptions extends NamedItem {

  public String[] texts;
  public String method;
  public Object[] images;
  public boolean vertical;

  public RadioOptions(String varName, String[] options) {
    this(varName, options, null);
  }

  /**
   * コンストラクタ
   */
  public RadioOptions(String varName, String[] texts, String method) {
    super(varName);
    this.texts = texts;
    this.method = method;
  }

  public RadioOptions(String varName, String[] texts, String method, boolean vertical) {
    super(varName);
    this.texts = texts;
    this.method = method;
    this.vertical = vertical;
  }

  /**
   * コンストラクタ
   */
  public RadioOptions(String varName, Object[] images, String[] texts, String method) {
    super(varName);
    this.texts = texts;
    this.method = method;
    this.images = images;
  }

  /**
   * Returns this so it can be chained onto a constructor call.
   */
  public RadioOptions asVertical() {
    vertical = true;
    return this;
  }

}
