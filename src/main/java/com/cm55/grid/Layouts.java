/*
 * The border layout shorthands the screens build with: ColumnLayout stacks top, center and bottom,
 * CompositeItemBuilder lines up left, center and right; the center takes the spare room. The other
 * nested names are the same two layouts under the names some screens use.
 */
package com.cm55.grid;

public class Layouts {

  protected Layouts() {
  }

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

  public static class Vertical extends ColumnLayout {
    public Vertical(Item top, Item center, Item bottom) {
      super(top, center, bottom);
    }
    public Vertical(Spacing spacing, Item top, Item center, Item bottom) {
      super(spacing, top, center, bottom);
    }
  }

  public static class VerticalLayout extends Vertical {
    public VerticalLayout(Item top, Item center, Item bottom) {
      super(top, center, bottom);
    }
    public VerticalLayout(Spacing spacing, Item top, Item center, Item bottom) {
      super(spacing, top, center, bottom);
    }
  }

  public static class Column extends Vertical {
    public Column(Item top, Item center, Item bottom) {
      super(top, center, bottom);
    }
    public Column(Spacing spacing, Item top, Item center, Item bottom) {
      super(spacing, top, center, bottom);
    }
  }

  public static class Horizontal extends CompositeItemBuilder {
    public Horizontal(Item left, Item center, Item right) {
      super(left, center, right);
    }
    public Horizontal(Spacing spacing, Item left, Item center, Item right) {
      super(spacing, left, center, right);
    }
  }

  public static class RowLayout extends Horizontal {
    public RowLayout(Item left, Item center, Item right) {
      super(left, center, right);
    }
    public RowLayout(Spacing spacing, Item left, Item center, Item right) {
      super(spacing, left, center, right);
    }
  }

  public static class Row extends Horizontal {
    public Row(Item left, Item center, Item right) {
      super(left, center, right);
    }
    public Row(Spacing spacing, Item left, Item center, Item right) {
      super(spacing, left, center, right);
    }
  }

  public static class CompositeItem extends Horizontal {
    public CompositeItem(Item left, Item center, Item right) {
      super(left, center, right);
    }
    public CompositeItem(Spacing spacing, Item left, Item center, Item right) {
      super(spacing, left, center, right);
    }
  }

  public static class Composite extends Horizontal {
    public Composite(Item left, Item center, Item right) {
      super(left, center, right);
    }
    public Composite(Spacing spacing, Item left, Item center, Item right) {
      super(spacing, left, center, right);
    }
  }
}
