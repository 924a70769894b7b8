/*
 * Base class for label printing that turns a list of label infos into printed pages, with
 * subclasses supplying the record lookup, the job title and the per-label drawing. The constructor
 * reads the terminal's barcode printer settings and the label output settings, and keeps a
 * rendering design when one can be loaded. printAll checks the printer and then takes one of two
 * paths: if a design exists, printMulti hands the labels to the design's db.label.LabelPrinter. Otherwise
 * printWithPrinter drives an SWT Printer page by page, and printLabel draws each page through
 * setFont, drawWrappedText and drawBarcode. Those helpers use the printer, gc, fontMap, dpi and
 * offset fields, which hold values only while printWithPrinter runs.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.dev.PrinterUtils;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.barcode.BarcodeSettings;
import com.cm55.gs.swt.label.design.LabelModelSource;
import com.cm55.util.ByteCodec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;

/**
 * 印刷用の情報からラベル用のデータを保持し、ラベル印刷機能を提供する抽象クラス。
 */
public abstract class LabelPrinter<T extends LabelPrinter.LabelInfo>{

  private static final Logger log = LoggerFactory.getLogger(LabelPrinter.class);

  /** 派生するごとにセットする*/
  protected Session session;

  /** ラベル用情報*/
  protected InstoreJan instoreJan;

  /** バーコードプリンタ。ターミナルから取得される。*/
  private BarcodeSettings.Def barcodePrinter;

  /** ラベル設定*/
  private LabelOutput labelOutput;

  /**
   * Stays null when no design is stored or it fails to load. printAll then falls back to drawing
   * with the plain printer.
   */
  protected LabelRenderer design;
  /**
   * Must be set by the subclass constructor. printMulti uses it to build each label's model.
   */
  protected LabelModelSource beanSource;

  protected LabelPrinter(Session session, Class<? extends LabelOutput> labelOutputClass) {
    this.session = session;
    this.instoreJan = InstoreJan.load(session);

    Terminal terminal = Terminal.loadCurrent(session);

    // On a terminal with no saved printer, a default Def is used. Its null printerName or
    // driverName later yields the "select a printer" message.
    if (terminal.trm_barcode_printer != null) {
      barcodePrinter = (BarcodeSettings.Def)ByteCodec.deserialize(terminal.trm_barcode_printer);
    }
    // 未設定なら既定値生成されたものをセット
    else {
      barcodePrinter = new BarcodeSettings.Def();
    }
    if (log.isTraceEnabled()) log.trace("Creation " + barcodePrinter);

    labelOutput = SettingsStore.getByClass(session, labelOutputClass);
    if (log.isTraceEnabled()) log.trace("loading " + labelOutput);

    LabelDesign labelDesign = labelOutput.loadDesign(session);
    // Returning here leaves design null, which selects the plain-printer path.
    if(labelDesign == null) return;
    try {
      design = labelDesign.getPrintContext();
    } catch(Exception ex) {
      log.fatal("Exception at fmGenerator", ex);
    }
  }

  public LabelOutput getLabelOutput() {
    return labelOutput;
  }

