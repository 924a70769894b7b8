/*
 * Named empty composite: DialogBuilder creates it and stores it into the controller field, whose
 * owner fills it. Also carries the left-centre-right row under the name some screens use.
 */
package com.cm55.grid;

public class CompositeItem extends NamedItem {
  public CompositeItem(String varName) {
    super(varName);
  }

  public static class CompositeItemBuilder extends Layouts.CompositeItemBuilder {
    public CompositeItemBuilder(Item left, Item center, Item right) {
      super(left, center, right);
    }
    public CompositeItemBuilder(Spacing spacing, Item left, Item center, Item right) {
      super(spacing, left, center, right);
    }
  }
}
