/*
 * Turns a label element tree into Drawer objects that paint onto an SWT GC. realize(Device, GC,
 * scale) must be called first, because it stores the device and GC and scales the device DPI, and
 * every millimetre conversion and font size below depends on that state. realizeElement walks the
 * tree recursively. It places FreeLayout children at their millimetre positions and builds
 * single-line text, wrapped text (through WrappedTextDrawer) or JAN barcode drawers. Each text
 * drawer measures itself with the same GC when it is created and paints with it later, using fonts
 * that FontKey creates once per realize call and keeps in fontCache.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.report.Box;
import com.cm55.gs.report.FreeLayout;
import com.cm55.gs.report.JanCode;
import com.cm55.gs.report.Position;
import com.cm55.gs.report.Report;
import com.cm55.gs.report.Text2;
import com.cm55.gs.report.Unit;
import com.cm55.gs.swt.label.JanCodePainter;
import com.cm55.third.digester.Element2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;

/**
 * Graphics Canvasリアライザ
 *
 */
public class GcLabelRenderer extends LabelRealizer {

  private static final Logger log = LoggerFactory.getLogger(GcLabelRenderer.class);

  private Device device;

  // 実際に描画するGC
  GC gc;

  // スケール係数
  private double scale;

  /** DPI */
  private Point dpi;

  /** フォントキャッシュ */
  private WeakHashMap<FontKey, Font> fontCache = new WeakHashMap<>();

  /** 作成したフォント */
  private final List<Font> createdFonts = new ArrayList<>();

  GcLabelRenderer() {}

  /** 作成したフォントを破棄する */
  public void dispose() {
    for (Font font : createdFonts) font.dispose();
    createdFonts.clear();
    fontCache.clear();
  }

  @Override
  public GcLabelRenderer realize(Device device, GC gc, double scale) {
    dispose();
    this.device = device;
    this.gc = gc;
    dpi = device.getDPI();
    // The device DPI is multiplied by the scale and rounded, so a 96 DPI display at scale 1.5
    // gives 144, and every mm-to-pixel conversion grows with the preview zoom.
    dpi = new Point((int)Math.round(dpi.x*scale), (int)Math.round(dpi.y*scale));
    this.scale = scale;
    return this;
  }

  /**
   * X方向DPIを取得。
   * @return X方向DPI
   */
  private int getDpiX() {
    return dpi.x;
  }

  /**
   * Y方向DPIを取得。
   * @return Y方向DPI
   */
  private int getDpiY() {
    return dpi.y;
  }

  /**
   * ミリメートルをDPIに基いてX方向ピクセルに変換する。
   * @param mm mm値
   * @return X方向ピクセル値
   */
  private int toPixelX(double mm) {
    return Unit.MM.toPixels(getDpiX(), mm);
  }

  /**
   * ミリメートルをDPIに基いてY方向ピクセルに変換する。
   * @param mm mm値
   * @return Y方向ピクセル値
   */
  private int toPixelY(double mm) {
    return Unit.MM.toPixels(getDpiY(), mm);
  }

  @Override
  public Drawer realize(Element2 element) {
    // Null is rejected here, so realizeElement can assume a non-null element on the first call.
    if (element == null) throw new NullPointerException();
    return realizeElement(element);
  }

