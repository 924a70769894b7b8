/*
 * Computes a message digest of a string and can render it as uppercase hex. The string is first
 * turned into two bytes per char, low byte then high byte, and then hashed with the algorithm in a
 * settable field that starts as SHA-1. Any failure, including an unknown algorithm name, becomes
 * an unchecked exception.
 */
package com.cm55.util;

import java.security.MessageDigest;
import java.util.Formatter;

/**
 * メッセージダイジェストを生成します。
 * <p>
 * 入力文字列は，まずUTF-16LEバイト配列に変換し，次にダイジェストを取得します。
 */
public class Digest {
  private static final Logger log = LoggerFactory.getLogger(Digest.class);

  private String algorithm = "SHA-1";

  public Digest setAlgorithm(String value) {
    algorithm = value;
    return this;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public String digestHex(String s) {
    return toHex(digest(s));
  }

  public byte[] digest(String s) {
    // Checked only when assertions are on; otherwise an empty string is hashed, and a null one
    // fails inside the try and is rethrown as RuntimeException.
    assert (s != null && s.length() > 0);

    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      byte[] bytes = toUtf16Bytes(s);
      md.update(bytes);
      byte[] result = md.digest();

      if (log.isTraceEnabled()) {
        log.trace("input string:" + new String(s));
        {
          StringBuilder buf = new StringBuilder();
          buf.append("input bytes:");
          for (int i = 0; i < bytes.length; i++) {
            buf.append(Integer.toHexString(bytes[i]&0xff) + ", ");
          }
          log.trace(buf.toString());
        }
        {
          StringBuilder buf = new StringBuilder();
          buf.append("result bytes:");
          for (int i = 0; i < result.length; i++) {
            buf.append(Integer.toHexString(result[i]&0xff) + ", ");
          }
          log.trace(buf.toString());
        }
      }
      return result;
    } catch (Exception e) {
      if (log.isTraceEnabled()) {
        e.printStackTrace();
      }
      throw new RuntimeException("Unexpected error while encrypting.");
    }
  }

  /** 各文字を下位バイト、上位バイトの順に並べたバイト配列に変換します。 */
  byte[] toUtf16Bytes(String s) {
    char[] chars = s.toCharArray();
    byte[] result = new byte[chars.length*2];
    int index=0;
    for (int i = 0; i < chars.length; i++) {
      // The cast keeps the low eight bits, so 'A' (0x0041) writes 0x41 and then 0x00.
      result[index++] = (byte)chars[i];
      result[index++] = (byte)(chars[i]>>8);
    }
    return result;
  }

  String toHex(byte[] bytes) {
    Formatter f = new Formatter();
    for (byte b: bytes) {   
      // %02X pads each byte to two uppercase digits, so SHA-1's 20 bytes give 40 characters.
      f.format("%02X", b);
    }   
    return f.toString();
  }
}
