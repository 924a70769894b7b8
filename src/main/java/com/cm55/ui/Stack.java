/*
 * Items side by side in one row of equal cells.
 */
package com.cm55.ui;

public interface Stack extends LayoutItem {
}
