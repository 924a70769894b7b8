/*
 * Base of the layout definitions: DialogBuilder gives each one its own Composite and applies the
 * matching layout to it.
 */
package com.cm55.grid;

/**
 * レイアウト定義の基底。
 */
public abstract class ItemBase extends Item {
}
