/*
 * Holds a symbol as a Windows-31J byte array and builds new instances by copying, slicing,
 * joining, padding and trimming bytes rather than characters. Every cut goes through the range
 * constructor, which blanks bytes at the edges so a cut does not leave a dangling lead byte. A
 * lazily filled kinds table marks each byte as single (0), lead (1) or trail (2), and charAt and
 * kindAt read it. Equality, hashing and ordering work on raw bytes.
 */
package com.cm55.third.sjis;

import com.cm55.util.furigana.ShiftJis;

import java.util.Arrays;

/**
 * シンボル名をWindows-31Jのバイト列として表現する。
 * バイト列の一部から構築する場合、先頭が2バイト文字の後半であれば先頭を空白に置き換え、
 * 末尾が2バイト文字の先頭で終わる場合は末尾を空白に置き換える。
 */
public class SymbolName implements Comparable<SymbolName> {
  /** 内部エンコーディング */
  public static final String ENCODING = "Windows-31J";
  public static final byte SPACE = (byte) ' ';

  private SymbolName() {}

  /** 空白を指定された長さで表現する */
  public SymbolName(int length) {
    this(length, SPACE);
  }

  /** 指定文字コードをlengthの長さで表現する */
  public SymbolName(int length, byte paddingByte) {
    bytes = new byte[length];
    Arrays.fill(bytes, paddingByte);
  }

  /** 文字列をSymbolNameに変換して保持する */
  public SymbolName(String value) {
    try {
      bytes = value.getBytes(ENCODING);
    } catch (Exception ex) {
      // An encoding failure is rethrown as an unchecked InternalError, so callers never handle a
      // checked exception.
      throw new InternalError();
    }
  }

  /**
   * バイト列をSymbolNameに変換して保持する
   */
  public SymbolName(byte[] value) {
    this(value, 0, value.length);
  }

  /**
   * 指定されたバイト列から、SymbolNameの情報を構築して保持する。
   * 
   * @param value バイト列
   * @param start 開始位置(含む)
   * @param length 長さ
   */
  public SymbolName(byte[] value, int start, int length) {
    // The early return matters because kinds[length - 1] below would index -1 on an empty copy.
    if (length == 0) {
      bytes = new byte[0];
      return;
    }
    bytes = new byte[length];
    System.arraycopy(value, start, bytes, 0, length);

    // 先頭が２バイト文字の残りになっていたら先頭を空白に置き換える
    if (ShiftJis.charLengthAt(value, start) == 2)
      bytes[0] = SPACE;

    // 末尾の文字をチェックする
    computeKinds();
    // 末尾が2バイト文字の先頭バイトなら空白に置き換える
    if (kinds[length - 1] == 1) {
      // Example: copying 3 bytes whose third is a lead byte gives kinds [0,0,1]; that byte becomes
      // a space and its kind 0, so kinds stays consistent with bytes.
      bytes[length - 1] = SPACE;
      kinds[length - 1] = 0;
    }
  }

  /**
   * 複数のSymbolNameを指定したときに、それらを結合したSymbolNameにする。
   * 
   * @param values 結合するSymbolName
   */
  public SymbolName(SymbolName... values) {
    // 全体の長さを計る
    int totalLength = 0;
    // Unlike the range constructor, joining here copies bytes as they are and applies no edge
    // blanking; kinds stays null until first needed.
    for (SymbolName in: values) totalLength += in.length();

    // バイト列を構築する
    bytes = new byte[totalLength];
    int index = 0;
    for (SymbolName in: values) {
      System.arraycopy(in.bytes, 0, bytes, index, in.bytes.length);
      index = index + in.bytes.length;
    }
  }

  /** バイト長を取得する */

  public int length() {
    return bytes.length;
  }

  /** シンボルを連結して新たなシンボルを作成する */
  public SymbolName concat(SymbolName s) {
    byte[] b = new byte[bytes.length + s.length()];
    System.arraycopy(bytes, 0, b, 0, bytes.length);
    System.arraycopy(s.bytes, 0, b, bytes.length, s.bytes.length);
    // The result passes through the range constructor, so a lead byte left at the very end of the
    // joined bytes is blanked.
    return new SymbolName(b);
  }

  /** 指定位置からの部分を指定されたシンボルで置き換えたシンボルを作成する */
  public SymbolName replaceAt(int pos, SymbolName s) {
    // The inserted symbol overwrites as many bytes as it holds: "ABCDE" with replaceAt(1, "xy")
    // joins "A", "xy" and "DE" into "AxyDE". Both cuts go through the range constructor, so edge
    // bytes at either cut can become spaces.
    SymbolName a = slice(0, pos);
    SymbolName b = substringFrom(pos + s.length());
    return a.concat(s).concat(b);
  }

  /** 指定された開始位置から終端までのサブセットを作成する */
  public SymbolName substringFrom(int start) {
    return new SymbolName(bytes, start, bytes.length - start);
  }

  /**
   * 指定された開始位置からサブセットを作成する
   */
  public SymbolName slice(int start, int length) {
    return new SymbolName(bytes, start, length);
  }

