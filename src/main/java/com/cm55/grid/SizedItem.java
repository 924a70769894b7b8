/*
 * Layout item that wraps one child item with fixed x and y sizes and optional spacing; the
 * three-argument constructor passes null spacing.
 */
package com.cm55.grid;

// サイズ指定
public class SizedItem extends SpacedItem {
	public int xSize;
	public int ySize;
	public Item item;
	public SizedItem(int xsize, int ysize, Item item) {
		this(null, xsize, ysize, item);
	}
	public SizedItem(Spacing spacing, int xsize, int ysize, Item item) {
		super(spacing);
		this.xSize = xsize;
		this.ySize = ysize;
		this.item = item;
	}
}
