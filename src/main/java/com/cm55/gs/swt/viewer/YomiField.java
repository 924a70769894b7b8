/*
 * Text field for the reading (yomi) of a name: while it has the focus the input method types
 * katakana.
 */
package com.cm55.gs.swt.viewer;

import com.cm55.grid.TextEdit;

import org.eclipse.swt.SWT;

/**
 * よみ入力フィールド
 */
public class YomiField extends TextEdit {

  public YomiField() {
    // TextEditはこの値をフォーカス時のIMEモードとして使う
    this.imeMode = SWT.PHONETIC | SWT.NATIVE;
  }
}
