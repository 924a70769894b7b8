/*
 * Element tree for ESC/POS label definitions, bound to XML tags. A report root holds exactly one
 * freeLayout, and the freeLayout holds text and janCode elements positioned by "x,y" strings.
 * Attribute setters parse strings, and check methods enforce required values. Each element turns
 * into a Drawer in one of two ways: realize against a LabelEngine, or rawRealize against a
 * RawRealizer. Font size is inherited up the parent chain, ending at the root, which defaults to
 * 16.
 */
package com.cm55.gs.dev.escpos;

import com.cm55.gs.print.Align;
import com.cm55.gs.common.GsException;
import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.LabelEngine;
import com.cm55.third.digester.Element2;
import com.cm55.third.digester.XmlElement;
import com.cm55.util.BeanMarker;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Pair;
import com.cm55.util.bean.ExternalName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ESCPOS用エレメント基底クラス
 */
@BeanMarker
public abstract class EscPosElement extends Element2 {

  private static final Logger LOG = LoggerFactory.getLogger(EscPosElement.class);

  /** フォントサイズ */
  protected Integer fontSize;
  @ExternalName(externalName="fontSize")
  public void setFontSizeStr(String v) {
    // Only 16 or 24 are accepted. For example, "24" sets 24, "20" throws, and a non-numeric string
    // fails inside parseInt.
    int iv = Integer.parseInt(v);
    switch (iv) {
      case 16: case 24:
        fontSize = iv;
        return;
      default:
        throw new RuntimeException("Invalid fontSize "+iv);
    }
  }
  /** フォントサイズを返す。未指定の場合は親から継承する */
  public int getInheritedFontSize() {
    if (fontSize != null) return fontSize;
    // Walks up the parents until one has a size set. The root sets 16 in its constructor, so a
    // chain that reaches the root always ends there.
    return ((EscPosElement)parent).getInheritedFontSize();
  }

  protected abstract Drawer realize(LabelEngine uReal, Integer width, Integer height);

  protected abstract Drawer rawRealize(RawRealizer realizer);

  @BeanMarker
  @XmlElement(tagName="report", childTypes={FreeLayoutElement.class})
  public static class RootElement extends EscPosElement {

    private Integer cutUnit;

    public RootElement() {
      if (LOG.isTraceEnabled()) LOG.trace("Top created");
      fontSize = 16;
    }

    @ExternalName(externalName="cutUnit")
    public void setCutUnitStr(String v) {
      throw new RuntimeException();
    }

    public void addChild(EscPosElement child) {
      // Rejects a second child. Together with check, this keeps exactly one child under the root.
      if (children.size() == 1) throw new RuntimeException("Multiple Content in escpos");
      super.addChild(child);
    }

    public void check() {
      if (children.size() == 0) throw new RuntimeException("No Content");
    }

    @Override
    protected Drawer realize(LabelEngine uReal, Integer width, Integer height) {
      RawGraphicsRealizer realizer = (RawGraphicsRealizer)uReal;
      return new Drawer() {
        @Override
        public void draw(int offsetX, int offsetY, int copies) {
          // The preview draws only this fixed text at (50, 50), ignoring the offsets and copies.
          realizer.gc.drawString("※※現在のところプレビューはサポートしていません※※", 50, 50);
        }
      };
    }
    @Override
    public Drawer rawRealize(RawRealizer realizer) {
      // childをリアライズ
      ((EscPosElement)children.get(0)).rawRealize(realizer);
      final PrintState printState = realizer.printState;
      return new Drawer() {
        @Override
        public void draw(int offsetX, int offsetY, int copies) {
          throw new RuntimeException();
        }
      };
    }

  }

  @BeanMarker
  @XmlElement(tagName="freeLayout", childTypes={TextElement.class, JanCodeElement.class})
  public static class FreeLayoutElement extends EscPosElement {

    public FreeLayoutElement() {
      if (LOG.isTraceEnabled()) LOG.trace("FreeLayout created");
    }

    public void check() {
      super.check();
    }

    @Override
    protected Drawer realize(LabelEngine uReal, Integer width, Integer height) {
      Drawer.CompositeDrawer group = new Drawer.CompositeDrawer();
      // Combines the drawers of all children in document order.
      for (Element2 node: children) {
        group.add(((EscPosElement)node).realize(uReal, width, height));
      }
      return group;
    }

