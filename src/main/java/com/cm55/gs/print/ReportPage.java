/*
 * Records one page of a report as an ordered list of device-independent drawing items: horizontal
 * lines, vertical lines and text. The public font, textStyle and lineStyle fields act as the
 * current drawing state, and each add method copies the current reference into the new item.
 * Callers therefore set the state before adding, and readers walk the items with getCount and
 * getItem, checking each item's subclass.
 */
package com.cm55.gs.print;

import java.util.ArrayList;

/**
 * 一つのレポートページ
 * <p>
 * このクラスではAWTに依存せず、表項目などページ中の描画項目を表現するだけである。
 *
 */
public class ReportPage {

  /**
   * Every item is a Point2 subclass, kept in the order it was added.
   */
  protected ArrayList<Point2> items = new ArrayList<Point2>();

  /** テキスト描画用の現在のフォント */
  public Font2 font;

  /** テキスト描画用の現在のスタイル */
  public TextStyle textStyle;

  /** 線描画用の現在のスタイル */
  public LineStyle lineStyle;

  public int getCount() { return items.size(); }

  public Point2 getItem(int index) { return items.get(index); }

  public static class Point2 {
    public float x; public float y;
    public Point2(float x, float y) {
      this.x = x; this.y = y;
    }
  }

  public static class StyledPoint extends Point2 {
    public LineStyle lineStyle;
    public StyledPoint(float x, float y, LineStyle lineStyle) { super(x, y); this.lineStyle = lineStyle; }
  }

  public void addHorizontalLine(float fromX, float y, float width) {
    // Captures the current lineStyle reference; assigning a new style later does not change lines
    // that already exist.
    items.add(new HorizontalLine(fromX, y, lineStyle, width));
  }

  public static class HorizontalLine extends StyledPoint {
    public float width;
    public HorizontalLine(float x, float y, LineStyle lineStyle, float width) {
      super(x, y, lineStyle); this.width = width;
    }
  }

  public void addVerticalLine(float x, float fromY, float height) {
    items.add(new VerticalLine(x, fromY, lineStyle, height));
  }

  public static class VerticalLine extends StyledPoint {
    public float height;
    public VerticalLine(float x, float y, LineStyle lineStyle, float height) {
      super(x, y, lineStyle); this.height = height;
    }

  }

  public void addText(float x, float y, float width, float height, String text, int shift) {
    // Copies the current font and textStyle references into the item; Table2 passes shift values
    // 0, 1 and 2 for left, centred and right text.
    items.add(new TextItem(x, y, width, height, font, textStyle, text, shift));
  }

  public class TextItem extends Point2 {
    public Font2 font;
    public TextStyle textStyle;
    public float width;
    public float height;
    public String text;
    public int shift;
    private TextItem(float x, float y, float width, float height, Font2 font, TextStyle textStyle, String text, int shift) {
      super(x, y);
      this.width = width; this.height = height;
      this.font = font; this.textStyle = textStyle;
      this.text = text;
      this.shift = shift;
    }
  }

  public static class TextStyle {
  }

  public static class LineStyle {
    public float thickness;
    public LineStyle(float thickness) { this.thickness = thickness; }
  }

  /** フォント情報。 */
  public static class Font2 {
    public String name; public float height; public int style;
    public Font2(String name, float height, int style) {
      this.name = name; this.height = height; this.style = style;
    }
    /**
     * Kept consistent with equals; the height is truncated, so ("A", 3.2f, 0) hashes to
     * "A".hashCode() + 3.
     */
    @Override public int hashCode() { return name.hashCode() + (int) height + style; }
    @Override public boolean equals(Object o) {
      if (!(o instanceof Font2)) return false;
      Font2 f1 = (Font2) o;
      if (!name.equals(f1.name)) return false;
      // Heights are compared exactly as floats, so 3.2f and 3.20001f are different fonts.
      if (height != f1.height) return false;
      if (style != f1.style) return false;
      return true;
    }
  }

}
