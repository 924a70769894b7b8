/*
 * Element tree parsed from an SBPL label design and turned into Drawers that issue SbplCommands.
 * SbplRoot holds exactly one freeLayout, which collects text and janCode children. rawRealize
 * builds a Drawer for each node, and the root's Drawer wraps the children's output in a single
 * begin/end block, adding an optional cut unit and copy count. Font size is inherited up the
 * parent chain and ends at the root's default of 16.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.LabelEngine;
import com.cm55.gs.dev.sbpl.SbplCommands.FontType;
import com.cm55.gs.print.Align;
import com.cm55.gs.print.SettingException;
import com.cm55.third.digester.Element2;
import com.cm55.third.digester.XmlElement;
import com.cm55.util.BeanMarker;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.furigana.ShiftJis;
import com.cm55.util.bean.ExternalName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SBPL用IElement
 */
@BeanMarker
public abstract class SbplElement extends Element2 {

  /**
   * Package-visible so that WrappedTextDrawer logs through it too.
   */
  static final Logger log = LoggerFactory.getLogger(SbplElement.class);

  /** 継承可能 */
  protected Integer fontSize;

  /**
   * プリンタのフォントサイズを設定。16または24
   */
  @ExternalName(externalName = "fontSize")
  public void setFontSizeStr(String f) {
    // Non-numeric text makes parseInt throw NumberFormatException before the switch runs; only 16
    // or 24 are ever stored, and null means the size is inherited.
    int fs = Integer.parseInt(f);
    switch (fs) {
    case 16:
    case 24:
      fontSize = fs;
      break;
    default:
      throw new RuntimeException("Invalid fontSize " + fs);
    }
  }

  /**
   * 継承されるフォントサイズを取得する。
   */
  public int getInheritedFontSize() {
    // Walks up the parents until one has a size; SbplRoot sets 16 in its constructor, so for any
    // element under the root the walk stops there.
    if (fontSize != null)
      return fontSize;
    return ((SbplElement) parent).getInheritedFontSize();
  }

  protected abstract Drawer realize(LabelEngine realizer, Integer limitWidth, Integer limitHeight);

  /**
   * Only builds the Drawer; SBPL output is produced later, when the caller invokes draw.
   */
  protected abstract Drawer rawRealize(RawPrinterLabel rawRealizer);

  /**
   * トップレベル
   */
  @BeanMarker
  @XmlElement(tagName="report", childTypes= FreeLayoutElement.class)
  public static class SbplRoot extends SbplElement {

    /** カットの単位 */
    private Integer cutUnit;

    public SbplRoot() {
      if (log.isTraceEnabled())
        log.trace("Top created");
      // デフォルトのフォントサイズ
      fontSize = 16;
    }

    // 0-9999
    @ExternalName(externalName = "cutUnit")
    public void setCutUnitStr(String cu) {
      // parseInt throws on non-numeric text; the value is then clamped to MIN_CUT..MAX_CUT, so
      // 12000 becomes 9999 and -5 becomes 0.
      cutUnit = Integer.parseInt(cu);
      cutUnit = Math.max(SbplCommands.MIN_CUT, Math.min(cutUnit, SbplCommands.MAX_CUT));
    }

    public void addChild(SbplElement child) {
      // A second child is refused, so the root never holds more than one.
      if (children.size() == 1)
        throw new RuntimeException("Multiple Content in sbpl");
      super.addChild(child);
    }

    @Override
    public void check() {
      // Together with addChild, this leaves exactly one child once check passes.
      if (children.size() == 0)
        throw new RuntimeException("No Content");
    }

    @Override
    protected Drawer realize(LabelEngine realizer, Integer limitWidth, Integer limitHeight) {
      // Preview only draws a fixed notice at 50,50 saying that preview is unsupported; the cast
      // requires a DeviceLabel.
      DeviceLabel swtRealizer = (DeviceLabel) realizer;
      return new Drawer() {
        @Override
        public void draw(int offX, int offY, int copies) {
          swtRealizer.gc.drawString("※※現在のところプレビューはサポートしていません※※", 50, 50);
        }
      };

    }

