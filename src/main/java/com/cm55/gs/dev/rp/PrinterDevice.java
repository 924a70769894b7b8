/*
 * Wraps an SWT Printer for one named printer. The constructor finds and opens it, records the DPI
 * and printable area, derives dots per character from the model's characters per line, and creates
 * one GC shared by all drawing and measuring. Subclasses describe a model by supplying its line
 * length and its font and barcode definitions; the get*Font methods turn these into DeviceFonts,
 * created on first use and cached per definition. Drawing needs an open page: startPage opens the
 * job on first use, endPage ends the page, and close ends both and disposes the GC and printer.
 */
package com.cm55.gs.dev.rp;

import com.cm55.gs.dev.DeviceException;
import com.cm55.gs.dev.PrinterUtils;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * PrinterDeviceクラスは、物理的な帳票プリンタを抽象化したものである。
 * 
 */
public abstract class PrinterDevice {

  private static final Logger logger = LoggerFactory.getLogger(PrinterDevice.class);

  /**
   * １インチ当たりのミリメートル
   */
  private static final float MM_PER_INCH = 25.4f;
   
  /** Printerオブジェクト */
  private Printer printer;

  /** Printerオブジェクトに対応するGC */
  private GC gc;

  /** 解像度(SWTのAPIで取得。x,y各方向毎、1inchあたりのドット数を示す) */
  private Point dpi;

  /**
   * ページサイズ。
   * Printerの印字可能領域の幅と高さを示す。
   */
  private Point pageSize;

  /**
   * Printable width divided by getCharUnit using integer division. Example: 576 dots / 48
   * characters = 12 dots, and any leftover dots go unused.
   */
  private int charWidth;

  // Job/ページの開始フラグ

  private boolean jobStarted;
  /**
   * startPage and endPage keep this flag true only while jobStarted is also true.
   */
  private boolean pageStarted;

  private static final String JOB_NAME = "印刷ジョブ";

  // =============================================================================================

  /** フォント定義。基底クラス */
  private static abstract class FontDef {
    /** フォント名 */
    private final String name;
    /** 文字毎の横幅 */
    private final int width;
    /** 文字の縦幅 */
    private final int height;
    /** フォントのポイント数 */
    private final float point;

    /**
     * These values are read by deviceFontFor when it builds the SWT font and the DeviceFont.
     */
    protected FontDef(String name, float point, int width, int height) {
      this.name = name;
      this.width = width;
      this.height = height;
      this.point = point;
    }
  }

  /** デバイスフォント定義 */
  public static class DeviceFontDef extends FontDef {
    private final TextSize font;
    public DeviceFontDef(TextSize rpFont, String name, float point, int width, int height) {
      super(name, point, width, height);
      this.font = rpFont;
    }
  }


  /** バーコードフォント定義 */
  public static class BarcodeFontDef extends FontDef {
    private final BarcodeType barcode;
    public BarcodeFontDef(BarcodeType rpFont, String name, float point, int width, int height) {
      super(name, point, width, height);
      this.barcode = rpFont;
    }
  }

  /** デバイスフォントをマップ化する */
  public static Map<TextSize, DeviceFontDef> buildFontMap(DeviceFontDef defs[]) {
    Map<TextSize, DeviceFontDef> map = new HashMap<>();
    for (DeviceFontDef def: defs) {
      // If two definitions share a font key, the later one replaces the earlier one.
      map.put(def.font, def);
    }
    return map;
  }

  /** バーコードフォントをマップ化する */
  public static Map<BarcodeType, BarcodeFontDef> buildBarcodeMap(BarcodeFontDef defs[]) {
    Map<BarcodeType, BarcodeFontDef> map = new HashMap<>();
    for (BarcodeFontDef def: defs) {
      map.put(def.barcode, def);
    }
    return map;
  }

  // =============================================================================================
  protected PrinterDevice(String printerName) {

    PrinterData  pd = PrinterUtils.findPrinter(printerName);
    // An unknown printer name fails construction with a DeviceException before any Printer is
    // created.
    if (pd == null) throw new DeviceException(printerName + "というプリンタ名がありません");
    // Printerのインスタンスを生成する。
    this.printer  = new Printer(pd);

    // Printerのdpi
    this.dpi = printer.getDPI();

    // Printerの印字可能領域
    Rectangle clientArea = printer.getClientArea();
    pageSize = new Point(clientArea.width, clientArea.height);
    
    // getCharUnit is called from the constructor, before the subclass's own fields are set, so it
    // must not depend on them. A value of zero throws ArithmeticException.
    this.charWidth = pageSize.x/getCharUnit();

    if (logger.isTraceEnabled()) {
      logger.trace("Creating PrinterDevice");
      logger.trace("  dpi " + dpi);
      logger.trace(" pageSize "  + pageSize);
      logger.trace(" charWidth " + charWidth);
    }
  }

  /** この機種の一行の文字数を返す。 */
  protected abstract int getCharUnit();

  /** この機種の制御用のフォントを取得する。 */
  protected abstract DeviceFontDef getControlFontDef();

  /** この機種で使用可能なフォントを取得する。 */
  protected abstract Map<TextSize, DeviceFontDef> getFontDefs();

  /** この機種で使用可能なバーコードを取得する。 */
  protected abstract Map<BarcodeType, BarcodeFontDef> getBarcodeDefs();

  // -----------------------------------------------------------------------------------------------

