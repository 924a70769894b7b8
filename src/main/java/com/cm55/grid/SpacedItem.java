/*
 * Base class for items with an optional Spacing; subclasses pass null when none is given.
 */
package com.cm55.grid;

/**
 * スペーシングつきの基底アイテム
 *
 */
public abstract class SpacedItem extends ItemBase{
	protected SpacedItem(Spacing spacing) {
		this.spacing = spacing;
	}
	public Spacing spacing;
}
