/*
 * The price prompt: Return in its number field takes the typed number and closes the dialog,
 * rather than moving the focus on as Return does in other fields. Needs a display (Xvfb).
 */
package com.cm55.gs.swt.dialog2;

import static org.junit.Assert.*;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

public class PriceInputDialogTest {

  @Test
  public void returnTakesTheNumberAndCloses() {
    Display display = Display.getDefault();
    Shell shell = new Shell(display);
    try {
      PriceInputDialog dialog = new PriceInputDialog(shell, "単価");
      display.asyncExec(() -> {
        dialog.numberText.setText("120");
        Event e = new Event();
        e.detail = SWT.TRAVERSE_RETURN;
        e.doit = true;
        dialog.numberText.getControl().notifyListeners(SWT.Traverse, e);
      });
      // 閉じなければ数秒後に閉じて失敗とする
      display.timerExec(3000, () -> { if (!dialog.getShell().isDisposed()) dialog.close(); });
      assertEquals(Integer.valueOf(120), dialog.getNumber());
    } finally {
      shell.dispose();
    }
  }
}
