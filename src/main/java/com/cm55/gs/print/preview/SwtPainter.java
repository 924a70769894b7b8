/*
 * Renders the items of a ReportPage onto an SWT GC. It maps job coordinates, where the page spans
 * jobWidth by jobHeight, linearly onto the bounds rectangle. paintPage dispatches each item: lines
 * become filled rectangles at least one pixel thick, and text is aligned inside its box or shrunk
 * when it does not fit. Fonts created per font spec are cached for the painter's lifetime, and
 * dispose releases them together with the black colour used for all drawing.
 */
package com.cm55.gs.print.preview;

import com.cm55.gs.print.PrintJob;
import com.cm55.gs.print.ReportPage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * SWTによる各種ページの描画を行う
 *
 */

public class SwtPainter {

  private static final Log log = LogFactory.getLog(SwtPainter.class);

  protected Device device;
  protected GC gc;
  protected Rectangle bounds;
  protected float jobWidth;
  protected float jobHeight;
  /**
   * Keyed by the text item's font; the values are fonts at the full computed size, never the
   * shrunk ones.
   */
  protected Map<Object, Object> fontCache = new HashMap<>();
  protected Color foreground;

  public SwtPainter(Device device, GC gc, Rectangle bounds, PrintJob job) {

    this.device = device;
    this.gc = gc;
    this.bounds = bounds;
    this.jobWidth = job.getWidth();
    this.jobHeight = job.getHeight();
    if (log.isTraceEnabled()) {
      log.trace("SWTPainter " + bounds + " " + jobWidth + " " + jobHeight);
      log.trace("device DPI " + device.getDPI());
    }
    foreground = new Color(device, 0, 0, 0);
  }

  public void dispose() {
    for (Iterator it = fontCache.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      if (e.getValue() instanceof Font) {
        ((Font) e.getValue()).dispose();
      }
    }
    foreground.dispose();
  }

  public void paintPage(ReportPage page) {

    gc.setForeground(foreground);
    // The background is also black because lines are drawn with fillRectangle, which paints in the
    // background colour.
    gc.setBackground(foreground);

    // Items that are none of the three handled types are ignored.
    for (int index = 0; index < page.getCount(); ++index) {
      ReportPage.Point2 item = page.getItem(index);
      if (item instanceof ReportPage.HorizontalLine) {
        paintHLine((ReportPage.HorizontalLine) item);
      } else if (item instanceof ReportPage.VerticalLine) {
        paintVLine((ReportPage.VerticalLine) item);
      } else if (item instanceof ReportPage.TextItem) {
        paintText((ReportPage.TextItem) item);
      }
    }
  }

  protected void paintHLine(ReportPage.HorizontalLine hLine) {
    int x = toDeviceX(hLine.x);
    int y = toDeviceY(hLine.y);
    int width = toDeviceWidth(hLine.width);
    // The thickness maps to at least one pixel, so thin rules stay visible at small scales.
    int height = Math.max(1, toDeviceHeight(hLine.lineStyle.thickness));
    gc.fillRectangle(x, y, width, height);
  }

  protected void paintVLine(ReportPage.VerticalLine vLine) {
    gc.fillRectangle(
        toDeviceX(vLine.x), toDeviceY(vLine.y),
        Math.max(1, toDeviceWidth(vLine.lineStyle.thickness)), toDeviceHeight(vLine.height));
  }

  protected void paintText(ReportPage.TextItem text) {
    Font font = (Font) getCached(text.font);
    if (font == null) {
      // 指定の高さがテキストのヘッダ高さとする。
      // デバイスのDPIは、垂直DPI
      int size = Math.round((text.font.height * bounds.height * 72) / (jobHeight * device.getDPI().y));
      // Text too small to give a one-point font is not drawn, and nothing is cached for its spec.
      if (size == 0) return;
      font = new Font(device, text.font.name, size, text.font.style);
      putCached(text.font, font);
      gc.setFont(font);
    } else {
      gc.setFont(font);
    }
    int deviceX = toDeviceX(text.x);
    int deviceY = toDeviceY(text.y);
    int deviceWidth = toDeviceWidth(text.width);
    int deviceHeight = toDeviceHeight(text.height);

    // テキストの要求サイズを計算する
    Point extent = gc.stringExtent(text.text);
    // margin is half the vertical slack and is reused as horizontal padding; it is negative when
    // the text is taller than its box.
    int margin = (deviceHeight - extent.y) / 2;
    int yMargin = margin;
    // The text fits when its width plus padding on both sides is within the box; a shift other
    // than 0, 1 or 2 draws nothing.
    if (extent.x + margin * 2 <= deviceWidth) {
      switch (text.shift) {
      case 0: // 左寄せ
        gc.drawString(text.text, deviceX + margin, deviceY + yMargin, true);
        break;
      case 1: // 中央
        gc.drawString(text.text, deviceX + (deviceWidth - extent.x) / 2, deviceY + yMargin, true);
        break;
      case 2: // 右寄せ
        gc.drawString(text.text, deviceX + deviceWidth - extent.x - margin, deviceY + yMargin, true);
        break;
      }
      return;
    }
    // テキストが欄に収まらないときはフォントサイズを縮小して描画する。

    int size = font.getFontData()[0].getHeight();
    if (extent.x <= 0) return;
    // Scales the point size by the ratio of available width to needed width. A 10-point string 200
    // pixels wide in a 150-pixel box with margin 5 becomes 10*140/200=7 points.
    size = size * (deviceWidth - margin * 2) / extent.x;
    if (size <= 0) return;
    font = new Font(device, text.font.name, size, text.font.style);
    gc.setFont(font);
    extent = gc.stringExtent(text.text);
    yMargin = (deviceHeight - extent.y) / 2;
    gc.drawString(text.text, deviceX + margin, deviceY + yMargin, true);
    // The shrunk font is never cached and is released right after its single use.
    font.dispose();
  }

  protected int toDeviceX(float x) {
    // With bounds starting at x 100 and 400 pixels wide, and a job width of 210, job x 105 maps to
    // 100+200=300.
    return bounds.x + Math.round((x * bounds.width) / jobWidth);
  }

  protected int toDeviceY(float y) {
    return bounds.y + Math.round((y * bounds.height) / jobHeight);
  }

  protected int toDeviceWidth(float width) {
    return Math.round((width * bounds.width) / jobWidth);
  }

  protected int toDeviceHeight(float height) {
    return Math.round((height * bounds.height) / jobHeight);
  }

  protected Object getCached(Object key) {
    return fontCache.get(key);
  }

  protected void putCached(Object key, Object font) {
    fontCache.put(key, font);
  }

}
