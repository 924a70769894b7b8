/*
 * Indexes values by the single characters and adjacent character pairs of their text, and finds
 * the values sharing every indexed code of a query. register stores the value under each code from
 * bigrams, and lookup intersects the stored sets. A char fills the low 16 bits of a code; a pair
 * packs its first char into the high 16 bits.
 */
package com.cm55.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文字および2文字のbigramで値を索引するIndexer。
 *
 */
public class BigramIndex<T> {

  private static final Logger logger = LoggerFactory.getLogger(BigramIndex.class);

  Map<Integer, Set<T>> map;
  boolean mono;

  public BigramIndex() {
    this(true);
  }
  public BigramIndex(boolean mono) {
    map = new HashMap<Integer, Set<T>>();
    this.mono = mono;
  }

  /** 指定した文字列と値に対し２bigramでindexを行う */
  public void register(String text, T value) {
    Set<Integer> codes = bigrams(text, mono);
    for (Integer code: codes) {
      Set<T> regSet = map.get(code);
      if (regSet == null) {
        regSet = new HashSet<T>();
        map.put(code, regSet);
      }
      regSet.add(value);
    }
  }

  /** 指定した文字列の登録済みbigramをすべて含む、登録されたvalueを返す */
  public Set<T> lookup(String text) {
    // Codes never registered are skipped rather than emptying the result, so only known codes
    // narrow the match. Empty text, or no known code, returns the immutable empty set; otherwise
    // the caller gets a new set of its own.
    Set<T> result = null;
    for (Integer code: bigrams(text, mono)) {
      Set<T> regSet = map.get(code);
      if (regSet == null)
        continue;
      if (result == null) {
        result = new HashSet<T>(regSet);
      } else {
        result.retainAll(regSet);
      }
    }
    if (result == null)
      return Collections.emptySet();
    return result;
  }

  static Set<Integer> bigrams(String text, boolean mono) {
    Set<Integer> result = new HashSet<Integer>();

    // 文字列を配列に分解
    char[] chars = text.toCharArray();
    if (mono) {
      for (char c: chars)
        result.add(((int)c & 0xffff));
    }
    if (chars.length < 2) return result;

    for (int i = 0; i < chars.length - 1; i++) {
      int c1 = chars[i] & 0xffff, c2 = chars[i + 1] & 0xffff;
      // For "ab" with mono set this adds 'a', 'b' and ('a' << 16) + 'b'.
      result.add((c1 << 16) + c2);
    }
    return result;
  }

  static String[] codesToStrings(Set<Integer> codes) {
    List<String> result = new ArrayList<String>();
    for (Integer code: codes) {
      result.add(codeToString(code));
    }
    return result.toArray(new String[0]);
  }

  static String codeToString(int bigram) {
    // 上位16ビットが空なら1文字
    if (0 == (bigram & 0xffff0000))
      return ""+(char)bigram;
    // 2文字だ
    char[] result = new char[2];
    result[0] = (char)((bigram >> 16) & 0xffff);
    result[1] = (char)(bigram & 0xffff);
    return new String(result);
  }

}
