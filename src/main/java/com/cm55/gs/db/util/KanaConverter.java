/*
 * Turns text into a kana reading: convert runs it through ReadingConverter and then
 * KanaNormalizer, filters characters by Unicode block and trims the result. main only prints the
 * Unicode block of each char code from 0 to 255.
 */
package com.cm55.gs.db.util;

import com.cm55.util.StringUtil;

/**
 * カナ変換
 */
public class KanaConverter {

  public static String convert(String kanji) {
    String str = com.cm55.util.furigana.KanaNormalizer.convert(com.cm55.util.furigana.ReadingConverter.convert(kanji));
    StringBuilder buffer = new StringBuilder();
    boolean nowSpace = false;
    for (char ch: str.toCharArray()) {
      Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);

      // Only characters in the Hiragana or Halfwidth and Fullwidth Forms blocks, plus the
      // long-vowel mark, reach the output; every other character adds nothing.
      if (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || block == Character.UnicodeBlock.HIRAGANA || ch == 'ー') {
        buffer.append(ch);
        nowSpace = false;
      } else {
        if (!nowSpace) {
          buffer.append("");
          nowSpace = true;
        }
      }
    }
    return StringUtil.trim(buffer.toString());
  }
  
  public static void main(String[] args) {
      for(int i=0; i<256; i++) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of((char)i);
          System.out.println(i+", " + block);
      }
  }

}
