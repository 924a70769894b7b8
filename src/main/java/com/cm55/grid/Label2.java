/*
 * Label drawn on a Canvas: shows a text (or an image) with left, centre or right alignment in the
 * control's colours and font, and is sized by its text: a new text lays its parents out again and, if
 * it still does not fit, widens its open window. Subclasses paint more by overriding onPaint.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 描画によるラベル。
 */
public class Label2 extends Canvas {

  /** 左右の余白 */
  protected static final int GAP = 2;

  /**
   * Never null: setText stores an empty string for null, which computeSize and onPaint rely on.
   */
  protected String text = "";
  protected Image image;
  protected int alignment = SWT.LEFT;

  public Label2(Composite parent, int style) {
    super(parent, style);
    addPaintListener(e -> onPaint(e));
  }

  public void setText(String text) {
    checkWidget();
    String old = this.text;
    this.text = text == null ? "" : text;
    // Always repaints, but lays the parents out again only when the text changed.
    redraw();
    if (!this.text.equals(old)) relayout(this);
  }

  /**
   * 文字の変わったラベルの配置を親にやり直させる。並べ直した後（次のイベント処理）もラベルが
   * 文字の大きさに足りなければ、開いているウィンドウを内容の大きさまで広げる（画面は超えない）。
   */
  static void relayout(Control label) {
    label.requestLayout();
    // Deferred so that the check runs after the layout requested above has been done and the label
    // has its new size.
    label.getDisplay().asyncExec(() -> {
      // The label may be disposed or hidden by now; then nothing is resized.
      if (label.isDisposed() || !label.isVisible()) return;
      Point size = label.getSize(), want = label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      if (size.x >= want.x && size.y >= want.y) return;
      Shell shell = label.getShell();
      Rectangle area = shell.getDisplay().getClientArea(), bounds = shell.getBounds();
      Point pref = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT);
      // The window only grows: for example with width 400, preferred 700 and screen area 1280 it
      // becomes 700; with preferred 1500 it stops at 1280.
      int w = Math.max(bounds.width, Math.min(pref.x, area.width));
      int h = Math.max(bounds.height, Math.min(pref.y, area.height));
      if (w == bounds.width && h == bounds.height) return;
      // Shifts the window left or up just enough to keep it inside the area, but not past its left
      // or top edge: area x 0, width 1280, window x 800 and w 700 give x 580.
      shell.setBounds(Math.max(area.x, Math.min(bounds.x, area.x + area.width - w)),
        Math.max(area.y, Math.min(bounds.y, area.y + area.height - h)), w, h);
    });
  }

  public String getText() {
    checkWidget();
    return text;
  }

  public void setImage(Image image) {
    checkWidget();
    this.image = image;
    redraw();
  }

  public Image getImage() {
    return image;
  }

  /** SWT.LEFT, SWT.CENTER, SWT.RIGHT */
  public void setAlignment(int alignment) {
    checkWidget();
    this.alignment = alignment;
    redraw();
  }

  public int getAlignment() {
    return alignment;
  }

  @Override
  public Point computeSize(int wHint, int hHint, boolean changed) {
    GC gc = new GC(this);
    try {
      gc.setFont(getFont());
      // An empty text is measured as one space, so an empty label keeps the height of a line.
      Point size = gc.textExtent(text.length() == 0 ? " " : text, SWT.DRAW_DELIMITER);
      if (image != null) {
        Rectangle r = image.getBounds();
        size = new Point(Math.max(size.x, r.width), Math.max(size.y, r.height));
      }
      int border = getBorderWidth() * 2;
      // A hint replaces the computed value; otherwise the width is the content plus GAP on both
      // sides plus the border twice, e.g. 50 + 4 + 2 = 56 with border 1.
      int w = wHint == SWT.DEFAULT ? size.x + GAP * 2 + border : wHint;
      int h = hHint == SWT.DEFAULT ? size.y + border : hHint;
      return new Point(w, h);
    } finally {
      gc.dispose();
    }
  }

  /** 左端からの描画位置 */
  static int alignedX(int alignment, int areaX, int areaWidth, int contentWidth) {
    switch (alignment) {
    // For an area at 0 of width 100 and content 40: right gives 58, centre 30, any other value 2.
    case SWT.RIGHT:  return areaX + areaWidth - contentWidth - GAP;
    case SWT.CENTER: return areaX + (areaWidth - contentWidth) / 2;
    default:         return areaX + GAP;
    }
  }

  protected void onPaint(PaintEvent e) {
    GC gc = e.gc;
    Rectangle area = getClientArea();
    // An image excludes the text: it is drawn centred vertically and the method returns.
    if (image != null) {
      Rectangle r = image.getBounds();
      gc.drawImage(image, alignedX(alignment, area.x, area.width, r.width), area.y + (area.height - r.height) / 2);
      return;
    }
    gc.setFont(getFont());
    gc.setForeground(getForeground());
    Point size = gc.textExtent(text, SWT.DRAW_DELIMITER);
    gc.drawText(text, alignedX(alignment, area.x, area.width, size.x), area.y + (area.height - size.y) / 2,
      SWT.DRAW_DELIMITER | SWT.DRAW_TRANSPARENT);
  }
}