  private Map<FontDef, DeviceFont> fontCache = new HashMap<>();

  // =============================================================================================

  /** Returns the pixels per inch representing the DPI of the printer */
  public Point getDPI() {
    return this.dpi;
  }

  /** プリントエリアのサイズ */
  public Point getPageSize() {
    return this.pageSize;
  }

  /**
   * Throws an unchecked exception with no message when no definition exists; getFont and
   * getBarcodeFont do the same when the key is missing.
   */
  public DeviceFont getControlFont() { 
    DeviceFontDef controlDef = getControlFontDef();
    if (controlDef == null) throw new RuntimeException();
    return deviceFontFor(controlDef);
  }

  public DeviceFont getFont(TextSize font) {
    DeviceFontDef fontDef = getFontDefs().get(font);
    if (fontDef == null) throw new RuntimeException();
    return deviceFontFor(fontDef);
  }

  public DeviceFont getBarcodeFont(BarcodeType barcode) {
    BarcodeFontDef fontDef = getBarcodeDefs().get(barcode);
    if (fontDef == null) throw new RuntimeException();
    return deviceFontFor(fontDef);
  }

  private DeviceFont deviceFontFor(FontDef fontDef) {
    // The cache is keyed by the definition object. The point size is cut to an int, so 10.5
    // becomes a 10-point font.
    DeviceFont deviceFont = fontCache.get(fontDef);
    if (deviceFont == null) {
      deviceFont = new DeviceFont(new Font(printer, fontDef.name, (int)fontDef.point, SWT.NORMAL), fontDef.width, fontDef.height);
      fontCache.put(fontDef, deviceFont);
    }
    return deviceFont;
  }


  /** 文字ドット数を取得 */
  public int getCharWidth() {
    return charWidth;
  }
  
  // =============================================================================================
  /**
   * mm単位のX座標からドット数を得る
   */
  public int mmToDotsX(float x) {
    // Example: 10 mm at 203 dpi gives 10*203/25.4 ≈ 79.92, which rounds to 80 dots.
    return Math.round(x * dpi.x / MM_PER_INCH);
  }

  /**
   * mm単位のY座標からドット数を得る
   */
  public int mmToDotsY(float y) {
    return Math.round(y * dpi.y / MM_PER_INCH);
  }

  // =============================================================================================
  public boolean isJobStarted() {
    return jobStarted;
  }

  // =============================================================================================
  /**
   * ページを開始する。
   * ジョブが開始されていなければ、先にジョブを開始する。
   *
   * @return pageがスタートされるとtrue、既に開始されていればfalseを返す
   */
  public boolean startPage() {
    // Calling again while a page is open does nothing and returns false. The first call also
    // starts the job and throws DeviceException if the printer refuses.
    if (pageStarted) {
      assert jobStarted;
      return false;
    }

    if (!jobStarted) {
      if (!printer.startJob(JOB_NAME)) {
        throw new DeviceException("印刷ジョブを開始できません。プリンタ設定を見直してください");
      }
      jobStarted = true;
      // The GC is made once the job is started (GTK gives a printer GC only then) and is disposed
      // before the printer in close.
      gc = new GC(printer);
      if (logger.isTraceEnabled()) logger.trace("JOB STARTED");
    }

    // ページを開始
    printer.startPage();

    // ページ開始フラグ
    pageStarted = true;
    if (logger.isTraceEnabled()) logger.trace("PAGE STARTED");
    return true;
  }

  // =============================================================================================
  public void drawImage(int x, int y, Image image) {
    // Draws the image at its natural size.
    gc.drawImage(image, x, y);
  }
  
  public void drawImage(int x, int y, int width, int height, Image image) {
    Rectangle bounds = image.getBounds();
    // Scales the whole source image into the target rectangle.
    gc.drawImage(image, bounds.x, bounds.y, bounds.width, bounds.height, x, y, width, height);
  }
  
  public void drawText(final String text, int x, int y, DeviceFont deviceFont) {  
    if (logger.isTraceEnabled()) logger.trace("drawString " + x + "," + y + "," + text);
    // The font stays set on the shared GC after this call, so drawText and measureText each set
    // their own font before use.
    gc.setFont(deviceFont.font);
    gc.drawString(text, x, y, false);
  }

  public Point measureText(String str, DeviceFont deviceFont) {
    gc.setFont(deviceFont.font);
    // Returns the text's width and height in printer dots for the given font.
    return gc.textExtent(str);
  }


  // =============================================================================================
  /**
   * ページを終了する。
   */
  public void endPage() {
    // Does nothing when no page is open, so calling it twice is harmless.
    if (pageStarted) {
      printer.endPage();
      pageStarted = false;
      if (logger.isTraceEnabled()) logger.trace("PAGE FINISHED");
    }
  }

  // =============================================================================================
  /**
   * ジョブを終了してオブジェクトもクローズする。
   * 自動的にページを終了する
   */
  public void close() {
    // Pages and jobs are ended only if a job was started, but the GC and printer are always
    // disposed and printer is set to null; the instance must not be used afterwards.
    if (jobStarted) {
      endPage();
      printer.endJob();
      jobStarted = false;
      if (logger.isTraceEnabled()) logger.trace("JOB FINISHED");
    }
    if (gc != null) gc.dispose();
    for (DeviceFont deviceFont: fontCache.values()) deviceFont.font.dispose();
    fontCache.clear();
    printer.dispose();
    printer = null;
  }

}
