/*
 * Simulates a receipt printer on a PaintCanvas by turning printed text and images into positioned
 * Drawing objects that the canvas repaints. Text calls go to an anonymous TextPrinter, which wraps
 * lines to the paper width and hands each line back as Shift_JIS bytes to printShiftJis.
 * printShiftJis places one CharDrawing per character in the currently selected DeviceFont. The
 * vertical position accumulates in currentY, and advancePaper drops the oldest drawings once it
 * would pass the height limit. Fonts are built once per TextSize in the constructor and cached in
 * fontMap, and selectFont must run before any text prints.
 */
package com.cm55.gs.dev.rp.tmt88;

import com.cm55.grid.PaintCanvas;
import com.cm55.gs.dev.rp.BarcodeType;
import com.cm55.gs.dev.rp.ReceiptDevice;
import com.cm55.gs.dev.rp.DeviceFont;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Converter;
import com.cm55.util.furigana.ShiftJis;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Simulator of the TM-T88シリーズ. Uses the Windows TrueType font 'ＭＳ 明朝' for
 * simulation.
 */
public class Tmt88Simulator implements ReceiptDevice {

  private static final Logger logger = LoggerFactory.getLogger(Tmt88Simulator.class);
  /** Simulate limit */
  private static final int PAGE_HEIGHT_LIMIT = 20000;
  /** Simulation canvas */
  private PaintCanvas canvas;

  /** Font size setting for windows (1pt = 0.353mm) */
  private static final int FONT_SIZE = 12;
  /** Normal font width setting for windows */
  private static final int NORMAL_FONT_WIDTH = 7;
  /** Font name */
  private static final String FONT_NAME = "ＭＳ 明朝";

  /**
   * Lays out text lines and hands each line back as Shift_JIS bytes.
   */
  private com.cm55.gs.dev.rp.TextPrinter textPrinter;

  /** 各rp.fontに対応するwinFontを保持する */
  private Map<com.cm55.gs.dev.rp.TextSize, DeviceFont> fontMap;
  /** 印刷対象として蓄えられている印刷オブジェクト */
  private ArrayList<Drawing> drawings;
  /** 現在の用紙幅 */
  private PaperWidth paperWidth;
  /** 現在すでに描いた領域の下端Y座標 */
  private int currentY;

  /**
   * Font for the next printed line; it is null until selectFont is called, and printShiftJis reads
   * its height while each CharDrawing keeps a reference to it.
   */
  private DeviceFont currentFont;

  public Tmt88Simulator(PaintCanvas canvas) {
    if (logger.isTraceEnabled())
      logger.trace("TMT88SimLines");
    // The anonymous TextPrinter routes each finished line back into printShiftJis, so every text
    // method below ends up as character drawings there.
    textPrinter = new com.cm55.gs.dev.rp.TextPrinter() {
      @Override
      protected void prepare() {}

      @Override
      protected void outputLine(byte[] b) {
        printShiftJis(b);
      }
    };
    fontMap = new HashMap<com.cm55.gs.dev.rp.TextSize, DeviceFont>();
    this.canvas = canvas;
    // Registers paint as the handler for canvas paint events; it redraws every stored drawing.
    canvas.addListener(PaintCanvas.PaintInfo.class, this, "paint");

    Control control = canvas.getControl();

    // A temporary GC is needed only to measure text while fonts are built, and it is disposed even
    // if font creation throws.
    GC gc = new GC(control);
    try {
      createFonts(control.getDisplay(), gc);
    } finally {
      gc.dispose();
    }

    // paperWidth starts as null, so this call always passes the equality check, sets the line
    // width and clears the canvas.
    setPaperWidth(PaperWidth.WIDTH80);
  }

  /*========================================================================
   * プリンタシミュレータだからデバイスパスなどない
   ======================================================================*/
  @Override
  public void setDevicePath(String path) {}

  /*========================================================================
   * 紙幅関係
   ======================================================================*/

  public PaperWidth getPaperWidth() {
    return paperWidth;
  }