  /**
   * 再帰的処理できるようにする。
   * @param element 要素
   * @return Drawerインスタンス
   */
  public final Drawer realizeElement(Element2 element) {

    if (log.isTraceEnabled()) log.trace("realize " + element.getClass());
    // A Report is rendered through its first child only, and any further children are not visited.
    if (element instanceof Report) return realizeElement(element.getChild(0));

    // FreeLayout
    if (element instanceof FreeLayout) {
      FreeLayout freeLayout = (FreeLayout) element;

      Drawer.CompositeDrawer drawerGroup = new Drawer.CompositeDrawer();
      for (Element2 child : element.children()) {
        // Every child of a FreeLayout must be a Box, otherwise this cast throws
        // ClassCastException.
        Box box = (Box)child;
        Pair<Double,Double> pos = freeLayout.getPositionOf(box);
        Drawer drawer = realizeElement(box);
        // The stored position is in millimetres and is converted with the scaled DPI before the
        // drawer is shifted, so placement scales together with sizes.
        drawer.move(Unit.MM.toPixels(getDpiX(), pos.first), Unit.MM.toPixels(getDpiY(), pos.second));
        drawerGroup.add(drawer);
      }
      return drawerGroup;
    }

    if (element instanceof Text2) {
      Text2 text = (Text2)element;
      if (log.isTraceEnabled()) log.trace("realize ");
      // Text with a width is wrapped to it, using its line limit and alignment; without one it is
      // drawn as a single line whatever its length, and maxLines and alignment are not passed.
      if (text.getWidth() != null) {
        return drawText(text.getString(),
          text.getInheritedFontName(),
          toPixelY(text.getInheritedFontSize()),
          text.getInheritedFontBold(),
          text.getInheritedFontItalic(),
          toPixelX(text.getWidth()),
          text.getMaxLines(),
          text.getAlign()
        );
      } else {
        return drawText(text.getString(),
          text.getInheritedFontName(),
          toPixelY(text.getInheritedFontSize()),
          text.getInheritedFontBold(),
          text.getInheritedFontItalic(),
          null,
          null,
          null
        );
      }
    }

    if (element instanceof JanCode) {
      JanCode jancode = (JanCode)element;
      return drawJanCode(jancode.getCode(), toPixelX(jancode.getWidth()), toPixelY(jancode.getHeight()));
    }

    throw new IllegalStateException(""+element.getClass());
  }


  /**
   * 折り返し無し、折り返しテキスト両方に対応。
   * @param text テキスト
   * @param fontName フォント名
   * @param fontSize フォントサイズ(px)
   * @param fontBold 太字
   * @param fontItalic イタリック
   * @param width 折り返しで許される幅(px)
   * @return Drawerインスタンス
   */
  private Drawer drawText(final String text, String fontName, int fontSize, boolean fontBold, boolean fontItalic, Integer width, Integer maxLines, Position align) {
    if (log.isTraceEnabled())
      log.trace("drawText  text:" + text + ", fontName:" + fontName + ", fontSize:" + fontSize + ", fontBold:" + fontBold + ", fontItalic:" + fontItalic + ", width:" + width + ", maxLines:" + maxLines);

    // The key holds the pixel size; the SWT Font itself is created on first use through
    // FontKey.getFont.
    final FontKey fontDef = new FontKey(fontName, fontSize, fontBold, fontItalic);
    final Font cachedFont = fontCache.get(fontDef);

    // 折り返しなし
    if (width == null) {
      // The anonymous drawer measures itself in its initializer, so drawWidth and drawHeight are
      // set before a layout moves or draws it; the GC given to realize must already be usable at
      // this point.
      return new Drawer() {

        {
          // このtextがどの程度の幅をとるかを計算するために一度measureOrDraw()によるテキスト描画を実行するが、
          // このとき実際には描画を行わず、描画されるスペースを計算することのみを行う。
          measureOrDraw(0, 0, false);
        }

        // 描画
        @Override
        public void draw(int offsetX, int offsetY, int copies) {
          measureOrDraw(offsetX, offsetY, true);
        }

        /**
         * テキストの描画スペースを計算し、計算結果を幅及び高さとして保持する。計算のみ行う場合はdrawをfalseにする。
         * 描画を行う場合は描画のみ行う。
         */
        private void measureOrDraw(int offsetX, int offsetY, boolean draw) {

          // The font is set on every call because the GC is shared, and other drawers may have
          // changed it between measuring and drawing.
          gc.setFont(fontDef.getFont());

          // 計算のみ。drawWidth, drawHeightに結果を保存
          if (!draw) {
            Point extent = gc.stringExtent(text);
            drawWidth = extent.x;
            drawHeight = extent.y;
          } else {
            // 実際に描画
            gc.drawText(text, offsetX + posX, offsetY + posY);
            if (log.isTraceEnabled()) log.trace("drawText " + text + ", " + (offsetX + posX) + ", " + (offsetY + posY));
          }
        }
      };
    }
    // 折り返し付き
    else {
      return new WrappedTextDrawer(this, fontDef, text, width, align, maxLines);
    }
  }

