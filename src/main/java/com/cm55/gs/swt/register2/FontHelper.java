/*
 * Puts the register's font on a shell or control and on every control inside it, so the register
 * tabs and their dialogs show the font size chosen in RegisterSetting. A null font leaves the
 * controls as they are.
 */
package com.cm55.gs.swt.register2;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * フォントを配下の全コントロールに適用する
 */
public class FontHelper {

  public static void applyFont(Control control, Font font) {
    if (font == null || control == null || control.isDisposed()) return;
    control.setFont(font);
    if (control instanceof Composite) {
      for (Control child: ((Composite)control).getChildren()) applyFont(child, font);
    }
  }
}
