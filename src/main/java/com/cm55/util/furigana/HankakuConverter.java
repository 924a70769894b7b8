/*
 * Converts full-width Japanese text to half-width form one char at a time through a TextFilter
 * chain. KanaFilter does the work: it tries the hiragana range, then the katakana range, then the
 * full-width ASCII range, then the punctuation map, and passes each result on; a char none of them
 * maps passes through unchanged. The kana tables hold two chars per source char, because one kana
 * can become a base char plus a trailing one. convert puts KanaFilter in front of a collecting
 * filter to handle a whole String.
 */
package com.cm55.util.furigana;

import com.cm55.util.TextFilter;

import java.util.HashMap;

/**
 * JIS X 0201 準拠の半角変換クラス。
 */
public class HankakuConverter implements CharRanges {

  /** ひらがな→半角テーブル */
  static final char[] hiraganaTable;
  static {
    // Two slots per hiragana from U+3041 upward, in code-point order: slot 2n is the half-width
    // base and slot 2n+1 a second char to emit after it, or 0 for none. Entries must stay in step
    // with the range KanaFilter checks, or later kana read the wrong pair.
    char data[] = new char[] {
        // ぁ-お
        0xFF67, 0, 0xFF71, 0, 0xFF68, 0, 0xFF72, 0, 0xFF69, 0, 0xFF73, 0, 0xFF6A, 0, 0xFF74, 0, 0xFF6B, 0, 0xFF75, 0,
        // か-ぢ
        0xFF76, 0, 0xFF76, 0xFF9E, 0xFF77, 0, 0xFF77, 0xFF9E, 0xFF78, 0, 0xFF78, 0xFF9E, 0xFF79, 0, 0xFF79, 0xFF9E,
        0xFF7A, 0, 0xFF7A, 0xFF9E,
        0xFF7B, 0, 0xFF7B, 0xFF9E, 0xFF7C, 0, 0xFF7C, 0xFF9E, 0xFF7D, 0, 0xFF7D, 0xFF9E, 0xFF7E, 0, 0xFF7E, 0xFF9E,
        0xFF7F, 0, 0xFF7F, 0xFF9E,
        0xFF80, 0, 0xFF80, 0xFF9E, 0xFF81, 0, 0xFF81, 0xFF9E,
        // っ-ど
        0xFF6F, 0, 0xFF82, 0, 0xFF82, 0xFF9E, 0xFF83, 0, 0xFF83, 0xFF9E, 0xFF84, 0, 0xFF84, 0xFF9E,
        // な-の
        0xFF85, 0, 0xFF86, 0, 0xFF87, 0, 0xFF88, 0, 0xFF89, 0,
        // は-ぽ
        0xFF8A, 0, 0xFF8A, 0xFF9E, 0xFF8A, 0xFF9F, 0xFF8B, 0, 0xFF8B, 0xFF9E, 0xFF8B, 0xFF9F,
        0xFF8C, 0, 0xFF8C, 0xFF9E, 0xFF8C, 0xFF9F, 0xFF8D, 0, 0xFF8D, 0xFF9E, 0xFF8D, 0xFF9F,
        0xFF8E, 0, 0xFF8E, 0xFF9E, 0xFF8E, 0xFF9F,
        // ま-も
        0xFF8F, 0, 0xFF90, 0, 0xFF91, 0, 0xFF92, 0, 0xFF93, 0,
        // ゃ-よ
        0xFF6C, 0, 0xFF94, 0, 0xFF6D, 0, 0xFF95, 0, 0xFF6E, 0, 0xFF96, 0,
        // ら-ろ
        0xFF97, 0, 0xFF98, 0, 0xFF99, 0, 0xFF9A, 0, 0xFF9B, 0,
        // ゎ-ん
        0xFF9C, 0, 0xFF9C, 0, 0xFF72, 0, 0xFF74, 0, 0xFF66, 0, 0xFF9D, 0 };
    hiraganaTable = data;
  }

