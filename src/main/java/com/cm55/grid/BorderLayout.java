/*
 * Layout spec with top, left, center, right and bottom item slots plus an optional Spacing; any
 * slot may be null. ColumnLayout fills only top, center and bottom, and CompositeItemBuilder fills
 * only left, center and right.
 */
package com.cm55.grid;

/**
 * 上下左右と中央に要素を配置する仕様
 *
 */
public class BorderLayout extends SpacedItem {

  public BorderLayout(Spacing spacing, Item top, Item left, Item center, Item right, Item bottom) {
    super(spacing);
    this.center = center;
    this.left = left;
    this.right = right;
    this.top = top;
    this.bottom = bottom;
  }

  public BorderLayout(Item top, Item left, Item center, Item right, Item bottom) {
    // Without a Spacing argument, the spacing passed up is null.
    this(null, top, left, center, right, bottom);
  }
  
  public Item center, left, right;

  public Item top, bottom;

  public static class ColumnLayout extends BorderLayout {
    public ColumnLayout(Item top, Item center, Item bottom) {
      this(null, top, center, bottom);
    }
    public ColumnLayout(Spacing spacing, Item top, Item center, Item bottom) {
      // left and right stay null.
      super(spacing, top, null, center, null, bottom);
    }
  }

  /**
   * 左・中央・右に並べる
   */
  public static class CompositeItemBuilder extends BorderLayout {
    public CompositeItemBuilder(Item left, Item center, Item right) {
      this(null, left, center, right);
    }
    public CompositeItemBuilder(Spacing spacing, Item left, Item center, Item right) {
      // top and bottom stay null.
      super(spacing, null, left, center, right, null);
    }
  }
}
