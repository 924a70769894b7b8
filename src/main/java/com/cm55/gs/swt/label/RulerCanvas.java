/*
 * Shows a Drawing under millimetre rulers along the top and left edges, scrolled either with two
 * sliders or by dragging with the left mouse button. setDrawing turns the drawing's size in
 * millimetres into pixels through the screen DPI and the drawing's scale, resets scrolling and
 * calls updateLayout. Resize events also call updateLayout, which decides which sliders are shown
 * and sets their ranges. Slider moves and drags only change offsetX and offsetY and redraw.
 * paintCanvas then fills the rulers, has HorizontalRuler and VerticalRuler draw ticks, fills the
 * visible drawing area white and lets the Drawing paint at the shifted origin.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.Colors;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Slider;

public class RulerCanvas extends Composite {

  private static final Logger logger = LoggerFactory.getLogger(RulerCanvas.class);

  private Slider horScrollBar;
  private int horBarHeight;

  private Slider verScrollBar;
  private int verBarWidth;

  private Drawing drawing;

  /**
   * Screen resolution in dots per inch, filled in by the constructors from the display; setDrawing
   * and paintCanvas convert millimetres with it.
   */
  private Point dpi;

  /**
   * Thickness of the top and left rulers in pixels. The drawing area starts this far in, and the
   * ruler classes read it too.
   */
  int rulerSize = 20; // 定規の大きさ

  private double scale;
  /**
   * Drawing size in pixels, or null when the drawing reports no size; a null size always shows its
   * scroll bar disabled.
   */
  private Integer drawingWidthPx;
  private Integer drawingHeightPx;

  /**
   * Scroll position in pixels: how far the drawing's top-left corner lies before the visible area.
   */
  private int offsetX;
  private int offsetY;

  public RulerCanvas(Composite parent) {
    this(parent, SWT.NO_BACKGROUND | SWT.BORDER);
    this.dpi = parent.getDisplay().getDPI();
  }

  public RulerCanvas(Composite parent, int style) {
    super(parent, style);
    this.dpi = parent.getDisplay().getDPI();

    // 水平スクロールバー
    horScrollBar = new Slider(this, SWT.NO_FOCUS | SWT.HORIZONTAL);
    horScrollBar.setValues(0, 0, 100, 10, 1, 10);
    Point horExtent = horScrollBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
    // The preferred thickness is measured once so that layout can reserve room for the bar.
    horBarHeight = horExtent.y;

    // 垂直スクロールバー
    verScrollBar = new Slider(this, SWT.NO_FOCUS | SWT.VERTICAL);
    verScrollBar.setValues(0, 0, 100, 10, 1, 10);
    Point verExtent = verScrollBar.computeSize(SWT.DEFAULT, SWT.DEFAULT, false);
    verBarWidth = verExtent.x;

    if (logger.isTraceEnabled()) {
      logger.trace("height/width" + horBarHeight + ", "+ verBarWidth);
    }

    this.addPaintListener(new PaintListener() {
      @Override
      public void paintControl(PaintEvent e) {
        paintCanvas(e);
      }
    });
    this.addControlListener(new ControlAdapter() {
      @Override
      public void controlResized(ControlEvent e) {
        updateLayout(e);
      }
    });

    horScrollBar.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        scrollHorizontally(horScrollBar.getSelection());
      }
    });

    verScrollBar.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent event) {
        scrollVertically(verScrollBar.getSelection());
      }
    });

    MouseMover mover = new MouseMover();
    this.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseDown(MouseEvent e) {
        if (e.button != 1) return;
        mover.start(e);
      }

      @Override
      public void mouseUp(MouseEvent e) {
        if (e.button != 1) return;
        mover.stop(e);
      }
    });


    this.addMouseMoveListener(new MouseMoveListener() {
      @Override
      public void mouseMove(MouseEvent e) {
        mover.move(e);
      }
    });

    Cursor cursor = getDisplay().getSystemCursor(SWT.CURSOR_HAND);
    this.setCursor(cursor);
  }

  /**
   * マウスのドラッグで描画内容をスクロールする。
   */
  private class MouseMover {
    boolean started = false;
    int lastX, lastY;

    public void start(MouseEvent e) {
      started = true;
      if (logger.isTraceEnabled()) {
        logger.trace("MouseMover.started");
      }
      // 座標を保持
      lastX = e.x;
      lastY = e.y;
    }

    public void move(MouseEvent e) {
      if (!started) return;
      if (drawing == null) return;
      if (logger.isTraceEnabled()) {
        logger.trace("MouseMover.moved");
      }

      // スクロールする座標を計算
      int movex = -(e.x - lastX);
      int movey = -(e.y - lastY);
      // The content moves with the mouse, so each offset changes by minus the mouse movement and
      // is kept at zero or above. For example, lastX 100 and e.x 130 give movex -30, which turns
      // offsetX 50 into 20 and offsetX 10 into 0.
      offsetX = Math.max(0, offsetX + movex);
      offsetY = Math.max(0, offsetY + movey);
      lastX = e.x;
      lastY = e.y;
      updateLayout((ControlEvent) null);
    }

    public void stop(MouseEvent e) {
      if (!started) return;
      if (logger.isTraceEnabled()) {
        logger.trace("MouseMover.stopped");
      }
      started = false;
    }
  }

  /**
   * Supplies what the canvas shows. Width and height are in millimetres, or null for no fixed
   * size; paint receives the pixel point where the drawing's origin should land.
   */
  public static interface Drawing {
    // 描画内容の幅。単位はmm。サポートしない場合null
    public Double getWidth();

    // 描画内容の高さ。単位はmm。サポートしない場合null
    public Double getHeight();

    // 倍率
    public double getScale();

    // GCを渡す
    public void paint(GC gc, Point offset);
  }

  public static final float MM_PER_INCH = 25.4f;

  /**
   * Replacing the drawing resets scrolling and recomputes the pixel size as dpi × scale × mm /
   * MM_PER_INCH. For example, dpi 96, scale 2 and width 50 give round(9600 / 25.4) = 378 pixels.
   * Passing null hides both bars.
   */
  public void setDrawing(Drawing d) {
    this.drawing = d;
    offsetX = 0;
    offsetY = 0;
    drawingWidthPx = null;
    drawingHeightPx = null;
    if (d != null) {
      scale = d.getScale();
      if (d.getWidth() != null) {
        drawingWidthPx =
            (int) Math.round(((double) dpi.x) * scale * d.getWidth() / MM_PER_INCH);
      }
      if (d.getHeight() != null) {
        drawingHeightPx =
            (int) Math.round(((double) dpi.y) * scale * d.getHeight() / MM_PER_INCH);
      }
    } else {
      scale = 1.0;
    }
    updateLayout((ControlEvent) null);
  }

  /*
   * 新しいclientAreaに基づき、スクロールバーの設定を行う。
   */
  public void updateLayout(ControlEvent e) {
    if (logger.isTraceEnabled()) {
      logger.trace("resize");
    }
    if (drawing == null) {
      horScrollBar.setVisible(false);
      verScrollBar.setVisible(false);
      return;
    }

    Rectangle clientArea = this.getClientArea();

    int ltx = clientArea.x + rulerSize;
    int lty = clientArea.y + rulerSize;
    int brx = clientArea.x + clientArea.width;
    int bry = clientArea.y + clientArea.height;
    int width = brx - ltx;
    int height = bry - lty;

    // 表示描画部分のサイズ(px)は、ウィンドウサイズより大きいかどうか
    boolean needsHorBar = drawingWidthPx == null || drawingWidthPx > width;
    // 水平スクロールバーが必要ならば、縦の大きさをその分減らす
    if (needsHorBar) height -= horBarHeight;
    // The horizontal bar is decided first and takes its height from the view. The vertical bar is
    // decided next, and then the horizontal bar is checked again because the vertical bar narrows
    // the view. Example with a view of 400 × 300, a drawing of 390 × 320 and 17-pixel bars: no
    // horizontal bar at first; a vertical bar since 320 > 300; width drops to 383; then 390 > 383
    // adds the horizontal bar.
    boolean needsVerBar = drawingHeightPx == null || drawingHeightPx> height;
    // 垂直スクロールバーが必要ならば、横の大きさをその分減らす
    if (needsVerBar) width -= verBarWidth;
    // 水平スクロールバーがまだ不要ならば、改めて判断
    if (!needsHorBar) {
      needsHorBar = drawingWidthPx == null || drawingWidthPx > width;
      if (needsHorBar) height -= horBarHeight;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("needs " + needsHorBar + ", " + needsVerBar);
    }

    if (needsHorBar) {
      horScrollBar.setBounds(ltx, bry - horBarHeight, brx - ltx - (needsVerBar ? verBarWidth : 0), horBarHeight);
      horScrollBar.setVisible(true);
      horScrollBar.setEnabled(drawingWidthPx != null);
      if (drawingWidthPx != null) {
        // When scrolled so far that blank space would show past the drawing's end, the offset is
        // pulled back so the end meets the view edge. Example: drawing 500, view 300 and offset
        // 350 leave 150 visible, so the offset becomes 200.
        if (offsetX > 0 && drawingWidthPx - offsetX < width) {
          offsetX = drawingWidthPx - width; // 活動範囲から外れる場合、微調整
        }
        // The slider runs from 0 to the drawing width. The thumb equals the visible width, the
        // arrow step is a fifth of it and the page step is the whole view.
        horScrollBar.setValues(offsetX, 0, drawingWidthPx, width, width / 5, width);
      }
    } else {
      horScrollBar.setVisible(false);
      offsetX = 0;
    }

    if (needsVerBar) {
      verScrollBar.setBounds(brx - verBarWidth, lty, verBarWidth, bry - lty - (needsHorBar ? horBarHeight : 0));
      verScrollBar.setVisible(true);
      verScrollBar.setEnabled(drawingHeightPx != null);
      if (drawingHeightPx != null) {
        if (offsetY > 0 && drawingHeightPx - offsetY < height) {
          offsetY = drawingHeightPx - height; // 活動範囲から外れる場合、微調整
        }
        verScrollBar.setValues(offsetY, 0, drawingHeightPx, height, height / 5, height);
      }
    } else {
      verScrollBar.setVisible(false);
      offsetY = 0;
    }
    redraw();
  }

  private void scrollHorizontally(int position) {
    if (logger.isTraceEnabled()) {
      logger.trace("horScrollTo " + position);
    }
    offsetX = position;
    redraw();
  }

  private void scrollVertically(int position) {
    if (logger.isTraceEnabled()) {
      logger.trace("verScrollTo " + position);
    }
    offsetY = position;
    redraw();
  }

  private void paintCanvas(PaintEvent e) {
    Rectangle clientArea = this.getClientArea();
    // 描画が無ければ、全消去のみ
    if (drawing == null) {
      // With no drawing, the whole area is filled with the current background colour and nothing
      // else is drawn.
      e.gc.fillRectangle(clientArea);
      return;
    }

    // 定規の塗り潰し
    e.gc.fillRectangle(new Rectangle(clientArea.x, clientArea.y, clientArea.width, rulerSize));
    new HorizontalRuler(this).drawTicks(e.gc, offsetX, clientArea.x, clientArea.width, dpi.x);

    // 定規の塗り潰し
    e.gc.fillRectangle(new Rectangle(clientArea.x, clientArea.y, rulerSize, clientArea.height));
    new VerticalRuler(this).drawTicks(e.gc, offsetY, clientArea.y, clientArea.height, dpi.y);

    int ofx = clientArea.x + rulerSize, ofy = clientArea.y + rulerSize;
    // Clipping starts at the ruler corner, so the drawing cannot paint over the rulers.
    e.gc.setClipping(new Rectangle(ofx, ofy, clientArea.width, clientArea.height));

    int w = clientArea.width, h = clientArea.height;
    e.gc.fillRectangle(ofx, ofy, clientArea.width, clientArea.height);
    e.gc.setBackground(Colors.COLOR_WHITE);
    if (drawingWidthPx != null) {
      // Only the part of the drawing past the offset is filled white; with no size, the whole rest
      // of the area is filled.
      w = drawingWidthPx - offsetX;
    }
    if (drawingHeightPx != null) {
      h = drawingHeightPx - offsetY;
    }
    e.gc.fillRectangle(ofx, ofy, w, h);

    // The drawing's origin is shifted by the rulers and the scroll offset, so drawing point (0,0)
    // appears at (rulerSize - offsetX, rulerSize - offsetY).
    drawing.paint(e.gc, new Point(rulerSize - offsetX, rulerSize - offsetY));
  }

  /**
   * 定規目盛りの描画。水平用と垂直用共通。
   */
  abstract class RulerTicks {
    /**
     * 定規の目盛りを描画する。
     * g          描画対象のGC
     * offset     描画内容のスクロールオフセット
     * base       クライアントエリアの開始位置
     * clientSize クライアントエリアの大きさ
     * dpi        画面のdot per inch
     */
    public void drawTicks(GC g, int offset, int base, int clientSize, int dpi) {
      // startMM is the first whole millimetre at or after the offset, converted through dpi and
      // scale. With dpi 96, scale 1 and offset 100 it is ceil(2540 / 96) = 27, drawn at round(27
      // × 96 / 25.4) = 102, minus 100, plus base and rulerSize.
      double dotsPerMM = dpi * scale / MM_PER_INCH;
      if (logger.isTraceEnabled()) {
        logger.trace("" + dotsPerMM);
      }

      // 描画開始するミリ位置
      int startMM = (int)Math.ceil((offset * MM_PER_INCH / dpi) / scale);

      // 目盛りの幅が３ピクセル以上あれば、まず１mm毎の小さなTick
      if (dotsPerMM >= 3.0) {
        // The 1 mm ticks are drawn only when a millimetre spans at least 3 pixels. Each loop stops
        // once a tick would lie past base + clientSize.
        int mm = startMM;
        while (true) {
          // 対象描画領域内のオフセットに mm目盛を正確に合わせるピクセル配置
          int px = base + (int) Math.round(mm * dpi * scale / MM_PER_INCH) - offset + rulerSize;
          if (logger.isTraceEnabled()) {
            logger.trace("mm:" + mm + ", pixel:" + px);
          }
          if (base + clientSize < px) break;
          this.drawTick(g, px, 2);
          mm++;
        }
      }

      // 目盛りの幅が３ピクセル以上あれば、次に１０個毎の大きなTick
      if (dotsPerMM * 10 > 3.0) {
        // Rounds up to the next multiple of 10: startMM 27 gives 36, then 30.
        int mm = startMM + 9; mm -= mm % 10; // mm%10=0になる最小の値
        while (true) {
          // 対象描画領域内のオフセットに mm目盛を正確に合わせるピクセル配置
          int px = base + (int) Math.round(mm * dpi * scale / MM_PER_INCH) - offset + rulerSize;
          if (logger.isTraceEnabled()) {
            logger.trace("mm:" + mm + ", pixel:" + px);
          }
          if (base + clientSize < px) break;
          // Longer ticks are drawn over shorter ones at the same place; the lengths are 2, 7 and
          // 10 pixels.
          this.drawTick(g,  px, 7);
          mm += 10;
        }
      }

      // 目盛りの幅が３ピクセル以上あれば、最後に１００個毎の大きなTick
      if (dotsPerMM * 100 > 3.0) {
        // Same rounding to a multiple of 100: 27 gives 126, then 100.
        int mm = startMM + 99; mm -= mm % 100; // mm%100=0になる最小の値
        while (true) {
          // 対象描画領域内のオフセットに mm目盛を正確に合わせるピクセル配置
          int px = base + (int) Math.round(mm * dpi * scale / MM_PER_INCH) - offset + rulerSize;
          if (logger.isTraceEnabled()) {
            logger.trace("mm:" + mm + ", pixel:" + px);
          }
          if (base + clientSize < px) break;
          this.drawTick(g,  px, 10);
          mm += 100;
        }
      }
    }

    /**
     * Draws one tick of the given length at pixel position px along the ruler.
     */
    protected abstract void drawTick(GC g, int px, int length);
  }

}