    @Override
    public Drawer rawRealize(RawPrinterLabel rawRealizer) {
      // The child drawer is built once here and reused by every call to draw.
      Drawer subDrawer = ((SbplElement) children.get(0)).rawRealize(rawRealizer);
      SbplCommands sbplCmd = rawRealizer.sbplCommands;
      return new Drawer() {
        @Override
        public void draw(int offX, int offY, int copies) {
          sbplCmd.begin();
          // 枚数は1固定
          subDrawer.draw(offX, offY, 1);
          // The order follows SbplCommands' state checks: cutUnit refuses a block that already has
          // COPIES, so it comes after the content and before copies, and end requires the START
          // flag that begin set.
          if (cutUnit != null) {
            sbplCmd.cutUnit(cutUnit);
          }
          // A count of 1 or less sends no Q command; the content above is drawn once, so the
          // printer repeats it only through Q.
          if (copies > 1) {
            sbplCmd.copies(copies);
          }
          sbplCmd.end();
        }
      };
    }

  }

  /**
   * 自由レイアウト
   */
  @BeanMarker
  @XmlElement(tagName="freeLayout", childTypes= {TextElement.class, JanCodeElement.class})
  public static class FreeLayoutElement extends SbplElement {

    public FreeLayoutElement() {
      if (log.isTraceEnabled())
        log.trace("FreeLayout created");
    }

    @Override
    public void check() {
      super.check();
    }

    @Override
    protected Drawer realize(LabelEngine rndr, Integer lmtW, Integer lmtH) {
      // The children's drawers are combined in document order; rawRealize below does the same.
      Drawer.CompositeDrawer composite = new Drawer.CompositeDrawer();
      for (Element2 child : children) {
        composite.add(((SbplElement) child).realize(rndr, lmtW, lmtH));
      }
      return composite;
    }

    @Override
    public Drawer rawRealize(RawPrinterLabel rawRealizer) {
      Drawer.CompositeDrawer composite = new Drawer.CompositeDrawer();
      for (Element2 child : children) {
        composite.add(((SbplElement) child).rawRealize(rawRealizer));
      }
      return composite;
    }

  }

  @BeanMarker
  public static abstract class PositionedElement extends SbplElement {

    /** X配置位置(ドット) */
    protected Integer posX;
    /** Y配置位置(ドット) */
    protected Integer posY;

    @ExternalName
    public void setPosition(String pos) {
      if (log.isTraceEnabled())
        log.trace("PostElement.setPosition " + pos);
      // Accepts two unsigned integers separated by spaces or commas, such as " 10, 20 "; any other
      // form, or numbers too large for int, give null and this exception.
      Pair<Integer, Integer> p = parsePosition(pos);
      if (p == null)
        throw new RuntimeException("Invalid position");
      posX = p.first;
      posY = p.second;
    }

    /**
     * Unboxing throws NullPointerException if no position has been set; check rejects that case.
     */
    public int getX() {
      return posX;
    }

    public int getY() {
      return posY;
    }

    @Override
    public void check() {
      if (posX == null || posY == null)
        throw new RuntimeException("No position");
    }

  }

  @BeanMarker
  @XmlElement(tagName = "text")
  public static class TextElement extends PositionedElement {

    /** 配置する文字列 */
    protected String string;

    /** ラップ幅(ドット) */
    protected Integer width;

    /**
     * ラップする最大行数。nullは無限リミット
     */
    protected Integer maxLines;

    /** 整列 */
    protected Align align = Align.LEFT;

    @ExternalName(externalName = "string")
    public void setString(String str) {
      string = str;
    }

    public String getString() {
      return string;
    }

    @ExternalName(externalName = "width")
    public void setWidthStr(String str) {
      width = Integer.parseInt(str);
    }

    public Integer getWidth() {
      return width;
    }

    @ExternalName(externalName = "maxLines")
    public void setMaxLinesStr(String str) {
      maxLines = Integer.parseInt(str);
    }