  public void setPaperWidth(PaperWidth value) {
    // Reselecting the current width does nothing, so the existing drawings survive.
    if (paperWidth == value)
      return;
    paperWidth = value;
    // The TextPrinter wraps at the paper width in pixels, for example 42 characters times the
    // normal character width.
    textPrinter.setLineWidth(getPaperSize().x);

    // 紙幅が変更されたので、キャンバスをクリアする
    clear();
  }

  public void clear() {
    // The canvas is 20 pixels wider than the paper as a right margin, and its height is 0 until
    // updateCanvasSize grows it for drawn lines.
    int canvasWidth = getPaperSize().x + 20;
    canvas.setCanvasSize(new Point(canvasWidth, 0));
    drawings = new ArrayList<Drawing>();
    currentY = 0;
  }

  private int getCharsPerLine() {
    return paperWidth.charsPerLine;
  }

  /**
   * 現在の用紙サイズを返す。 用紙高さは実質的に無限
   * @return サイズ
   */
  private Point getPaperSize() {
    // Width is the normal character width times characters per line; with a measured width of 8,
    // WIDTH80 gives 42 × 8 = 336 pixels. Height is unbounded because advancePaper trims content
    // instead.
    return new Point(getFont(com.cm55.gs.dev.rp.TextSize.NORMAL).width * getCharsPerLine(), Integer.MAX_VALUE);
  }

  public enum PaperWidth {
    WIDTH80("80mm幅", 80, 42), WIDTH58("58mm幅", 58, 30);
    PaperWidth(String desc, int width, int chars) {
      this.desc = desc;
      this.width = width;
      charsPerLine = chars;
    }

    public final String desc;
    public final int width;
    public final int charsPerLine;
    /**
     * Labels are built in enum order, so descriptions[i] matches values()[i]; the panel relies on
     * this to map a radio selection to a width.
     */
    public static final String[] descriptions = new Converter<PaperWidth, String>(String.class) {
      @Override
      public String convert(PaperWidth width) {
        return width.desc;
      }
    }.toTypedArray(PaperWidth.values());
  };

  /*========================================================================
   * Font設定
   ======================================================================*/

  /**
   * デバイスフォントを作成する。
   * @param device
   * @param gc for MS font metric
   */
  protected void createFonts(Device device, GC gc) {
    if (logger.isTraceEnabled())
      logger.trace("createFonts ... ");
    // NORMAL is created first because every other font takes its FontData and pixel metrics from
    // it.
    createFontForPlatform(device, gc, com.cm55.gs.dev.rp.TextSize.NORMAL);
    createFontForPlatform(device, gc, com.cm55.gs.dev.rp.TextSize.WIDE);
    createFontForPlatform(device, gc, com.cm55.gs.dev.rp.TextSize.TALL);
    createFontForPlatform(device, gc, com.cm55.gs.dev.rp.TextSize.BIG);
  }

  /**
   * 指定されたフォントに対応するWinFontを作成する。
   * @return 作成したWinFont
   */
  protected DeviceFont createFontForPlatform(Device device, GC gc, com.cm55.gs.dev.rp.TextSize deviceFont) {
    // Every platform gets its fonts; outside Windows the font name falls back to a font of the
    // machine, and only setFontWidth is Windows-only.
    return createCachedFont(device, gc, deviceFont);
  }

