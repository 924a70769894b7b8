/*
 * Builds a child composite that fills its parent and paints a WIDTH-pixel red frame. Each paint
 * fills the whole client area red, then refills the inner area with the widget background. For a
 * 100x50 area, the inner fill is 92x42 at (4,4).
 */
package com.cm55.gs.swt.border;

import com.cm55.grid.Colors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * ボーダの付いたコンポジットを作る
 *
 */
public class BorderFactory {

  private static final int WIDTH = 4;

  /**
   * 赤でボーダの付いたコンポジットを作る
   */
  public static Composite createBorderedComposite(Composite parent) {

    // The parent's layout is replaced by a FillLayout so that the single new child takes all its
    // space.
    parent.setLayout(new FillLayout());

    Composite composite = new Composite(parent, SWT.NONE);

    composite.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        Rectangle ca = composite.getClientArea();
        e.gc.setBackground(Colors.COLOR_RED);
        e.gc.fillRectangle(ca);
        e.gc.setBackground(composite.getDisplay().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND));
        ca.x += WIDTH;
        ca.y += WIDTH;
        // WIDTH is subtracted twice because the frame is on both sides, and the same is true for
        // the height.
        ca.width -= WIDTH + WIDTH;
        ca.height   -= WIDTH + WIDTH;
        e.gc.fillRectangle(ca);
      }
    });

    return composite;
  }
}
