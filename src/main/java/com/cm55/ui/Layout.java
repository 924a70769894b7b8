/*
 * A layout of up to five items in the regions of a border (top, left, center, right, bottom).
 */
package com.cm55.ui;

public interface Layout extends LayoutItem {
}