  private DeviceFont createCachedFont(Device device, GC gc, com.cm55.gs.dev.rp.TextSize rpFont) {
    // A cached font is returned as is, so repeated calls for the same TextSize allocate only one
    // SWT Font.
    DeviceFont deviceFont = fontMap.get(rpFont);
    if (deviceFont != null)
      return deviceFont;

    if (logger.isTraceEnabled())
      logger.trace("createFont " + rpFont);

    if (rpFont == com.cm55.gs.dev.rp.TextSize.NORMAL) {

      // とりあえずフォントを生成する
      Font font = new Font(device, FONT_NAME, FONT_SIZE, SWT.NONE);
      FontData data = font.getFontData()[0];
      font.dispose();
      // フォントを完全に制御するため、幅の自動算出を中止する
      setFontWidth(data, NORMAL_FONT_WIDTH);

      // 再びフォントを生成する
      font = new Font(device, data);
      // The GC must hold the new font so that textExtent measures in it.
      gc.setFont(font);
      Point extent = gc.textExtent("A");
      // The cell width is the measured width of "A" plus one pixel, so a 7 × 16 extent gives an
      // 8-pixel-wide, 16-pixel-high cell.
      deviceFont = new DeviceFont(font, extent.x + 1, extent.y);
      fontMap.put(rpFont, deviceFont);

      return deviceFont;
    }
    // Larger fonts start from NORMAL's FontData, fetched from the cache or created through the
    // platform check.
    DeviceFont baseFont = createFontForPlatform(device, gc, com.cm55.gs.dev.rp.TextSize.NORMAL);
    FontData fontData = baseFont.font.getFontData()[0];

    // 拡大倍率
    int xMulti = 1;
    int yMulti = 1;

    // The pixel metrics are multiplied, not measured again: with an 8 × 16 NORMAL cell, WIDE
    // becomes 16 × 16, TALL 8 × 32 and BIG 16 × 32. NORMAL returns earlier and never reaches this
    // switch.
    switch (rpFont) {
      case WIDE: // 拡大倍率:横x2
        setFontWidth(fontData, NORMAL_FONT_WIDTH * 2);
        xMulti = 2;
        break;
      case TALL: // 拡大倍率:縦x2
        fontData.height *= 2; // 高さを倍にする
        yMulti = 2;
        break;
      case BIG: // 拡大倍率:横x2縦x2
        setFontWidth(fontData, NORMAL_FONT_WIDTH * 2);
        fontData.height *= 2;
        xMulti = 2;
        yMulti = 2;
        break;
    }
    Font font = new Font(device, fontData);
    deviceFont = new DeviceFont(font, baseFont.width * xMulti, baseFont.height * yMulti);
    fontMap.put(rpFont, deviceFont);
    return deviceFont;
  }

  private DeviceFont getFont(com.cm55.gs.dev.rp.TextSize rpFont) {
    // Returns null for any TextSize that was not built.
    return fontMap.get(rpFont);
  }

  /**
   * WindowsPlatform restriction. Sets lfWidth of the font data through reflection.
   */
  private void setFontWidth(FontData fontData, int value) {
    if (System.getProperty("os.name").indexOf("Windows") < 0) return;
    try {
      // Reaches the width through two public fields found by reflection; if any step throws, an
      // assertion fails when assertions are enabled, and otherwise the width is left as it was.
      Field dataField = FontData.class.getField("data");
      Object data = dataField.get(fontData);
      Field lfWidthField = data.getClass().getField("lfWidth");
      lfWidthField.set(data, value);
    } catch (Exception e) {
      assert false;
    }

  }

  /*========================================================================
   * プリンタ動作
   ======================================================================*/

  /**
   * Barcodes are not simulated.
   */
  @Override
  public void printBarcode(BarcodeType barcode, String code) {}

  @Override
  public void selectFont(com.cm55.gs.dev.rp.TextSize font) {
    // Later lines are drawn in this font, and the TextPrinter lays them out using its character
    // width.
    currentFont = getFont(font);
    textPrinter.setCharWidth(currentFont.width);
  }

  @Override
  public void flush() {
    // Hands any partly built line to the TextPrinter, which may call back into printShiftJis.
    textPrinter.flush();
  }

  @Override
  public void println(String string) {
    textPrinter.println(string);
  }

  @Override
  public void printLeftRight(String left, String right) {
    textPrinter.printLeftRight(left, right);
  }

  @Override
  public void printLeft(String string) {
    textPrinter.printLeft(string);
  }

  @Override
  public void printCenter(String string) {
    textPrinter.printCenter(string);
  }

  @Override
  public void printRight(String string) {
    textPrinter.printRight(string);
  }

  @Override
  public void emptyLine() {
    textPrinter.emptyLine();
  }

  @Override
  public void printRule() {
    textPrinter.printRule();
  }

  @Override
  public void feedCut() {
    // Both marker methods select NORMAL first, so padTitle's characters per line matches the font
    // in use; the selection stays NORMAL afterwards.
    selectFont(com.cm55.gs.dev.rp.TextSize.NORMAL);
    emptyLine();
    println(padTitle("用紙ｶｯﾄ"));
  }

