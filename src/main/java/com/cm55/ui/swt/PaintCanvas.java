/*
 * A drawing area. Each paint of the canvas is dispatched to the listeners as a PaintEvent holding
 * the GC and the client area. Before the canvas is built, redraw does nothing and getDisplay gives
 * the default display.
 */
package com.cm55.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

import com.cm55.ui.Table;

public class PaintCanvas extends SwtWidget<Canvas> implements Table {

  /** 描画イベント */
  public static class PaintEvent {
    public final GC gc;
    public final Rectangle clientArea;

    public PaintEvent(GC gc, Rectangle clientArea) {
      this.gc = gc;
      this.clientArea = clientArea;
    }
  }

  @Override
  protected Canvas create(Composite parent) {
    var canvas = new Canvas(parent, SWT.DOUBLE_BUFFERED);
    canvas.addPaintListener(e -> dispatch(new PaintEvent(e.gc, canvas.getClientArea())));
    return canvas;
  }

  @Override
  boolean fillsHeight() {
    return true;
  }

  public Display getDisplay() {
    return control != null ? control.getDisplay() : Display.getDefault();
  }

  public boolean isDisposed() {
    return control != null && control.isDisposed();
  }
}
