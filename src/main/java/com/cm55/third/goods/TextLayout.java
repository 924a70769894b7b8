/*
 * Turns a goods name or message into a line of code tokens and checks whether it fits a 320-pixel
 * display. Each public method builds a Layout2 with either the name or the message set of
 * character widths, and reads its text or its result. Layout2 first passes the string through
 * TextConverter.convert. It then codes each character either through TecCharacters or as a
 * two-part code from its EUC-JP bytes, and inserts a mode marker whenever the kind of character
 * changes. result is 0 when the text fits and -1 when it cannot fit; a positive n means n TEC
 * characters must be drawn at half width.
 */
package com.cm55.third.goods;

import com.cm55.util.furigana.TextConverter;

/*
 * 商品名などの割り付けを行う。
 * 割り付けはテキストアドバンスで行う。
 * 
 * 文字種によってテキストアドバンス値が変化する（メッセージの場合）。
 *     TECフォントで表現される文字は、アドバンス値11ドット。
 *     それ以外の全角文字は16ドット。
 *     半角は8ドットとなる。
 */
public class TextLayout {

  /**
   * Tracks the kind of the last emitted character; starting at NONE makes the first character
   * always emit a marker.
   */
  private static final int NONE = 0;
  private static final int TEC = 1;
  private static final int JIS = 2;
  
  private static final int DISPLAY_PIXELS = 320;
  
  /**
   * The name widths are exactly twice the message widths, so a name fits half as many characters
   * in the same 320 pixels.
   */
  private static final int NAME_JIS_PIXELS = 32;
  private static final int NAME_TEC_PIXELS = 22;
  private static final int NAME_HAN_PIXELS = 16;           // 半角文字
  
  private static final int MESSAGE_JIS_PIXELS = 16;  // 全角JISは16ドット幅
  private static final int MESSAGE_TEC_PIXELS = 11;  // 全角TECは11ドット幅
  private static final int MESSAGE_HAN_PIXELS = 8;   // 半角文字
  
  /**
   * テキストアドバンスを設定する。
   */
  public static String formatMessage(String source) {
    return new Layout2(source,
        DISPLAY_PIXELS,
        MESSAGE_JIS_PIXELS,
        MESSAGE_TEC_PIXELS, 
        MESSAGE_HAN_PIXELS).text;
  }
  
  /**
   * Returns only the fit result (0, -1 or a half-width count), and the token text is discarded.
   */
  public static int fitMessage(String source) {
    return new Layout2(source,
        DISPLAY_PIXELS,
        MESSAGE_JIS_PIXELS,
        MESSAGE_TEC_PIXELS, 
        MESSAGE_HAN_PIXELS).result;
  }
  
  public static String formatName(String source) {
    return new Layout2(source,
        DISPLAY_PIXELS,
        NAME_JIS_PIXELS,
        NAME_TEC_PIXELS, 
        NAME_HAN_PIXELS).text;
  }
  
  public static int fitName(String source) {
    return new Layout2(source,
        DISPLAY_PIXELS,
        NAME_JIS_PIXELS,
        NAME_TEC_PIXELS, 
        NAME_HAN_PIXELS).result;
  }
  
  private static String toJisCode(char ch) {
    try {
      // Both bytes of the EUC-JP encoding are turned into two-digit numbers; any encoding failure
      // surfaces as InternalError.
      byte[] bytes = Character.valueOf(ch).toString().getBytes("EUC_JP");
      return toTwoDigits(bytes[0]) + toTwoDigits(bytes[1]);
    } catch (Exception e) {
      throw new InternalError();
    }
  }
  
  private static String toTwoDigits(byte value) {
    // Clears the high bit and subtracts 0x20; for example, byte 0xB0 gives 0x30 - 0x20 = 16, and 5
    // would be padded to "05".
    int num = (value & 0x7f) - 0x20;
    String r = "" + num;
    if (num < 10) r = "0" + r;
    return r;
  }
  
  public static class Layout2 {
    private int tecCount;
    private int jisCount;
 
    private String text;
    private int result;
    
    public Layout2(String src, int dispPixels, 
      int DISPLAY_JIS_PIXELS,
      int DISPLAY_TEC_PIXELS,
      int DISPLAY_HAN_PIXELS) {
      
      src = TextConverter.convert(src);
      char srcs[] = src.toCharArray();
      
      int last = NONE;
      
      tecCount = 0;
      jisCount = 0;
      
      StringBuffer sb = new StringBuffer();
      
      // For example, two TEC characters followed by one other character produce "[TEC] a b [JIS] c
      // " with their codes in place of a, b and c.
      for (int i = 0; i < srcs.length; i++) {
        
        String num = TecCharacters.codeOf(srcs[i]);
        if (num != null) {
          // TEC文字の場合
          tecCount++;
          if (last != TEC) {
            sb.append("[TEC] ");
            last = TEC;
          }
        } else {
          // JIS文字の場合          
          jisCount++;
          num = toJisCode(srcs[i]);
          if (last != JIS) {
            sb.append("[JIS] ");
            last = JIS;
          }
        }
        sb.append(num + " ");
      }
      
      text = sb.toString();
            
      // This is the width with every character at full size; for a name with 5 JIS and 6 TEC
      // characters it is 5*32 + 6*22 = 292, which fits.
      int max = DISPLAY_JIS_PIXELS * jisCount + DISPLAY_TEC_PIXELS * tecCount;
      
      if (max <= dispPixels) {
        // オーバーしない場合
        result = 0;
        return;
      }
        
      // 漢字が一個もない場合、これ以上短くできないので、文字列長オーバーとする。
      if (tecCount == 0) {
        text = null;
        result = -1;
        return;
      }
          
      // 最小でもオーバーするなら無理
      if (DISPLAY_JIS_PIXELS * jisCount + DISPLAY_HAN_PIXELS * tecCount > dispPixels) {
        text = null;
        result = -1;
        return;
      }
            
      // 漢字のうち何文字か半角使用とすれば何とかなる？      
      int space = dispPixels - DISPLAY_JIS_PIXELS * jisCount;
      
      // 半角を増やして試行する
      for (result = 1; result <= tecCount; result++) {
        if (DISPLAY_HAN_PIXELS * result + DISPLAY_TEC_PIXELS * (tecCount - result) <= space) {
          text = "[半角" + result + "使用] " + text;
          return;
        }
      }
      // This is not reached, because the check above proves that r = tecCount fits.
      throw new InternalError();
    }
  }

  public static void main(String args[]) {
    System.out.println(formatName("山田さん黒毛和牛カルビ"));
  }
}
