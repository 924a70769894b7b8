/*
 * Computes and checks JAN check digits for digit strings; isValid recomputes the last character
 * from the characters before it.
 */
package com.cm55.util;

public class JanCode {
  
  /**
   * JAN規格チェックデジット文字を求めます。
   */
  public static char computeCheckDigit(String codeExceptCD) {
    
    char[] chars = codeExceptCD.toCharArray();
    // Reversing puts the digit next to the check digit at index 0, so the weight 3 falls on the
    // even indexes counted from the right.
    ArrayUtil.reverse(chars);
    
    int value = 0;   
    for (int i = 0; i < chars.length; i++) {
      int charValue = chars[i]-'0';
      if (i % 2 == 0) charValue *= 3;
      value += charValue;
    }
    value %= 10;
    // Example: "49" reverses to 9,4, giving 27+4 = 31, then 1, so the check digit is 9.
    if (value == 0) return '0';
    return (char)('0' + (10 - value));
  }
  
  /**
   * JAN規格チェックデジット文字を付加して、完全なJANコード文字列を求めます。
   */
  public static String appendCheckDigit(String codeExceptCD) {
    return codeExceptCD + computeCheckDigit(codeExceptCD);
  }
  
  /**
   * JANコードが正しいかを検査します。長さチェックは行っていません。
   * @param janCode チェックするJANコード
   * @return 正しければtrue
   */
  public static boolean isValid(String janCode) {
    if (janCode == null) return false;
    if (janCode.length() < 2) return false;
    int length = janCode.length();
    if (janCode.charAt(length-1) 
        != computeCheckDigit(janCode.substring(0, length-1))) {
      return false;
    }
    return true;
  }
}
