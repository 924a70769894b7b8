/*
 * Provides an empty canvas whose every paint is forwarded to listeners through fireEvent as a
 * PaintInfo. The PaintInfo carries the event GC, the full client area and the damaged rectangle,
 * and listeners draw with that GC. Because the GC belongs to the paint event, it should be used
 * only inside the handler.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * 何も持たないキャンバス。ペイントされるたびにペイントイベントが通知される。
 */
public class PaintCanvas2 extends CustomControl {

  @Override
  public Control createControl(Composite parent) {
    final Canvas canvas = new Canvas(parent, SWT.NONE);

    canvas.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Rectangle ca = canvas.getClientArea();
        // The client area is read at each paint, so listeners always see the current size. The
        // paint rectangle is copied from the event fields.
        dispatch(new PaintInfo(e.gc, ca, new Rectangle(e.x, e.y, e.width, e.height)));
      }
    });
    return canvas;
  }

  public static class PaintInfo {

    public GC gc;
    public Rectangle clientArea;
    public Rectangle paintArea;
    private PaintInfo(GC gc, Rectangle clientArea, Rectangle paint) {
      this.gc = gc;
      this.clientArea = clientArea;
      this.paintArea = paint;
    }

    @Override
    public String toString() {
      return "PaintEvent clientArea:" + clientArea + ", paint:" + paintArea;
    }
  }

  /**
   * 再描画する
   */
  public void redraw() {
    control.redraw();
  }

}
