/*
 * Item that pairs a controller object with the item tree it governs; both are stored exactly as
 * passed.
 */
package com.cm55.grid;

/**
 * フォームアイテム。コントローラとなるオブジェクトとアイテムを組にする。
 *
 */
public class FormItem extends Item {
	public Object controller;
	public Item item;
	public FormItem(Object controller, Item item) {
		this.controller = controller;
		this.item = item;
	}
}