  /**
   * テキストの先頭から、widthに収まる部分を切り出す。最低でも1文字は返す。
   * @param text テキスト
   * @param width 幅(px)
   * @return 切り出したテキスト
   */
  protected String truncateToWidth(String text, int width) {

    // Empty and one-character strings come back whole, and longer text always yields at least one
    // character, so the wrapping loop in WrappedTextDrawer always advances.
    if (text.length() <= 1) return text;

    Point extent = gc.stringExtent(text);
    if (extent.x <= width) return text;

    // Prefixes grow one character at a time from length 2, and the first one wider than width is
    // backed off by one: for "ABCD" where "AB" fits but "ABC" does not, i=3 fails and "AB" is
    // returned; a first character that is too wide on its own is still returned.
    for (int i = 2; i < text.length(); ++i) {
      extent = gc.stringExtent(text.substring(0, i));
      if (extent.x > width) return text.substring(0, i-1);
    }
    // Reached only when every prefix up to length-1 fits but the whole text did not, so just the
    // last character is dropped.
    return text.substring(0, text.length() - 1);
  }


  private Drawer drawJanCode(String code, int width, int height) {
    if (log.isTraceEnabled()) log.trace("jancodeDrawer " + code + ", " + width + ", " + height);

    return new Drawer() {{
      drawWidth = width;
      drawHeight = height;
    }

      @Override
      public void draw(int offsetX, int offsetY, int copies) {
        if (log.isTraceEnabled()) log.trace("janCodeDrawer off:" + offsetX + ", " + offsetY + ", draw:" + posX + ", " + posY);

        // JanCodePainter paints with the GC background set to the foreground colour, and the
        // original background is restored in finally even when painting throws.
        Color colorSave = gc.getBackground();
        gc.setBackground(gc.getForeground());

        try {
          JanCodePainter.paint(gc, new Rectangle(offsetX+posX,offsetY+posY,drawWidth,drawHeight), code);
        } catch (Exception ex) {
          ex.printStackTrace();
        } finally {
          gc.setBackground(colorSave);
        }
      }
    };
  }


  /**
   * フォントキー
   */
  class FontKey {
    /** フォント名 */
    private String name;

    /** フォントサイズ */
    private int size;

    /** 太字かどうか */
    private boolean bold;

    /** イタリックかどうか */
    private boolean italic;

    /**
     * コンストラクタ
     * @param name フォント名
     * @param size フォントサイズ(px)
     * @param bold 太字
     * @param italic イタリック
     */
    private FontKey(String name, int size, boolean bold, boolean italic) {
      this.name = name;
      this.size = size;
      this.bold = bold;
      this.italic = italic;
    }

    /**
     * ハッシュコード
     */
    @Override
    public int hashCode() {
      // Uses the same four fields that equals compares, so equal keys always hash alike, as
      // fontCache lookups require.
      return name.hashCode() + size + (bold?1:0) + (italic?1:0);
    }

    /**
     * 同等性
     */
    @Override
    public boolean equals(Object o) {
      if (!(o instanceof FontKey)) return false;
      FontKey that = (FontKey)o;

      if (
        name.equals(that.name) &&
        size == that.size &&
        bold == that.bold &&
        italic == that.italic
      ) return true;
      return false;
    }

    /**
     * このFontKeyが表す実際のFontを返す。
     * @return フォント
     */
    final Font getFont() {
      // FontKey is an inner class, so the cache, device and scale used here belong to the renderer
      // that created the key. Because fontCache is a WeakHashMap, an entry can be dropped once its
      // key is no longer strongly referenced.
      Font font = fontCache.get(this);
      if (font == null) {
        font = new Font(device, name, toPointSize(size), (bold?SWT.BOLD:0)|(italic?SWT.ITALIC:0));
        fontCache.put(this, font);
        createdFonts.add(font);
      }
      return font;
    }

    private int toPointSize(int pixels) {
      // Converts pixels to points with the scaled DPI and rounds up: 40 px at scale 2 with a DPI
      // value of 192 gives ceil(40*72*2/192) = 30.
      return (int)Math.ceil(pixels * 72 * scale / getDpiY());
    }
  }
}
