/*
 * Provides a scrollable drawing surface by placing one Canvas and two Sliders inside a Composite.
 * Scrolling moves the canvas to negative coordinates inside the composite, so the visible window
 * is the part that overlaps the client area. Every change of window size, canvas size or origin
 * runs through onResize. onResize decides which sliders are needed, clamps the canvas origin so no
 * empty gap opens, and syncs the sliders' bounds and values. Slider drags feed back through
 * scrollHorizontalTo and scrollVerticalTo, which only move the canvas.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * スクロールつきCanvas。
 */
public class ScrolledCanvas extends Composite {
  private static final Logger log = LoggerFactory.getLogger(ScrolledCanvas.class);

  /**
   * The scrolled child; its x and y are 0 when unscrolled and negative by the scroll offset
   * otherwise, while its width and height are the full content size.
   */
  protected Canvas canvas;

  protected Slider hScrollbar;
  /**
   * Natural slider height, measured once in the constructor and taken from the bottom of the
   * client area whenever the horizontal slider is shown.
   */
  protected int hScrollbarHeight;
  protected Slider vScrollbar;
  /**
   * Natural slider width, measured once and taken from the right of the client area whenever the
   * vertical slider is shown.
   */
  protected int vScrollbarWidth;
  /**
   * Serves as the initial maximum of both sliders; once onResize has run, it is the arrow-step
   * increment instead, because the maximum becomes the canvas size.
   */
  private static final int SCROLL_RANGE = 100;