  @Override
  public void openDrawer() {
    selectFont(com.cm55.gs.dev.rp.TextSize.NORMAL);
    println(padTitle("ﾄﾞﾛﾜｵｰﾌﾟﾝ"));
    emptyLine();
  }

  @Override
  public void close() {}

  /**
   * Pads the title with '-' to one full line, counting the title by its Shift_JIS byte length. A
   * title of 5 single-byte characters on a 42-character line gets 37 dashes, while a title already
   * at or over the line width is returned unchanged.
   */
  private String padTitle(String title) {

    // 加えるべき長さを取得する
    int appendSize = getCharsPerLine() - ShiftJis.byteLength(title);
    // 加えるべき長さが0以下なら、元のtitleを返す
    if (appendSize <= 0) return title;

    // 元の文字列長
    int titleSize = title.length();
    // 段長の文字配列
    // '-'で初期化する
    char[] chars = new char[titleSize + appendSize];
    Arrays.fill(chars, '-');
    // 元の文字列を埋める
    System.arraycopy(title.toCharArray(), 0, chars, 0, titleSize);

    // Stringに戻す
    return new String(chars);
  }

  /*========================================================================
   * Output to canvas
   ======================================================================*/

  @EventHandler
  public void paint(PaintCanvas.PaintInfo e) {
    if (logger.isTraceEnabled())
      logger.trace("paint " + e);
    GC gc = e.gc;
    // Drawings are painted onto the event's GC in insertion order, each at its own stored x and y.
    for (Drawing drawing: drawings) {
      int x = e.clientArea.x;
      drawing.draw(gc);
    }
  }

  /**
   * Prints the image encoded in bytes at the left edge. shift is not used.
   */
  public void printImage(byte[] bytes, int shift) {
    // Any image data that ImageData can read from the stream is accepted, and a decoding failure
    // is logged with nothing added.
    ByteArrayInputStream in = new ByteArrayInputStream(bytes);
    try {
      ImageData imageData = new ImageData(in);

      // Extends vertical size
      advancePaper(imageData.height);

      // The image sits at x 0 below the last line; currentY then moves past its full height, and
      // the canvas grows to include it.
      drawings.add(new ImageDrawing(0, currentY, imageData, shift));
      currentY += imageData.height;
      updateCanvasSize(0);

    } catch (Throwable t) {
      logger.error("Could not get ImageData", t);
    } finally {
      try {
        in.close();
      } catch (Exception ignore) {}
    }
  }

  /**
   * Lays out a Shift_JIS line as character drawings.
   */
  private void printShiftJis(byte[] sjis) {
    // advancePaper runs first, so any trimming happens before this line's Y is read.
    advancePaper(currentFont.height);
    int x = 0;
    for (int i = 0; i < sjis.length; i++) {
      // Each character becomes one drawing. Where charLengthAt gives 0, one byte is decoded as a
      // half-width character; otherwise two bytes are decoded as one double-width character, and i
      // skips the trail byte.
      Drawing drawing;

      // Single-byte character
      if (ShiftJis.charLengthAt(sjis, i) == 0) {
        drawing = new CharDrawing(ShiftJis.decodeRange(sjis, i, 1).charAt(0), false, x, currentY, currentFont);
      } else {
        drawing = new CharDrawing(ShiftJis.decodeRange(sjis, i, 2).charAt(0), true, x, currentY, currentFont);
        i++;
      }
      drawings.add(drawing);
      // x continues from each drawing's right edge, so three half-width characters and one
      // double-width character in an 8-pixel font end at x = 24 + 16 = 40.
      x = drawing.getX2();
    }

    // The line uses up one font height, and updateCanvasSize then widens the canvas to x if
    // needed.
    currentY += currentFont.height;
    updateCanvasSize(x);
  }

