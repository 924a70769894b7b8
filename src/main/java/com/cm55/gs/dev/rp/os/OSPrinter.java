/*
 * Prints receipt-style text and images on an OS printer's graphics page instead of sending device
 * commands. setConfig shrinks the print area by the configured margins and sets the line gap. Each
 * text method calls prepareOutput, measures with textExtent and draws with drawText, wrapping text
 * wider than the print area. The inner OSPrinterDevice supplies font sizes scaled from the basic
 * point and no barcode fonts, and drawer and cut do nothing.
 */
package com.cm55.gs.dev.rp.os;

import com.cm55.gs.dev.DeviceConfig;
import com.cm55.gs.dev.rp.BarcodeType;
import com.cm55.gs.dev.rp.GraphicsPrinter;
import com.cm55.gs.dev.rp.TextSize;
import com.cm55.gs.dev.rp.PrinterDevice;
import com.cm55.gs.dev.rp.PrinterDevice.BarcodeFontDef;
import com.cm55.gs.dev.rp.PrinterDevice.DeviceFontDef;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

public class OSPrinter extends GraphicsPrinter<DeviceConfig.PrintSetting> {

  private DeviceConfig.PrintSetting config;

  private static final float MM_PER_INCH = 25.4f;

  private String dashes;

  private TextSize dashesFont;

  @Override
  public void setConfig(DeviceConfig.PrintSetting config) {
    // Assigned before super.setConfig because OSPrinterDevice.getFontDefs reads fontName and
    // basicPoint from this field.
    this.config = config;
    super.setConfig(config);
    // 実際のマージン（mm)をdotに直す
    int leftMarginDots = printerDevice.mmToDotsX(config.leftMargin);
    int topMarginDots = printerDevice.mmToDotsY(config.topMargin);
    Point size = new Point(printArea.width, printArea.height);
    int rightMarginDots = printerDevice.mmToDotsX(config.rightMargin);
    int bottomMarginDots = printerDevice.mmToDotsY(config.bottomMargin);
    // Margins are given in mm and converted to dots; for example a 600-dot area with 30 and 20 dot
    // side margins becomes x 30, width 550.
    printArea = new Rectangle(leftMarginDots, topMarginDots,
        size.x - leftMarginDots - rightMarginDots, size.y - topMarginDots - bottomMarginDots);

    // ベーシックポイントをmm、dotsに直す
    lineGap = printerDevice.mmToDotsY(config.basicPoint * MM_PER_INCH / 72 / 8);
  }

  @Override
  protected PrinterDevice createDevice(String printerName) {
    OSPrinterDevice device = new OSPrinterDevice(printerName);
    device.getPageSize();
    return device;
  }

  @Override
  public void openDrawer() {}

  @Override
  public void feedCut() {}

  @Override
  protected void renderImage(Image image) {
    Rectangle bounds = image.getBounds();
    // Scales the image to the full print-area width while keeping its aspect ratio: a 200x100
    // image on a 500-dot area gives scale 2.5 and h 250.
    float scale = (float) printArea.width / (float) bounds.width;
    int h = Math.round(((float) (bounds.height) * scale));

    ensureSpace(h);

    printerDevice.drawImage(printArea.x, currentY, printArea.width, h, image);
    currentY += h + lineGap;
  }

  // 点線を印字する
  @Override
  public void printRule() {
    prepareOutput();

    Rectangle pa = printArea;

    // 最初かフォントが変わったなら、一行に収まるダッシュ列を求める
    if (dashes == null || dashesFont != currentFont) {
      dashesFont = currentFont;
      StringBuilder buf = new StringBuilder();
      while (true) {
        Point size = textExtent(currentFont, buf.toString()+'-');
        if (size.x > pa.width) {
          dashes = buf.toString();
          break;
        }
        buf.append('-');
      }
    }
    Point size = textExtent(currentFont, dashes);
    drawText(currentFont, dashes, pa.x, size.y);
  }