  /** カタカナ→半角テーブル */
  static final char[] katakanaTable;
  static {
    // Same two-slot layout as the hiragana table but indexed from U+30A1, running up to U+30F6,
    // the last code point KanaFilter sends here.
    char data[] = {
        // ァ-オ
        0xFF67, 0, 0xFF71, 0, 0xFF68, 0, 0xFF72, 0, 0xFF69, 0, 0xFF73, 0, 0xFF6A, 0, 0xFF74, 0, 0xFF6B, 0, 0xFF75, 0,
        // カ-ヂ
        0xFF76, 0, 0xFF76, 0xFF9E, 0xFF77, 0, 0xFF77, 0xFF9E, 0xFF78, 0, 0xFF78, 0xFF9E, 0xFF79, 0, 0xFF79, 0xFF9E,
        0xFF7A, 0, 0xFF7A, 0xFF9E,
        0xFF7B, 0, 0xFF7B, 0xFF9E, 0xFF7C, 0, 0xFF7C, 0xFF9E, 0xFF7D, 0, 0xFF7D, 0xFF9E, 0xFF7E, 0, 0xFF7E, 0xFF9E,
        0xFF7F, 0, 0xFF7F, 0xFF9E,
        0xFF80, 0, 0xFF80, 0xFF9E, 0xFF81, 0, 0xFF81, 0xFF9E,
        // ッ-ド
        0xFF6F, 0, 0xFF82, 0, 0xFF82, 0xFF9E, 0xFF83, 0, 0xFF83, 0xFF9E, 0xFF84, 0, 0xFF84, 0xFF9E,
        // ナ-ノ
        0xFF85, 0, 0xFF86, 0, 0xFF87, 0, 0xFF88, 0, 0xFF89, 0,
        // ハ-ポ
        0xFF8A, 0, 0xFF8A, 0xFF9E, 0xFF8A, 0xFF9F, 0xFF8B, 0, 0xFF8B, 0xFF9E, 0xFF8B, 0xFF9F,
        0xFF8C, 0, 0xFF8C, 0xFF9E, 0xFF8C, 0xFF9F, 0xFF8D, 0, 0xFF8D, 0xFF9E, 0xFF8D, 0xFF9F,
        0xFF8E, 0, 0xFF8E, 0xFF9E, 0xFF8E, 0xFF9F,
        // マ-モ
        0xFF8F, 0, 0xFF90, 0, 0xFF91, 0, 0xFF92, 0, 0xFF93, 0,
        // ャ-ヨ
        0xFF6C, 0, 0xFF94, 0, 0xFF6D, 0, 0xFF95, 0, 0xFF6E, 0, 0xFF96, 0,
        // ラ-ロ
        0xFF97, 0, 0xFF98, 0, 0xFF99, 0, 0xFF9A, 0, 0xFF9B, 0,
        // ヮ-ン
        0xFF9C, 0, 0xFF9C, 0, 0xFF72, 0, 0xFF74, 0, 0xFF66, 0, 0xFF9D, 0,
        // ヴ-ヶ
        0xFF73, 0xFF9E, 0xFF76, 0, 0xFF79, 0 };
    katakanaTable = data;
  }

  /** 英字→半角変換テーブル */
  private final static char[] fullwidthAsciiTable = {
      // 0x21
      0x21, 0, 0x23, 0x24, 0x25, 0x26, 0, 0x28, 0x29, 0, 0x2B, 0x2C, 0x2D, 0x2E, 0x2F,
      0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D, 0x3E, 0x3F,
      // 0x40
      0x40, 0x41, 0x42, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49, 0x4A, 0x4B, 0x4C, 0x4D, 0x4E, 0x4F,
      0x50, 0x51, 0x52, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5A, 0x5B, 0, 0x5D, 0x5E, 0x5F,
      // 0x60
      0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x6A, 0x6B, 0x6C, 0x6D, 0x6E, 0x6F,
      0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7A, 0x7B, 0x7C, 0x7D };