  public ScrolledCanvas(Composite parent, int style) {
    super(parent, style);
    if (log.isTraceEnabled()) log.trace("ScrolledCanvas");

    hScrollbar = new Slider(this, SWT.HORIZONTAL | SWT.NO_FOCUS);
    // Placeholder values (selection 0, max 100, thumb 10) that stay until the first onResize
    // replaces them with pixel-based ones.
    hScrollbar.setValues(0, 0, SCROLL_RANGE, 10, 1, 10);
    // Measured with default hints before any layout, so it is the slider's preferred height and
    // not its current bounds.
    hScrollbarHeight = hScrollbar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).y;
    if (log.isTraceEnabled()) log.trace("hsHeight " + hScrollbarHeight);
    hScrollbar.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        // After onResize, the selection is a pixel offset from 0 to canvas width minus visible
        // width, so it maps directly to a negative canvas x.
        scrollHorizontalTo(hScrollbar.getSelection());
      };
    });

    vScrollbar = new Slider(this, SWT.VERTICAL | SWT.NO_FOCUS);
    vScrollbar.setValues(0, 0, SCROLL_RANGE, 10, 1, 10);
    vScrollbarWidth = vScrollbar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false).x;
    if (log.isTraceEnabled()) log.trace("vsWidth " + vScrollbarWidth);
    vScrollbar.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        scrollVerticalTo(vScrollbar.getSelection());
      }
    });

    canvas = new Canvas(this, SWT.NONE);
    // Default content size until setCanvasSize is called.
    canvas.setBounds(0,0,500,500);

    addControlListener(new ControlAdapter() {
      @Override public void controlResized(ControlEvent e) {
        // Resizing the composite can add or remove sliders and can require the canvas origin to be
        // pulled back.
        onResize(e);
      }
    });

    setFont(getFont());
  }


  public Canvas getCanvas() {
    return canvas;
  }

  /**
   * The event is never read, so callers such as setCanvasSize pass null.
   */
  protected void onResize(ControlEvent event) {

    // 利用可能領域を取得する。ウィンドウ領域ではない。
    Rectangle avail = getClientArea();
    if (log.isTraceEnabled()) log.trace("resize " + avail);

    // キャンバスの領域
    Rectangle cb = canvas.getBounds();
    if (log.isTraceEnabled()) log.trace("cb " + cb);

    // スクロールバーがなくてもフィットする場合
    if (cb.width <= avail.width && cb.height <= avail.height) {
      if (log.isTraceEnabled()) log.trace("no scrollbar");
      // When everything fits, any earlier scroll offset is dropped; otherwise part of the canvas
      // would stay hidden left of or above the origin with no slider to reach it.
      if (cb.x != 0 || cb.y != 0) canvas.setBounds(0,0,cb.width, cb.height);
      hScrollbar.setVisible(false);
      vScrollbar.setVisible(false);
      return;
    }

    // One slider's space shrinks the other axis, so showing one bar can force the other. Example:
    // client area 300x200, canvas 400x190, slider height 15, so hOverflow is set and 200 < 190+15
    // also sets vOverflow.
    boolean hOverflow = false;
    boolean vOverflow = false;
    if (avail.width < cb.width) {
      hOverflow = true;
      if (avail.height < cb.height + hScrollbarHeight) vOverflow = true;
    } else {
      if (avail.height < cb.height) {
        vOverflow = true;
        if (avail.width < cb.width + vScrollbarWidth) hOverflow = true;
      }
    }
    if (log.isTraceEnabled()) log.trace("hOverflow " + hOverflow + ", vOverflow " + vOverflow);

    // スクロールバーを表示した場合の領域
    Rectangle cArea = new Rectangle(avail.x, avail.y, avail.width, avail.height);
    if (hOverflow) cArea.height-= hScrollbarHeight;
    if (vOverflow) cArea.width-= vScrollbarWidth;
    if (log.isTraceEnabled()) log.trace("cArea " + cArea + ", hOverflow:" + hOverflow + ", vOverflow:" + vOverflow);

    // キャンバス位置の補正
    boolean adjusted = false;
    // After the view grows, a scrolled canvas could leave a blank strip on the right, so its right
    // edge is pinned to the view's. Example: x -150, width 400, view width 300, and -150+400=250 <
    // 300 gives x = 300-400 = -100.
    if (cb.x < 0 && cb.x + cb.width < cArea.x + cArea.width) {
      cb.x = Math.min(0, cArea.x + cArea.width - cb.width);
      adjusted = true;
    }
    if (cb.y < 0 && cb.y + cb.height < cArea.y + cArea.height) {
      cb.y = Math.min(0, cArea.y + cArea.height - cb.height);
      adjusted = true;
    }
    if (adjusted) canvas.setBounds(cb.x, cb.y, cb.width, cb.height);


    // hの補正
    if (hOverflow) {
      // Runs along the bottom and is shortened by the vertical slider's width when both show, so
      // the two do not overlap in the corner.
      Rectangle bounds = new Rectangle(avail.x,  avail.y + avail.height-hScrollbarHeight, vOverflow ? avail.width-vScrollbarWidth : avail.width, hScrollbarHeight);
      hScrollbar.setBounds(bounds);
      // The selection is the pixel offset, the maximum is the canvas width, and the thumb and page
      // step are the visible width. Together these give a selection range of 0 to width minus
      // visible width.
      hScrollbar.setValues(-cb.x, 0, cb.width, cArea.width, SCROLL_RANGE, cArea.width);
      if (log.isTraceEnabled()) log.trace("hScrollbar bounds " + bounds);
    }
    hScrollbar.setVisible(hOverflow);


    // vの補正
    if (vOverflow) {
      Rectangle bounds = new Rectangle(avail.x + avail.width - vScrollbarWidth,  avail.y, vScrollbarWidth, hOverflow ? avail.height - hScrollbarHeight : avail.height);
      vScrollbar.setBounds(bounds);
      // The vertical counterpart of the horizontal settings: the offset is -cb.y, the maximum is
      // the canvas height, and the thumb is the visible height.
      vScrollbar.setValues(-cb.y, 0, cb.height, cArea.height, SCROLL_RANGE, cArea.height);
      if (log.isTraceEnabled()) log.trace("vScrollbar bounds " + bounds);
    }
    vScrollbar.setVisible(vOverflow);
  }

  // サイズの設定
  public void setCanvasSize(Point size) {
    // Checked only when assertions are enabled; a negative size otherwise reaches setSize
    // unchecked.
    assert size.x >= 0 && size.y >= 0;
    canvas.setSize(size);
    // Recomputes the sliders and clamps the origin for the new size.
    onResize(null);
  }

  public Point getCanvasSize() {
    return canvas.getSize();
  }


  // スクロール
  public void scrollTo(Point position) {
    // Takes a positive scroll offset and negates it into the canvas origin, so (30,40) places the
    // canvas at (-30,-40).
    setCanvasOrigin(new Point(-position.x, -position.y));
  }

  // 原点位置の指定。最大はzero。
  public void setCanvasOrigin(Point position) {
    // The origin must be zero or negative, since the canvas is shifted up and left to scroll.
    assert position.x <= 0 && position.y <= 0;
    Point size = canvas.getSize();
    canvas.setBounds(position.x, position.y, size.x, size.y);
    // Called after the move so an origin past the end is pulled back and the sliders reflect the
    // new position.
    onResize(null);
  }


  // 水平スクロール
  protected void scrollHorizontalTo(int selection) {
    if (log.isTraceEnabled()) log.trace("hScrollTo " + selection);
    Rectangle cb = canvas.getBounds();
    // Does not call onResize, because the slider that triggered this already holds the matching
    // value; only the canvas position changes.
    cb.x = -selection;
    canvas.setBounds(cb);
  }

  // 垂直スクロール
  protected void scrollVerticalTo(int selection) {
    if (log.isTraceEnabled()) log.trace("vScrollTo " + selection);
    Rectangle cb = canvas.getBounds();
    cb.y = -selection;
    canvas.setBounds(cb);
  }

}