    public Integer getMaxLines() {
      return maxLines;
    }

    @ExternalName(externalName = "align")
    public void setAlignStr(String str) {
      align = Align.parse(str);
      // Only LEFT, CENTER and RIGHT are kept; any other value from Align.parse is refused.
      switch (align) {
      case LEFT:
      case CENTER:
      case RIGHT:
        break;
      default:
        throw new SettingException("No align named " + str);
      }
    }

    @Override
    public void check() {
      super.check();
      if (string == null)
        throw new RuntimeException("No string");
    }

    @Override
    protected Drawer realize(LabelEngine realizer, Integer limitWidth, Integer limitHeight) {
      return null;
    }

    @Override
    public Drawer rawRealize(RawPrinterLabel realizer) {
      // Inherited size 16 selects K8 and 24 selects K9.
      FontType font = selectFont();
      // Without a width, the whole string is sent as one line with no wrapping or alignment.
      if (width == null) {
        return new Drawer(getX(), getY()) {
          @Override
          public void draw(int offX, int offY, int copies) {
            // 幅指定無しは、詰めない
            realizer.sbplCommands.drawText(font, posX + offX, posY + offY, string, 1, 1);
          }
        };
      } else {
        // Each Shift-JIS byte counts as half a font cell, so K8 gives 8 dots per byte and a width
        // of 100 allows 100 / 8 = 12 bytes per line.
        int halfDots = font.width / 2;
        int maxBytes = width / halfDots;
        // Encodes the string as Shift-JIS and splits the bytes into lines, using maxBytes as the
        // limit.
        byte[][] dividedBytes = ShiftJis.wrap(ShiftJis.getBytes(string), maxBytes);
        return new WrappedTextDrawer(this, getX(), getY(), dividedBytes, halfDots, realizer, font);
      }
    }

    private FontType selectFont() {
      int size = getInheritedFontSize();
      switch (size) {
      case 16:
        return FontType.K8;
      case 24:
        return FontType.K9;
      }
      throw new RuntimeException("Unknown fontSize " + size);
    }

  }

  @BeanMarker
  @XmlElement(tagName = "janCode")
  public static class JanCodeElement extends PositionedElement {

    /** JANコードの8桁、13桁文字列 */
    private String code;
    /** バーコードの高さ(ドット) */
    private Integer height;

    @ExternalName
    public void setCode(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }

    @ExternalName
    public void setHeight(Integer height) {
      this.height = height;
    }

    public Integer getHeight() {
      return height;
    }

    @Override
    public void check() {
      super.check();
      if (code == null || height == null)
        throw new RuntimeException("No code or height");
    }

    @Override
    protected Drawer realize(LabelEngine realizer, Integer limitWidth, Integer limitHeight) {
      return null;
    }

    @Override
    public Drawer rawRealize(RawPrinterLabel rawRealizer) {
      return new Drawer(getX(), getY()) {
        @Override
        public void draw(int offX, int offY, int copies) {
          // Eight-character codes use the B4 form and every other length uses B3, both with the
          // default bar width of 2.
          if (code.length() == 8)
            rawRealizer.sbplCommands.drawBarcodeAlt(posX + offX, posY + offY, code, height);
          else
            rawRealizer.sbplCommands.drawBarcode(posX + offX, posY + offY, code, height);
        }
      };
    }

  }


  private static final Pattern POSITION_PATTERN = Pattern.compile("^\\s*([\\d]+)[\\s,]+([\\d]+)\\s*$");

  private static Pair<Integer, Integer> parsePosition(String src) {
    // Input that does not match the pattern gives null.
    Matcher m = POSITION_PATTERN.matcher(src);
    if (!m.matches())
      return null;
    // Digit runs too long for int make parseInt throw; the exception is swallowed and null
    // returned.
    try {
      return new Pair<Integer, Integer>(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
    } catch (Exception e) {

    }
    return null;
  }

  private static final String DIGITS_GROUP = "([\\d]+)";

}
