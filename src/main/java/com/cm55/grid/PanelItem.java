/*
 * A controller with the item tree it governs, under the name some screens use; same as FormItem.
 */
package com.cm55.grid;

public class PanelItem extends FormItem {
  public PanelItem(Object controller, Item item) {
    super(controller, item);
  }
}
