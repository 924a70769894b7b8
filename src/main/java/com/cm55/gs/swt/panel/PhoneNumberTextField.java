/*
 * A text field for phone numbers that refuses any insertion whose first character is not a digit
 * or one of - ( ) +, and beeps when it refuses.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.TextEdit;

import org.eclipse.swt.events.VerifyEvent;

public class PhoneNumberTextField extends TextEdit {
  
  public PhoneNumberTextField() {
    this.imeMode = 0;
  }

  @Override
  protected void verifyText(VerifyEvent e) {
    // 長さゼロのテキストの場合は無条件に許可する。
    if (e.text.length() == 0) return;
    char c = e.text.charAt(0);
    // 0～9ならOK
    if ('0' <= c && c <= '9') return;
    // 連結文字だけならOK
    if (c == '-' || c == '(' || c == ')' || c == '+') return;
    // 上記以外の文字はbeepを鳴らし、操作を拒否する
    e.doit = false;
    beep();
  } 
}
