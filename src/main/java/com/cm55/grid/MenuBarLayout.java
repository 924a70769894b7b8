/*
 * Layout item that pairs an optional Margin with the single Item it wraps; the one-argument
 * constructor leaves margin null.
 */
package com.cm55.grid;

public class MenuBarLayout extends ItemBase {
	/** Null可 */
	public Margin margin;
	public Item item;
	public MenuBarLayout(Margin margin, Item item) {
		this.margin = margin;
		this.item = item;
	}
	public MenuBarLayout(Item item) {
		this(null, item);
	}
}
