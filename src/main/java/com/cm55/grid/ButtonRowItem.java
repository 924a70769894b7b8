/*
 * Holds the buttons beside a list (new, edit, delete ...): placed at the top of their cell and
 * stretched to its width.
 */
package com.cm55.grid;

public class ButtonRowItem extends ItemContainer {
  public ButtonRowItem(Item item) {
    super(Alignment.TOP_FILL, item);
  }
}
