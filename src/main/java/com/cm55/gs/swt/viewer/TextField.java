/*
 * Text field for names and other Japanese text: while it has the focus the input method is on.
 */
package com.cm55.gs.swt.viewer;

import com.cm55.grid.TextEdit;

import org.eclipse.swt.SWT;

/**
 * 日本語テキスト入力フィールド
 */
public class TextField extends TextEdit {

  public TextField() {
    // TextEditはこの値をフォーカス時のIMEモードとして使う
    this.imeMode = SWT.NATIVE;
  }
}