  /**
   * Reloads the design from the current labelOutput before storing it, so later prints follow the
   * edited settings. A missing design clears the field and switches printing to the plain-printer
   * path. A failed store only prints a stack trace.
   */
  public void saveLabelOutput() {
    LabelDesign labelDesign = labelOutput.loadDesign(session);
    if(labelDesign != null) {
      try {
        design = labelDesign.getPrintContext();
      } catch(Exception ex) {
        log.fatal("Exception at fmGenerator", ex);
      }
    } else {
      design = null;
    }
    try {
      if (log.isTraceEnabled()) log.trace("saving " + labelOutput);
      SettingsStore.putObject(session, labelOutput);
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }

  public abstract T findInfo(Long jan);

  /**
   * バーコードプリンタ設定を返す。
   */
  public BarcodeSettings.Def getBarcodePrinter() {
    return barcodePrinter;
  }

  /**
   * 商品info1件のラベルを印刷する。
   * @return エラーの場合はメッセージを返す。正常の場合はnull。
   */
  public String printOne(T info) {
    List<T> list = new ArrayList<T>();
    list.add(info);
    return printAll(list);
  }

  /**
   * 商品infoリストのラベルを印刷する。
   * @return エラーの場合はメッセージを返す。正常の場合はnull。
   */
  public String printAll(List<T> infos) {

    // Returns null on success or a user message. An empty list, or one where every numCopies is
    // below 1, gives "nothing to print" before any printer is touched.
    if (log.isTraceEnabled()) log.trace("print " +  infos.size() + ", " + barcodePrinter);

    // ラベルがなにも指定されていないなら抜ける
    boolean exists = false;
    for (T info: infos) if (info.numCopies >= 1) exists = true;
    if (!exists) return "印刷対象がありません";

    // プリンタ設定がない場合は終了
    if (barcodePrinter.printerName == null || barcodePrinter.driverName == null) {
      // ターミナルのプリンタ情報がないということは、プリンタがセットされていないということ
      return "プリンタを選択してください";
    }

    // 存在しなければメッセージを返す
    PrinterData printerData = PrinterUtils.findPrinter(barcodePrinter.printerName);
    if (printerData == null) return "プリンタ「" + barcodePrinter.printerName + "」がありません。\nプリンタを選択し直してください。";

    try {
      // 通常プリンタ印刷
      if (design == null) return printWithPrinter(printerData, infos);
      // ラベルプリンタ印刷
      return printMulti(infos);
    } finally {
      // Runs after either print path, even one that failed, and writes the printer settings back
      // to the terminal. The early validation returns above never reach it.
      saveTerminalPrinter();
    }
  }

  /**
   * プリンタ設定を確認する。
   * @return エラーの場合はメッセージを返す。正常の場合はnull。
   */
  public String checkPrinter() {
    // ターミナルのプリンタ情報がないということは、プリンタがセットされていないということ
    if (barcodePrinter.printerName == null || barcodePrinter.driverName == null) {
      return "プリンタを選択してください";
    }
    // 存在しなければメッセージを返す
    PrinterData printerData = PrinterUtils.findPrinter(barcodePrinter.printerName);
    if (printerData == null) {
      return "プリンタ「" + barcodePrinter.printerName + "」がありません。\nプリンタを選択し直してください。";
    }
    return null;
  }


  /**
   * The anonymous Source feeds the infos in order through its own index. Each entry pairs the
   * model built from recordId and the info with numCopies, and null ends the sequence. adjustX and
   * adjustY are divided by 10 to give the offsets passed to the renderer. Any exception is turned
   * into its message.
   */
  private String printMulti(List<T> infos) {
    try {
      com.cm55.gs.db.label.LabelPrinter lr = design.getLabelDesign().getRenderer();
      lr.print(barcodePrinter.printerName, barcodePrinter.adjustX / 10.0f, barcodePrinter.adjustY / 10.0f, new com.cm55.gs.db.label.LabelPrinter.Source() {
        int index = 0;
        @Override
        public com.cm55.gs.db.label.LabelPrinter.Batch batch() {
          if (index>=infos.size()) return null;
          final T info = infos.get(index++);
          return new com.cm55.gs.db.label.LabelPrinter.Batch(
            beanSource.buildModel(info.recordId, info),
            info.numCopies
          );
        }
      });
      return null;

    } catch(Exception ex) {
      ex.printStackTrace();
      return ex.getMessage();
    }

  }


  /**
   * Both exist only during printWithPrinter and are disposed and cleared in its finally block.
   */
  private Printer printer;
  private GC gc;

  /**
   * Sets up the shared drawing state first: client area, DPI, GC, offsets and a fresh font cache.
   * printLabel depends on all of it. Each info gets numCopies pages, so 0 or a negative count
   * prints none. endJob runs even if a page throws. Fonts, GC and printer are disposed in that
   * order.
   */
  private String printWithPrinter(PrinterData printerData, List<T> infos) {
    try {

      // プリンタ→グラフィクスコンテクストを生成
      printer = new Printer(printerData);
      clientArea = printer.getClientArea();
      dpi = printer.getDPI();
      // GCは印刷ジョブの開始後でなければ作れない
      printer.startJob(getTitle() + "ラベル印刷");
      gc = new GC(printer);

      // adjustX is divided by 10 and added to millimetre coordinates, so it counts tenths of a
      // millimetre. For example, 15 shifts every item by 1.5 mm.
      offsetX = barcodePrinter.adjustX/10.0f;
      offsetY = barcodePrinter.adjustY/10.0f;

      fontMap = new HashMap<FontKey,Font>();

      try {
        for (T info: infos) {
          for (int i = 0; i < info.numCopies; i++) {
            printer.startPage();
            printLabel(info);
            printer.endPage();
          }
        }
      } finally {
        printer.endJob();
      }
      return null;
    } catch (Exception ex) {
      log.error("Exception at printing", ex);
      return "印刷できません：" + ex.getMessage();
    } finally {
      // フォントを全解放

      if (fontMap != null) {
        for (Font font:fontMap.values()) font.dispose();
        fontMap = null;
      }
      // コンテクスト解放
      if (gc != null) {
        gc.dispose();
        gc = null;
      }
      // プリンタ解放
      if (printer != null) {
        printer.dispose();
        printer = null;
      }
    }
  }

  protected abstract String getTitle();

  /**
   * ターミナルのプリンタ情報を保存する。
   */
  public void saveTerminalPrinter() {
    // Any exception is discarded, so the print result reported by printAll is never affected.
    try {
      Terminal terminal = Terminal.loadCurrent(session);
      terminal.trm_barcode_printer = MapCodec.serializeToBytes(barcodePrinter);
      terminal.write(null);
    } catch(Exception ex) {
    }
  }

  protected abstract void printLabel(T info);

  /**
   * Cache key for fonts. Equality uses the face name and the size already rounded to points, so
   * sizes that round to the same point value share one Font.
   */
  private static class FontKey {
    String faceName;
    int sizePoints;

    FontKey(String faceName, float sizeMm) {
      this.faceName = faceName;
      this.sizePoints = mmToPoints(sizeMm);
    }

    @Override
    public boolean equals(Object object) {
      if (!(object instanceof FontKey)) return false;
      FontKey key = (FontKey)object;
      if (faceName.equals(key.faceName) && sizePoints == key.sizePoints) return true;
      return false;
    }

    public int hashCode() {
      return faceName.hashCode() + sizePoints;
    }
  }

  private Map<FontKey, Font> fontMap;

  protected final static String fontNameMincho = "ＭＳ 明朝";
  protected final static String fontNameGothic = "ＭＳ ゴシック";

  /**
   * フォントを設定する。フォントはキャッシュされる。
   */
  protected void setFont(String faceName, float sizeMm) {
    // Only valid inside printWithPrinter, because fontMap, printer and gc are null otherwise.
    // Example: Gothic at 2.4 mm and at 2.5 mm both round to 7 points, so the second call reuses
    // the cached Font.
    FontKey fontDef = new FontKey(faceName, sizeMm);
    Font font = fontMap.get(fontDef);
    if (font == null) {
      font = new Font(printer, faceName, fontDef.sizePoints, SWT.NONE);
      fontMap.put(fontDef, font);
    }
    gc.setFont(font);
  }

  protected float offsetX, offsetY;

  /**
   * テキストをラップして描く
   */
  protected void drawWrappedText(String target, float fx, float fy, float fWidth, float fHeight) {
    // Coordinates are millimetres from the label origin plus the printer offset, converted to
    // device dots. Each pass draws the longest prefix that fits the width, moves down by its
    // height and continues with the rest. It stops when the next line's height exceeds the space
    // left.
    int x = toDotsX(offsetX + fx), y = toDotsY(offsetY + fy);
    int width = toDotsX(fWidth), height = toDotsY(fHeight);

    while(target.length() >= 0) {
      String line = fitText(target, width);

      Point e = gc.stringExtent(line);
      if(e.y > height) return;

      gc.drawText(line, x, y);
      height -= e.y;
      y += e.y;

      target = target.substring(line.length());
    }
  }

  protected String fitText(String target, int width) {
    // Returns the whole string when it fits. Otherwise it grows a prefix from two characters and
    // returns the last length that still fit. A string of zero or one character is returned
    // unchanged, so each wrap step advances by at least one character.
    if(target.length() <= 1) return target;

    Point e = gc.stringExtent(target);
    if(e.x <= width) return target;

    for(int i = 2; i <= target.length(); i++) {
      e = gc.stringExtent(target.substring(0, i));

      if(e.x > width) return target.substring(0, i - 1);
    }

    return target;
  }

  /**
   * バーコードを指定場所へ描く
   */
  protected String drawBarcode(String target, float fx, float fy, float fWidth, float fHeight) {
    // The background is set to the foreground colour while JanCodePainter paints. The saved
    // background is restored in finally even if painting throws.
    Color colorSave = gc.getBackground();

    gc.setBackground(gc.getForeground());

    try {
      return JanCodePainter.paint(gc,
        new Rectangle(
          toDotsX(offsetX + fx), toDotsY(offsetY + fy), toDotsX(fWidth), toDotsY(fHeight)
        ),
        target
      );
    }
    catch(Exception ex) {
      ex.printStackTrace();
      // Null tells the caller the code could not be drawn. GoodsLabelPrinter shows a fallback text
      // in that case.
      return null;
    }
    finally {
      gc.setBackground(colorSave);
    }
  }

  private final static float MM_PER_INCH = 25.4f;

  protected Point dpi;
  protected Rectangle clientArea;

  /**
   * Example: at 300 dpi, 33 mm gives 300 × 33 / 25.4 ≈ 389.8, which rounds to 390 dots.
   */
  protected int toDotsX(float mm) {
    return Math.round(dpi.x * mm / MM_PER_INCH);
  }

  protected int toDotsY(float mm) {
    return Math.round(dpi.y * mm / MM_PER_INCH);
  }

  /**
   * Converts using 72 points per inch. For example, 2.0 mm gives 2.0 / 25.4 × 72 ≈ 5.67, which
   * rounds to 6 points.
   */
  protected static int mmToPoints(float mm) {
    return Math.round(mm / MM_PER_INCH * 72.0f);
  }

  /**
   * レコードIDと部数の組。
   */
  public static class CountedRecord {
    public final Long recordId;
    public final int numCopies;
    public CountedRecord(Long recordId, int numCopies) {
      this.recordId = recordId;
      this.numCopies = numCopies;
    }
  }
  /**
   * numCopies defaults to 1. Both print paths read it as the page count for the record.
   */
  public abstract static class LabelInfo{
    public final Long recordId;
    public int numCopies = 1;

    protected abstract String [] getExtraLines();

    protected LabelInfo(Long id) {
      this.recordId = id;
    }
  }
}
