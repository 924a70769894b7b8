/*
 * An item that arranges other items inside it.
 */
package com.cm55.ui;

public interface LayoutItem extends Item {
}