  // 文字列を出力する。
  // 一行に収まらない場合、自動折り返しされる。
  @Override
  public void println(String s) {
    prepareOutput();

    Rectangle pa = printArea;

    for (WrappedLine line: wrap(currentFont, s)) {
      drawText(currentFont, line.string, pa.x, line.extent.y);
    }
  }

  // 文字列をセンタリングして出力する。
  // 一行に収まらない場合、printlnに切り替わる。
  @Override
  public void printCenter(String s) {
    prepareOutput();

    Rectangle pa = printArea;
    Point size = textExtent(currentFont, s);
    // Text wider than the area falls back to wrapped println; otherwise it is offset by half the
    // spare width, so 300 dots on 500 starts 100 in.
    if (pa.width < size.x) {
      println(s);
      return;
    }
    pa = printArea;
    drawText(currentFont, s, pa.x + (pa.width - size.x) / 2, size.y);
  }

  @Override
  public void printLeftRight(String left, String right) {
    prepareOutput();
    Rectangle pa = printArea;
    Point size = textExtent(currentFont, left + " " + right);
    // Both parts share one line only if they fit with a space between; the left call passes 0 and
    // the right call passes size.y, so the line height is given once.
    if (size.x <= pa.width) {
      ensureSpace(size.y);
      drawText(currentFont, left, pa.x, 0);
      Point rmsize = textExtent(currentFont, right);
      drawText(currentFont, right, pa.x + pa.width - rmsize.x, size.y);
      return;
    }

    // Otherwise left is printed wrapped on its own, and each wrapped piece of right is aligned to
    // the right edge.
    println(left);
    for (WrappedLine line: wrap(currentFont, right)) {
      drawText(currentFont, line.string, pa.x + pa.width - line.extent.x, size.y);
    }
  }

  @Override
  public void emptyLine() {
    prepareOutput();
    println(" ");
  }

  // 折り返された一行とその大きさ
  private static class WrappedLine {
    private WrappedLine(String string, Point extent) {
      this.string = string;
      this.extent = extent;
    }

    String string;
    Point extent;
  }

  // 文字列の折り返し
  private WrappedLine[] wrap(TextSize font, String s) {
    List<WrappedLine> result = new ArrayList<WrappedLine>();
    Rectangle pa = printArea;

    while (s.length() > 0) {
      Point size = textExtent(font, s);
      if (size.x <= pa.width) {
        result.add(new WrappedLine(s, size));
        break;
      }

      StringBuilder buf = new StringBuilder();
      for (; s.length() > 0; s = s.substring(1)) {
        char c = s.charAt(0);
        size = textExtent(font, buf.toString() + c);
        if (size.x > pa.width)
          break;
        buf.append(c);
      }
      result.add(new WrappedLine(buf.toString(), size));
    }
    return result.toArray(new WrappedLine[0]);
  }

  private class OSPrinterDevice extends PrinterDevice {

    private OSPrinterDevice(String printerName) {
      super(printerName);
    }

    @Override
    protected int getCharUnit() {
      return 13;
    }

    @Override
    protected DeviceFontDef getControlFontDef() {
      return null;
    }

    @Override
    protected Map<TextSize, DeviceFontDef> getFontDefs() {
      // WIDE and TALL both use 1.5 times basicPoint and BIG uses twice it, so basicPoint 10 gives
      // 10, 15, 15 and 20.
      DeviceFontDef[] defs = new DeviceFontDef[] {
          new DeviceFontDef(TextSize.NORMAL, config.fontName, config.basicPoint, 0, 0),
          new DeviceFontDef(TextSize.WIDE, config.fontName, config.basicPoint * 1.5f, 0, 0),
          new DeviceFontDef(TextSize.TALL, config.fontName, config.basicPoint * 1.5f, 0, 0),
          new DeviceFontDef(TextSize.BIG, config.fontName, config.basicPoint * 2.0f, 0, 0)};
      return buildFontMap(defs);
    }

    @Override
    protected Map<BarcodeType, BarcodeFontDef> getBarcodeDefs() {
      return new HashMap<>();
    }


  }
}