  /** 記号→半角変換用テーブル */
  private final static HashMap<Character, Character> punctuationMap;
  static {
    // Flat list of pairs, each source char at an even index followed by its replacement; the loop
    // below reads pair i from indexes 2i and 2i+1, giving 15 entries from these 30 chars.
    char[] punctuationTable = new char[] { 0x00D7, '*', 0x2019, '\'', 
        0x201D, '"', 0x2033, '~', 0xFF0D,
        '-', 0x3000, ' ', 0x3001, 0xFF64, 0x3002, 0xFF61, 0x300C,
        0xFF62, 0x300D, 0xFF63, 0x309B,
        0xFF9E, 0x309C, 0xFF9F, 0x30FB, 0xFF65,
        0x30FC, 0xFF70, 0xFFE5, '\\' };

    punctuationMap = new HashMap<Character, Character>();
    for (int i = 0; i < punctuationTable.length / 2; i++) {
      punctuationMap.put(new Character(punctuationTable[i * 2 + 0]), new Character(punctuationTable[i * 2 + 1]));
    }
  }

  /**
   * 半角化。（つまり全角を半角に変換する）
   * @param input 入力
   * @return 半角化された文字列
   */
  public static String convert(String input) {
    // The anonymous filter given to KanaFilter as inner appends each char it is handed to buf,
    // which becomes the returned String.
    final StringBuffer buf = new StringBuffer();
    new KanaFilter(new TextFilter(null) {
      @Override
      public void convert(char c) {
        buf.append(c);
      }
    }).convert(input);
    return buf.toString();
  }

  /**
   * Conversion stage: each input char yields two table chars, one mapped char or the original,
   * handed on through super.convert.
   */
  public static class KanaFilter extends TextFilter {

    public KanaFilter(TextFilter inner) {
      super(inner);
    }

    @Override
    public void convert(char fullwidthChar) {
      int codePoint = fullwidthChar & 0xffff;
      if (0x3041 <= codePoint && codePoint <= 0x3093) {
        // E.g. U+304C gives index 11, so slots 22 and 23 are read; both are nonzero there, so two
        // chars are emitted.
        int index = codePoint - 0x3041;
        char h1 = hiraganaTable[index * 2 + 0];
        char h2 = hiraganaTable[index * 2 + 1];
        // A zero base slot means no half-width form, so the original char is kept.
        if (h1 == 0) {
          super.convert(fullwidthChar);
          return;
        }
        if (h2 == 0) {
          super.convert(h1);
          return;
        }
        super.convert(h1);
        super.convert(h2);
        return;
      }
      // Katakana work the same way, e.g. U+30A2 gives index 1 and slots 2 and 3, a single char
      // since slot 3 is 0.
      if (0x30A1 <= codePoint && codePoint <= 0x30F6) {
        int index = codePoint - 0x30A1;
        char h1 = katakanaTable[index * 2 + 0];
        char h2 = katakanaTable[index * 2 + 1];
        if (h1 == 0) {
          super.convert(fullwidthChar);
          return;
        }
        if (h2 == 0) {
          super.convert(h1);
          return;
        }
        super.convert(h1);
        super.convert(h2);
        return;
      }
      // One table entry per code point from U+FF01 to U+FF5D, so the index runs from 0 to 92 over
      // the table's 93 entries.
      if (0xFF01 <= codePoint && codePoint <= 0xFF5D) {
        // E.g. U+FF21 gives index 32, whose entry is 0x41; an entry of 0 leaves the char as it is.
        int index = codePoint - 0xFF01;
        char c1 = fullwidthAsciiTable[index];
        if (c1 != 0) {
          super.convert(c1);
          return;
        }
        super.convert(fullwidthChar);
        return;
      }
      // Only chars outside the three ranges reach the map; a miss falls through to passing the
      // char unchanged.
      Object x = punctuationMap.get(new Character(fullwidthChar));
      if (x != null) {
        super.convert(((Character) x).charValue());
        return;
      }
      super.convert(fullwidthChar);
    }
  }

  private static class CharPair {
    char han;
    char zen;

    private CharPair(char han, char zen) {
      this.han = han;
      this.zen = zen;
    }
  }

  /**
   * Prints the converted sample, then the hex code of each input char, then two literal strings.
   */
  public static void main(String[] args) {
    String s = "（）";
    System.out.println(convert(s));
    for (int i = 0; i < s.length(); i++) {
      System.out.println(Integer.toHexString(s.charAt(i)));
    }
    System.out.println("＇");
    System.out.println("＊");
  }
}
