package com.cm55.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

/**
 * 文字列ユーティリティ。
 */
public class StringUtil {

  /**
   * 文字列から指定文字を除去します。
   * <pre>
   *  removeChar("123-456", '-') => "123456"
   * </pre>
   * @param string 処理されるべき文字列
   * @param target 除去指定文字
   * @return 除去後の文字列
   */
  public static String removeChar(String string, char target) {
    StringBuilder s = new StringBuilder();
    for (char c: string.toCharArray()) {
      if (c == target) continue;
      s.append(c);
    }
    return s.toString();
  }

  /**
   * 同じ文字を繰り返します。
   * <pre>
   * repeat('a', 3) => "aaa"
   * </pre>
   * @param c 繰り返し対象文字
   * @param length 繰り返し数
   * @return 繰り返し結果
   */
  public static String repeat(char c, int length) {
    char[] chars = new char[length];
    for (int i = 0; i < length; i++) chars[i] = c;
    return new String(chars);
  }

  /**
   * 与えられた文字列の最初の数行を返します。
   * @param s 処理されるべき文字列
   * @param maxLines 最大行数
   * @return 最初の数行
   */
  public static String firstLines(String s, int maxLines) {
    String[] array = splitLines(s, false);
    int count = Math.min(array.length, maxLines);
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < count; i++) buf.append(array[i] + "\n");
    return buf.toString();
  }

  /**
   * 空白（全角空白も含む）だけで構成される文字列をnullに変換します。
   * @param s 処理されるべき文字列
   * @return 空白以外の文字がなければnullを返します。そうでなければ元の文字列を返します。
   */
  public static String blankToNull(String s) {
    if (s == null) return null;
    for (char c: s.toCharArray()) {
      if (Character.isWhitespace(c) || c=='　') continue;
      return s;
    }
    return null;
  }

  /** 前後の空白を除去し、空白だけならnullを返します。 */
  public static String trimToNull(String s) {
    if (blankToNull(s) == null) return null;
    return trim(s);
  }

  /** 改行を空白にして一行にします。 */
  public static String singleLine(String s) {
    return replaceNewlines(s, " ");
  }

  /**
   * 一般的な空白文字列を無視した文字列を取得します。
   * 半角全角スペース、タブ文字、改行が無視されます。
   * @param s 処理されるべき文字列。
   * @return 無視された文字列
   */
  public static String removeWhitespace(String s) {
    if (s == null) return null;
    StringBuilder builder = new StringBuilder();
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (Character.isWhitespace(c) || c=='　') continue;
      builder.append(c);
    }
    return builder.toString();
  }

  /**
   * 空白文字（半角全角）を一個のスペースに変換します。
   * ただし、先頭・末尾の空白は削除されます。
   * @param s 処理されるべき文字列。
   * @return 正規化された文字列
   */
  public static String normalizeWhitespace(String s) {
    if (s == null) return null;
    StringBuilder buf = new StringBuilder();
    boolean spaces=false, bodies=false;
    for (char c: s.toCharArray()) {
      if (Character.isWhitespace(c) || c=='　') spaces = true;
      else {
        if (spaces && bodies) buf.append(" ");
        buf.append(c);
        bodies = true;
        spaces = false;
      }
    }
    return buf.toString();
  }

  /**
   * 改行（\n,\r)コードを除去します。
   * @param s 処理されるべき文字列。
   * @return 改行を除去した結果文字列。
   * <pre>removeNewlines("abc\nxyz") => "abcxyz"</pre>
   */
  public static String removeNewlines(String s) {
    return replaceNewlines(s, null);
  }

  /**
   * 改行（\n,\r)コードを他のコードに置換します。
   * @param s 処理されるべき文字列。
   * @param separator 置換後の文字列
   * @return 置換後の文字列
   * <pre>replaceNewlines("abc\nxyz", ",") => "abc,xyz"</pre>
   */
  public static String replaceNewlines(String s, String separator) {
    if (s == null) return null;
    StringBuffer buf = new StringBuffer(s.length());
    boolean markNewLine = false;

    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\n' || c == '\r') {
        markNewLine = true;
        continue;
      } else {
        if (markNewLine) {
          if (separator != null) buf.append(separator);
          markNewLine = false;
        }
        buf.append(c);
      }
    }
    return buf.toString();
  }

  /**
   * 与えられた文字列を行単位で分解します。
   * <p>
   * 分解された結果からは、改行文字は除去されます。
   * 
   * @param s 分解対象文字列
   * @param dropEmpty trueなら，空文字列は無視されます。
   * @return 分解された文字列列
   */
  public static String[] splitLines(String s, boolean dropEmpty) {
    if (s == null) return new String[0];
    BufferedReader reader = new BufferedReader(new StringReader(s));
    ArrayList<String> list = new ArrayList<String>();
    for (;;) {
      String line;
      try {
        line = reader.readLine();
      } catch (IOException e) {
        throw new InternalError();
      }
      if (line == null)
        break;
      if (dropEmpty && line.length() == 0)
        continue;
      list.add(line);
    }
    return list.toArray(new String[0]);
  }

  /**
   * 文字列の最初と終わりの{@link Character#isWhitespace(char)}を満たす文字を削除します。
   *
   * @param s 処理されるべき文字列
   * @return 処理された文字列
   */
  public static String trim(String s) {
    if (s == null)
      return null;
    char[] chars = s.toCharArray();
    int left = 0;
    for (; left < chars.length; left++) {
      if (Character.isWhitespace(chars[left]))
        continue;
      break;
    }
    int right = chars.length - 1;
    for (; right >= 0; right--) {
      if (Character.isWhitespace(chars[right]))
        continue;
      break;
    }
    if (left > right)
      return "";
    return s.substring(left, right + 1);
  }

  /**
   * 文字列配列を，ある連結子をもつ一つの文字列に連結します。
   *
   * @param array 文字列配列。
   * @param concat 連結子。
   * @return 連結された文字列。先頭・末尾に空白がある場合でもそのまま維持されます。
   *
   */
  public static String join(String[] array, String concat) {
    StringBuilder buf = new StringBuilder();
    for (int i = 0; i < array.length; i++) {
      if (i > 0)
        buf.append(concat);
      buf.append(array[i]);
    }
    return buf.toString();
  }

  /**
   * 文字列を指定された最大長に切り取ります。
   * 最大長が0未満の場合はアサーションエラーとなります。
   *
   * @param s 文字列
   * @param size 最大長
   * @return 指定された長さに切り取られた文字列
   */
  public static String truncate(String s, int size) {
    assert (size >= 0);
    if (s == null)
      return null;
    if (s.length() <= size)
      return s;
    return s.substring(0, size);
  }

}
