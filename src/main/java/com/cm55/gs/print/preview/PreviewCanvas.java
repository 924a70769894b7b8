/*
 * Draws one page of a PrintJob scaled into the canvas; a left click zooms in and a right click
 * zooms out around the clicked point. setJob resets the zoom, the page and the focus point. paint
 * fits the page into the client area keeping its aspect ratio, enlarges it by the scale, and
 * places it so the gaze point sits at the centre. It then shifts the page so the enlarged page
 * always covers the fitted frame. magnify turns a click into a new gaze using the viewArea from
 * the last paint, and a temporary SwtPainter draws the page on each paint.
 */
package com.cm55.gs.print.preview;

import com.cm55.gs.print.Gaze;
import com.cm55.gs.print.PrintJob;
import com.cm55.grid.Colors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * プレビューキャンバス
 */
public class PreviewCanvas extends Canvas {

  private static final Log log = LogFactory.getLog(PreviewCanvas.class);

  protected PrintJob job;
  /**
   * This is the zero-based index of the page shown; setPageIndex validates it.
   */
  protected int index;

  // 倍率（パーセント）。100が等倍で、それより小さくはならない。
  protected int scale = 100;

  // 現在の焦点
  protected Gaze gaze;
  /**
   * Device rectangle that the whole enlarged page occupied at the last paint; magnify reads it to
   * turn click positions into page fractions.
   */
  protected Rectangle viewArea;

  // キャンバスの四辺からとるマージン
  protected static final int MARGIN = 5;

  public PreviewCanvas(Composite parent) {
    super(parent, 0);
    addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent pe) {
        paint(pe);
      }
    });

    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseDown(MouseEvent me) {
        switch (me.button) {
        case 1:
          magnify(true, me.x, me.y);
          break;
        case 3:
          magnify(false, me.x, me.y);
          break;
        }

      }
    });
  }

  /**
   * ジョブを設定する。
   */

  public void setJob(PrintJob job) {
    if (log.isTraceEnabled()) log.trace("setJob");
    // 倍率はデフォルトに戻す
    this.scale = 100;
    this.job = job;
    // インデックスをゼロに戻す
    index = Math.min(job.getCount(), 0);
    // 最初の視線は中心点
    gaze = new Gaze(0.5f, 0.5f);
  }

  /**
   * paint時呼び出し部
   */

  protected void paint(PaintEvent pe) {
    if (log.isTraceEnabled()) log.trace("paint " + gaze);
    // ジョブが存在しないと何も出来ない
    if (job == null || job.getCount() == 0) {
      return;
    }

    Rectangle ca = getClientArea();
    int caWidth = ca.width - MARGIN * 2;
    int caHeight = ca.height - MARGIN * 2;
    float jobWidth = job.getWidth(), jobHeight = job.getHeight();

    int pageX0, pageY0;
    // Chooses the axis to fit. For a 410x310 canvas the usable area is 400x300. A 210x297 job
    // would need about 566 rows, more than 300, so the height is fitted. That gives a width of
    // round(300*210/297)=212, pageX0=(410-212)/2=99 and pageY0=5.
    if (caWidth * jobHeight / jobWidth <= caHeight) {
      // 幅に合わせる
      caHeight = Math.round(caWidth * jobHeight / jobWidth);
      pageX0 = ca.x + MARGIN;
      pageY0 = ca.y + (ca.height - caHeight) / 2;
    } else {
      // 高さに合わせる
      caWidth = Math.round(caHeight * jobWidth / jobHeight);
      pageX0 = ca.x + (ca.width - caWidth) / 2;
      pageY0 = ca.y + MARGIN;
    }

    // 視界としての領域は、表示領域 * 倍率
    viewArea = new Rectangle(0, 0, caWidth * scale / 100, caHeight * scale / 100);

    // ページ上での視線位置
    int gazeX0 = Math.round(viewArea.width * gaze.x);
    int gazeY0 = Math.round(viewArea.height * gaze.y);
    if (log.isTraceEnabled()) log.trace("gaze x/y " + gazeX0 + "," + gazeY0);

    // この視線位置をクライアント領域中心に持ってくればいいのだ。
    // そうするのに、ページがどこに来ればいいか、ということだ。

    // ページの表示位置を決める
    viewArea.x = pageX0 - gazeX0 + caWidth / 2;
    viewArea.y = pageY0 - gazeY0 + caHeight / 2;
    if (log.isTraceEnabled()) log.trace("vArea x/y " + viewArea.x + "," + viewArea.y);

    // マージンを侵害するときは、それを回避
    // ページ左に空白ができた？
    if (pageX0 < viewArea.x) viewArea.x = pageX0;
    // ページ右に空白ができた？
    if (viewArea.x + viewArea.width < (pageX0 + caWidth)) viewArea.x = -viewArea.width + (pageX0 + caWidth);
    // ページ上に空白ができた？
    if (pageY0 < viewArea.y) viewArea.y = pageY0;
    // ページ下に空白ができた？
    if (viewArea.y + viewArea.height < (pageY0 + caHeight)) viewArea.y = -viewArea.height + (pageY0 + caHeight);


    GC gc = pe.gc;
    gc.setBackground(Colors.COLOR_WHITE);
    gc.fillRectangle(viewArea.x, viewArea.y, viewArea.width, viewArea.height);

    // painterはクライアント可視領域上に描く
    SwtPainter painter = new SwtPainter(getDisplay(), gc, viewArea, job);
    // The painter is disposed even if drawing fails, which releases the fonts and colour it
    // created.
    try {
      painter.paintPage(job.getPage(index));
    } finally {
      painter.dispose();
    }

    gc.setForeground(Colors.COLOR_BLACK);
    gc.drawRectangle(viewArea.x, viewArea.y, viewArea.width, viewArea.height);
  }

  protected void magnify(boolean up, int x, int y) {
    if (log.isTraceEnabled()) log.trace("magnify " + up + "," + x + "," + y);
    // まだ描画されていなければ何もしない
    if (viewArea == null) return;
    // 拡大するので視線位置を更新する。
    gaze = new Gaze((float) (x - viewArea.x) / viewArea.width, (float) (y - viewArea.y) / viewArea.height);

    if (up) {
      // Integer steps go 100, 125, 156, 195 upward; going down from 125 returns to 100, and the
      // scale never drops below 100.
      scale = scale * 5 / 4;
    } else {
      scale = scale * 4 / 5;
      scale = Math.max(100, scale);
    }
    redraw();
  }

  public int getPageCount() {
    return job.getCount();
  }

  public int getPageIndex() {
    return index;
  }

  public void setPageIndex(int index) {
    // Indexes outside 0..count-1 are rejected; redraw then repaints with the new page.
    if (index < 0 || index >= job.getCount()) throw new IllegalArgumentException();
    this.index = index;
    redraw();
  }
}
