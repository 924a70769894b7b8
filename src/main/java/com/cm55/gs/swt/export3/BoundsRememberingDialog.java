/*
 * Print preview dialog that saves its shell bounds under its class name on close. When bounds were
 * saved, it reopens at that size and position instead of centred.
 */
package com.cm55.gs.swt.export3;

import com.cm55.gs.print.preview.PreviewDialog;
import com.cm55.gs.swt.WindowState;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;

/**
 * ウィンドウの位置とサイズを保持する印刷プレビューダイアログ。
 */
public class BoundsRememberingDialog extends PreviewDialog {
  
  public BoundsRememberingDialog(Control parentControl) {
    super(parentControl);
  }
  
  @Override
  protected void doClose() {
    WindowState.putBounds(getClass().getName(), getShell().getBounds());
    super.doClose();
  }

  @Override
  protected void showCentered() {
    Rectangle rect = null;
    rect = WindowState.getBounds(getClass().getName()); 
    if (rect == null) {
      super.showCentered();
    } else {
      // Size is set before showAt, which only receives the saved location.
      getShell().setSize(rect.width, rect.height);
      super.showAt(new Point(rect.x, rect.y));
    }
  }
  
}
