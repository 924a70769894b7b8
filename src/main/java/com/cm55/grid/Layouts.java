/*
 * The border layout shorthands the screens build with: ColumnLayout stacks top, center and bottom,
 * CompositeItemBuilder lines up left, center and right; the center takes the spare room.
 */
package com.cm55.grid;

public class Layouts {

  protected Layouts() {
  }

  /** ItemListに与えると、項目を横に並べ、幅が足りなければ折り返す */
  public static final Spacing FLOW = new Spacing(5, 5);

  /** 上・中央・下に並べる */
  public static class ColumnLayout extends BorderLayout.ColumnLayout {
    public ColumnLayout(Item top, Item center, Item bottom) {
      super(top, center, bottom);
    }
    public ColumnLayout(Spacing spacing, Item top, Item center, Item bottom) {
      super(spacing, top, center, bottom);
    }
  }

  /** 左・中央・右に並べる */
  public static class CompositeItemBuilder extends BorderLayout.CompositeItemBuilder {
    public CompositeItemBuilder(Item left, Item center, Item right) {
      super(left, center, right);
    }
    public CompositeItemBuilder(Spacing spacing, Item left, Item center, Item right) {
      super(spacing, left, center, right);
    }
  }
}
