/*
 * Root of every item definition that DialogBuilder turns into SWT controls: layouts (ItemBase)
 * and single widgets (NamedItem and its kin).
 */
package com.cm55.grid;

/**
 * アイテム定義の基底。
 */
public abstract class Item {
}
