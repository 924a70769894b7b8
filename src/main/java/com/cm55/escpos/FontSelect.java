/*
 * Same mapping as Font2: font choices go to printer values in two ranges, 0x00–0x02 and 0x30–0x32.
 */
package com.cm55.escpos;

/**
 * 利用可能なフォントたち
 * 
 *
 */
public enum FontSelect {
  
  /** フォントＡ（0x00すなわち、0） */
  FONT_A_0(0x00),
  
  /** フォントＢ（0x01すなわち1） */
  FONT_B_1(0x01),
  
  /** フォントＣ（0x02すなわち2） */
  FONT_C_2(0x02),
  
  /** フォントＡ（0x30すなわち、0） */
  FONT_A_48(0x30),
  
  /** フォントＢ（0x31すなわち1) */
  FONT_B_49(0x31),
  
  /** フォント（0x32すなわち2) */
  FONT_B_50(0x32);
  
  /** プリンタに設定される値 */
  public final int value;
  
  /** enum定義 */
  private FontSelect(int  value) {
    this.value = value;
  }
  
  /** プリンタの値からオブジェクトに変換する */
  public static FontSelect fromValue(int value) {
    // Returns the first constant whose value matches, or null for any other value.
    for (FontSelect font: values()) {
      if (font.value == value) return font;
    }
    return null;
  }
  
}
