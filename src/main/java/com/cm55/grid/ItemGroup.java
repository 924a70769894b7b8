/*
 * Layout item that groups an array of child items; spacing is null when the one-argument
 * constructor is used.
 */
package com.cm55.grid;

// グループ化
public class ItemGroup extends SpacedItem {
	public ItemGroup(Spacing spacing, Item... items) {
		super(spacing);
		this.items = items;
	}
	public ItemGroup(Item... items) {
		super(null);
		this.items = items;
	}
	public Item[] items;
}
