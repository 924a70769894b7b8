/*
 * Encodes and decodes Shift-JIS text as Windows-31J and splits encoded bytes into chunks of a
 * fixed byte width without cutting a two-byte char. wrap relies on charLengthAt, which rescans
 * from the start with isLeadByte to tell which byte of a pair an index falls on; wrapLines
 * encodes, wraps and decodes each chunk back.
 */
package com.cm55.util.furigana;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/** 
 * ShiftJIS の文字列変換
 */
public class ShiftJis {

    /** ShiftJISのエンコーディング */
    public static final String CHARSET_NAME = "Windows-31J";

    /**
     * バイト配列を文字列に変換する
     * @param binary
     * @return
     */
    public static String decode(byte[] binary) {
        return decodeRange(binary, 0, binary.length);
    }

    /**
     * バイト配列の一部を文字列に変換する
     * @param binary
     * @param start
     * @param length
     * @return
     */
    public static String decodeRange(byte[] binary, int start, int length) {
        try {
          // The checked UnsupportedEncodingException becomes an InternalError, so callers need no
          // try block.
          return new String(binary, start, length, CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
          // Shift-JISはJavaで必ず使えるので
          throw new InternalError();
        }
    }

    /**
     * 文字列をShiftJIS形式のバイト配列に変換する
     * @param sjisString
     * @return
     */
    public static byte[] getBytes(String sjisString) {
        try {
            return sjisString.getBytes(CHARSET_NAME);
        } catch (UnsupportedEncodingException e) {
            // Shift-JISはJavaで必ず使えるので
            throw new InternalError();
        }
    }
    
    /**
     * 文字列をデフォルトのエンコーディングでバイト化したときの長さ
     * @param string
     * @return
     */
    public static int byteLength(String string) {
      // Uses the platform default charset, not CHARSET_NAME, so this equals the Shift-JIS length
      // only where the default encodes the same way.
      return string.getBytes().length;
    }

    /**
     * Shift-JISの二バイト文字の一バイト目の範囲か
     * @param value
     * @return
     */
    public static boolean isLeadByte(byte value)
    {
        // Masking turns the signed byte into 0 to 255 before the range tests.
        int b = value & 0xff;
        if ((0x81 <= b && b <= 0x9f) || (0xe0 <= b && b <= 0xfc)) return true;
        return false;
    }

    /**
     * Shift-JISを二バイトごとに区切っていったとき、
     * 指定された位置のバイトはどんな文字の一部か
     * @param sjis Shift-JIS
     * @param index インデックス
     * @return 何バイト文字か。一バイト文字の場合は0、二バイト文字の場合には1か2
     */
    public static int charLengthAt(byte[] sjis, int index) {
        if (index >= sjis.length) throw new InternalError(); 
        // Scanning must start at 0, since a byte on its own cannot tell whether it begins a pair
        // or ends one.
        int pos = 0;
        for (;;) {
            // 二バイト文字の一バイト目の場合
            if (isLeadByte(sjis[pos])) {
                // その文字の最初か
                if (pos == index) return 1;
                // その文字の２バイト目か        
                if (pos == index - 1) return 2;
                // ２バイト目も処理した
                pos += 2;
            } else {
                // 一バイト文字
                if (pos == index) return 0;
                // 指定位置はこの文字ではない
                pos++;
            }               
        }
        
        
    }
    
    /**
     * Shift-JISしてみたらlengthバイトを越えたので、前に戻して折り返し
     * @param source
     * @param length
     * @return
     */
    public static byte[][] wrap(byte[] source, int length){
      // Below 2 a two-byte char could not fit and a chunk could shrink to zero bytes.
      if (length < 2) throw new IllegalArgumentException();
      List<byte[]>result=new ArrayList<byte[]>();
      
      int pos = 0;
      int sl = source.length;
      for (;;) {
        // The remainder fits and becomes the last chunk; an empty source yields one empty array.
        if (sl <= length) {
          byte[]entry = new byte[sl];
          System.arraycopy(source, pos, entry, 0, sl);
          result.add(entry);
          break;
        }        
        int chunkSize = length;        
        // If the byte just past the chunk is the second of a pair, the chunk's last byte is a lead
        // byte, so it is left for the next chunk. E.g. length 2 on bytes 0x41 0x82 0xA0: index 2
        // returns 2, the first chunk is just 0x41, and 0x82 0xA0 fill the second.
        if (charLengthAt(source, pos + length) == 2) {
          chunkSize -= 1;
        }        
        byte[]entry = new byte[chunkSize];
        System.arraycopy(source, pos, entry, 0, chunkSize);
        result.add(entry);
        pos += chunkSize;
        sl -= chunkSize;
      }
      return result.toArray(new byte[0][]);
    }
    
    public static String[] wrapLines(String source, int length) {
      try {
        byte[] sjisBytes = source.getBytes(CHARSET_NAME);
        byte[][] sjisBytesLine = wrap(sjisBytes, length);
        String[] result = new String[sjisBytesLine.length];
        for (int i = 0; i < result.length; i++) {
          result[i] = new String(sjisBytesLine[i], CHARSET_NAME);
        }
        return result;
      } catch (UnsupportedEncodingException e) {
        throw new InternalError();
      }
    }
}
