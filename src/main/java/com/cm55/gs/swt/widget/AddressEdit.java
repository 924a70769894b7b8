/*
 * Text field for one line of an address: while it has the focus the input method is on, and it
 * takes no more characters than the address column holds.
 */
package com.cm55.gs.swt.widget;

import com.cm55.grid.TextEdit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 住所入力フィールド
 */
public class AddressEdit extends TextEdit {

  /** 住所一行の最大文字数（loc_address1, loc_address2の桁数） */
  public static final int MAX_LENGTH = 50;

  public AddressEdit() {
    // TextEditはこの値をフォーカス時のIMEモードとして使う
    this.imeMode = SWT.NATIVE;
  }

  @Override
  public Control createControl(Composite parent) {
    Control control = super.createControl(parent);
    text.setTextLimit(MAX_LENGTH);
    return control;
  }
}