  /**
   * If adding height stays within PAGE_HEIGHT_LIMIT, currentY is left unchanged. Otherwise every
   * drawing moves up by the overflow, those whose Y falls to 0 or below are removed, and the
   * canvas is resized to the lowest remaining bottom plus 20. currentY ends at its old value minus
   * the overflow, ready for the caller to add height. For example, currentY 19990 with height 24
   * gives a drop of 14, so currentY becomes 19976.
   */
  private void advancePaper(int height) {
    currentY += height;
    int drop = currentY - PAGE_HEIGHT_LIMIT;

    // 制限を超えていないならば前進のみ
    if (drop <= 0) {
      currentY -= height;
      return;
    }

    // すべての描画オブジェクトを引く。ゼロ以下になったものは削除
    int index = 0;
    int y2 = 0;
    while (index < drawings.size()) {
      Drawing drawing = drawings.get(index);
      drawing.y -= drop;
      if (drawing.y <= 0) {
        // Removing an item without advancing index keeps the next element from being skipped.
        drawings.remove(index);
        continue;
      }
      // y2 tracks the lowest bottom edge among the kept drawings, which sets the new canvas
      // height.
      y2 = Math.max(y2, drawing.getY2());
      index++;
    }

    Point size = getPaperSize();
    size.x += 20;
    size.y = y2 + 20;
    canvas.setCanvasSize(size);
    canvas.scrollTo(new Point(0, size.y));

    currentY -= height + drop;
  }

  /**
   * Each axis becomes the larger of the value from getCanvasSize and the needed corner, so this
   * method only grows the canvas, never shrinks it.
   */
  private void updateCanvasSize(int width) {

    // 底に20ピクセルの余裕を与える
    Point bottomRight = new Point(width + 20, currentY + 20);
    Point cSize = canvas.getCanvasSize();

    // もしxとyの少なくとも片方が現在のキャンバスサイズを超えているならば、
    // キャンバスサイズを変更する
    if (cSize.x < bottomRight.x || cSize.y < bottomRight.y) {
      canvas.setCanvasSize(new Point(Math.max(cSize.x, bottomRight.x), Math.max(cSize.y, bottomRight.y)));
    }
    // 底を表示範囲に含める
    canvas.scrollTo(new Point(0, bottomRight.y));
  }

  /**
   * A positioned item on the simulated paper. y can change because advancePaper shifts every
   * drawing up, and getX2 and getY2 give the right and bottom edges used for layout and canvas
   * sizing.
   */
  private abstract class Drawing {

    int x, y;

    protected Drawing(int x, int y) {
      this.x = x;
      this.y = y;
    }

    protected abstract void draw(GC gc);

    protected abstract int getX2();

    protected abstract int getY2();
  }

  private class CharDrawing extends Drawing {
    char character;
    /**
     * Double-width flag, which makes getX2 add twice the font width.
     */
    boolean kanji;
    /**
     * Each character keeps its own font, so later selectFont calls do not restyle lines already
     * drawn.
     */
    DeviceFont font;

    private CharDrawing(char character, boolean kanji, int x, int y, DeviceFont winFont) {
      super(x, y);
      this.character = character;
      this.kanji = kanji;
      this.font = winFont;
    }

    @Override
    protected void draw(GC gc) {
      // The font is set only when it differs from the GC's current one, which avoids a set call
      // for every character in a run of one font.
      if (gc.getFont() != font.font)
        gc.setFont(font.font);
      // The string is drawn with a transparent background.
      gc.drawString("" + character, x, y, true);
    }

    @Override
    protected int getX2() {
      if (kanji)
        return x + font.width * 2;
      else
        return x + font.width;
    }

    @Override
    protected int getY2() {
      return y + font.height;
    }

  }

  private class ImageDrawing extends Drawing {

    private ImageData imageData;

    private ImageDrawing(int x, int y, ImageData imageData, int shift) {
      super(x, y);
      this.imageData = imageData;
    }

    @Override
    protected void draw(GC gc) {
      // Null data draws nothing and has zero size in getX2 and getY2.
      if (imageData == null)
        return;

      // Map ImageData obj to Image obj
      ImageDescriptor imageDesc = ImageDescriptor.createFromImageData(imageData);
      Image image = imageDesc.createImage();
      gc.drawImage(image, x, y);

      // It's needed to dispose image object.
      image.dispose();
    }

    @Override
    protected int getX2() {
      return imageData != null ? x + imageData.width : x;
    }

    @Override
    protected int getY2() {
      return imageData != null ? y + imageData.height : y;
    }
  }

}