    @Override
    public Drawer rawRealize(RawRealizer realizer) {
      Drawer.CompositeDrawer group = new Drawer.CompositeDrawer();
      for (Element2 node: children) {
        group.add(((EscPosElement)node).rawRealize(realizer));
      }
      return group;
    }
  }


  /**
   * 位置を持つ要素
   *
   */
  @BeanMarker
  public abstract static class PositionedElement extends EscPosElement {
    protected Integer posX, posY;

    @ExternalName
    public void setPosition(String v) {
      if (LOG.isTraceEnabled()) LOG.trace("PostElement.setPosition "+v);
      // Example: "10, 20" and "10 20" both give (10, 20). A negative or non-numeric value fails
      // the pattern and throws here.
      Pair<Integer, Integer> pair = parsePosition(v);
      if (pair == null) throw new RuntimeException("Invalid position");
      posX = pair.first;
      posY = pair.second;
    }

    public int getX() {
      // Unboxes posX, so calling this before a position is set fails with NullPointerException.
      // check guards against that case.
      return posX;
    }
    public int getY() {
      return posY;
    }

    public void check() {
      if (posX == null || posY == null) throw new RuntimeException("No position");
    }

  }

  @BeanMarker
  @XmlElement(tagName="text")
  public static class TextElement extends PositionedElement {
    protected String string;
    protected Integer width;
    protected Integer maxLines;
    protected Align align = Align.LEFT;

    @ExternalName(externalName="string")
    public void setString(String string) {
      this.string = string;
    }

    public String getString() {
      return string;
    }

    @ExternalName(externalName="width")
    public void setWidthStr(String v) {
      width = Integer.parseInt(v);
    }

    public Integer getWidth() {
      return width;
    }

    @ExternalName(externalName="maxLines")
    public void setMaxLinesStr(String v) {
      maxLines = Integer.parseInt(v);
    }

    public Integer getMaxLines() {
      return maxLines;
    }

    @ExternalName(externalName="align")
    public void setAlignStr(String v) {
      // Align.parse may return other values, but text accepts only LEFT, CENTER and RIGHT.
      align = Align.parse(v);
      switch (align) {
        case LEFT: case CENTER: case RIGHT:
          return;
        default:
          throw new GsException("No align named "+v);
      }
    }

    @Override
    public void check() {
      super.check();
      if (string == null) throw new RuntimeException("No string");
    }

    @Override
    protected Drawer realize(LabelEngine uReal, Integer width, Integer height) {
      return null;
    }

    private PrintState.Placeholder createLayoutHelper() {
      throw new RuntimeException();
    }

    @Override
    public Drawer rawRealize(RawRealizer realizer) {
      throw new RuntimeException();
    }
  }

  @BeanMarker
  @XmlElement(tagName="janCode")
  public static class JanCodeElement extends PositionedElement {

    private String code;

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
      if (code == null || height == null) throw new RuntimeException("No code or height");
    }

    @Override
    protected Drawer realize(LabelEngine uReal, Integer width, Integer height) {
      return null;
    }

    @Override
    public Drawer rawRealize(RawRealizer realizer) {
      // The Drawer is placed at the element's parsed position.
      return new Drawer(getX(), getY()) {
        @Override
        public void draw(int offsetX, int offsetY, int copies) {
          throw new RuntimeException();
        }
      };
    }
  }


  /**
   * Positionを解析する
   */
  private static final Pattern POSITION_PATTERN =
    Pattern.compile("^\\s*([\\d]+)[\\s,]+([\\d]+)\\s*$");

  private static final String DIGITS_PATTERN = "([\\d]+)";

  private static Pair<Integer, Integer> parsePosition(String value) {
    Matcher m = POSITION_PATTERN.matcher(value);
    if (!m.matches()) return null;

    // Catches values that match the pattern but exceed int range. For example, "99999999999,1"
    // yields null instead of a number.
    try {
      return new Pair<>(
          Integer.parseInt(m.group(1)),
          Integer.parseInt(m.group(2)));
    } catch (Exception e) {
      return null;
    }
  }

}
