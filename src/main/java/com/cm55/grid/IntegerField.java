/*
 * Text field that accepts only integer text: verifyText checks each typed printable character by
 * inserting it and parsing the result, and beeps on rejection. setInt and getInt convert between
 * int and text. suppressVerify stops the check while setInt writes text, and emptyAsZero makes
 * zero and blank text interchangeable. Negative values are refused unless setAllowNegative(true)
 * is called.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.VerifyEvent;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 整数入力フィールド class
 *
 */
public class IntegerField extends TextEdit {
  
  private static final Logger logger = LoggerFactory.getLogger(IntegerField.class);
  
  /**
   * 空白文字列ならゼロにする 既定値はtrue
   */
  protected boolean emptyAsZero = true;
  
  /**
   * テキスト検証を行わない
   */
  protected boolean suppressVerify = false;

  /**
   * 負数を許可
   */
  protected boolean allowNegative = false;

  public IntegerField() {
    this.imeMode = SWT.NONE;
  }
  
    /**
     * 負数も許可するようにするかどうか
     * @param allow
     */
  public void setAllowNegative(boolean allow) {
      allowNegative = allow;
  }
  
  @Override
  protected void verifyText(VerifyEvent e) {
    
    if (logger.isTraceEnabled()) logger.trace("verifyText ... ");
    
    if (suppressVerify) {
      if (logger.isTraceEnabled()) logger.trace("noVerifying mode");
      return;
    }
       
    // 制御文字入力以外は処理する
    if (e.character >= ' ' && e.character!=SWT.DEL) {
      // 入力しようとしている文字をテキストに挿入したものを検証する
      e.doit = isValidInsertion(computeTextAfterVerify(e), e.start, e.character);
      // Rejected keystrokes are dropped by doit=false. Control characters below space and DEL
      // (127) skip the check, so backspace and delete are not blocked.
      if (!e.doit) beep();
    } else {
      if (logger.isTraceEnabled()) logger.trace("special keys");
    }
  }
  
  /**
   * 指定位置に指定文字を挿入した場合に、正しいかを返す。
   * @param string 挿入前の文字列
   * @param position 挿入位置
   * @param character 挿入する文字
   * @return 整数として正しければtrue
   */
  protected boolean isValidInsertion(String string, int position, char character) {
    
    if (logger.isTraceEnabled()) logger.trace("checkInsertion " + string +","+position+"," + character);
    
    // positionに文字を挿入する
    string = string.substring(0, position) + character + string.substring(position);
    if (logger.isTraceEnabled()) logger.trace("s:" + string);
    
    // 負数許可時は"-"のみの入力を許す
    if (allowNegative && string.equals("-")) string = "-0";
    
    // The candidate text must parse as an int. Example: "12" with '3' at position 1 gives "132",
    // which is accepted. Values beyond the int range, such as "2147483648", fail to parse and are
    // refused. Without allowNegative a lone "-" fails to parse and a negative value is refused.
    if (!allowNegative) {
      // ゼロ以上でなければならない
      int i;
      try {
        i = Integer.parseInt(string);
        if (i < 0) return false;
      } catch (Exception ex) {
        return false;
      }
    } else {
      // 整数であることを検査する
      try {
        Integer.parseInt(string);
      } catch (Exception ex) {
        return false;
      }
    }
    
    return true;
  }

  /**
   * 表示する整数値をセットする
   */
  public void setInt (int value) {
    // Prevents verifyText from checking text written by the program; the finally block restores
    // checking even if setText throws.
    suppressVerify = true;
    try {
      // With emptyAsZero, zero shows as blank text, and getInt reads blank back as 0.
      if (value == 0 && emptyAsZero)
        setText("");
      else
        setText(""+value);
    } finally {
      suppressVerify = false;
    }
  }
  
  /**
   * 整数値を取得する
   */
  public int getInt () {
    String s = getText().trim();
    if (emptyAsZero && s.length() == 0) return 0;
    // A lone minus sign, which the field allows while a negative number is being typed, reads as
    // 0. Any other text that does not parse, including blank text when emptyAsZero is off, makes
    // parseInt throw NumberFormatException.
    if (s.equals("-")) return 0;
    return Integer.parseInt(s);
  }

  @Override
  public void setValue(Object value) {
    // The value must be an Integer; null fails with NullPointerException when unboxed.
    setInt((Integer)value);
  }

  @Override
  public Object getValue() {
    return new Integer(getInt());
  }
  
  
}