  /** 内部に持っているバイト列の中の指定されたindexの値を返す */
  public byte byteAt(int index) {
    return bytes[index];
  }

  public byte kindAt(int index) {
    // Kinds are computed once and cached for later calls.
    return computeKinds()[index];
  }

  /**
   * 内部に持っているバイト列中、指定されたindexから始まる文字(1or2)を返す。 bytesは1バイト文字、または2バイト文字の
   * 先頭がある筈で返す
   */
  public char charAt(int index) {
    // Kind 0 decodes one byte and kind 1 decodes two; an index on a trail byte is excluded by the
    // assertion.
    int kind = computeKinds()[index];
    assert kind != 2;
    try {
      var len = (kind == 0) ? 1 : 2;
      return new String(bytes, index, len, ENCODING).charAt(0);
    } catch (Exception ex) {
      throw new InternalError();
    }
  }

  /** 末尾の1バイトを削除する */
  public SymbolName dropLastByte() {
    // If dropping the last byte leaves a lead byte at the end, the range constructor blanks that
    // too.
    return new SymbolName(bytes, 0, bytes.length - 1);
  }

  /**
   * lengthバイトに足りないときは空白を足して、lengthバイトにする 余る時は余計なものをカットする
   */
  public SymbolName padRight(int length) {
    return resize(length, SPACE);
  }

  public SymbolName resize(int length, byte paddingByte) {
    // Equal length returns this same instance; longer truncates; shorter appends padding, e.g.
    // length 3 resized to 5 adds two padding bytes.
    if (bytes.length == length)
      return this;
    if (bytes.length > length) {
      return truncate(length);
    }
    return concat(new SymbolName(length - bytes.length, paddingByte));
  }

  /**
   * 指定されたバイト数の長さに末尾をカットする。
   * 末尾が2バイト文字の先頭で終わる場合は空白に置き換えられる。
   */
  public SymbolName truncate(int length) {
    if (bytes.length <= length)
      return this;
    return new SymbolName(bytes, 0, length);
  }

  /** 文字列に変換する */
  @Override
  public String toString() {
    try {
      return new String(bytes, ENCODING);
    } catch (Exception ex) {
      throw new InternalError();
    }
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof SymbolName))
      return false;
    SymbolName s = (SymbolName) o;
    byte[] _bytes = s.bytes;
    if (bytes.length != _bytes.length)
      return false;
    for (int i = 0; i < bytes.length; i++) {
      if (bytes[i] != _bytes[i])
        return false;
    }
    return true;
  }

  @Override
  public int hashCode() {
    // The sum of signed bytes agrees with equals, since equal arrays always give equal sums.
    int code = 0;
    for (int i = 0; i < bytes.length; i++) {
      code += bytes[i];
    }
    return code;
  }

  /** 前後の空白を削除する */
  public SymbolName trim() {
    // Only the ASCII space byte is trimmed; an all-space symbol yields length 0, and an unchanged
    // one returns this.
    int start = 0;
    while (start < bytes.length && bytes[start] == SPACE) {
      start++;
    }
    int end = bytes.length - 1;
    while (end >= 0 && bytes[end] == SPACE) {
      end--;
    }
    if (start == 0 && end == bytes.length - 1)
      return this;
    if (end < start)
      return new SymbolName(0);
    return slice(start, end - start + 1);
  }

  public int compareTo(SymbolName s) {
    byte _bytes[] = s.bytes;
    for (int i = 0; i < bytes.length; i++) {
      if (i >= _bytes.length)
        break;
      // Bytes are signed, so bytes of 0x80 and above sort below ASCII: 0x81 counts as -127 against
      // 'A' at 65. When one is a prefix of the other, the shorter sorts first.
      int r = (int) bytes[i] - (int) _bytes[i];
      if (r != 0)
        return r;
    }
    if (bytes.length == _bytes.length)
      return 0;
    if (bytes.length < _bytes.length)
      return -1;
    return 1;
  }

  /** バイト列を返す */
  public byte[] getBytes() {
    // A copy is returned so callers cannot alter the internal bytes.
    byte[] newbytes = new byte[bytes.length];
    System.arraycopy(bytes, 0, newbytes, 0, bytes.length);
    return newbytes;
  }

  private byte[] computeKinds() {
    if (kinds != null)
      return kinds;
    kinds = new byte[bytes.length];
    for (int index = 0; index < bytes.length; index++) {
      // A lead byte marks the next byte as trail and skips it, so that byte is never re-read as a
      // lead; a lead byte in the last position gets only kind 1.
      if (ShiftJis.isLeadByte(bytes[index])) {
        kinds[index] = 1;
        if (index + 1 < bytes.length) {
          kinds[index + 1] = 2;
        }
        index++;
      } else {
        kinds[index] = 0;
      }
    }
    return kinds;
  }

  /** シンボルのバイト列 */
  protected byte[] bytes;

  /** シンボルを構成する各バイトの種類。0:1バイト文字、1:2バイト文字の先頭、2:2バイト文字の後半 */
  protected byte[] kinds;

}
