/*
 * Items one below the other in one column of equal cells.
 */
package com.cm55.ui;

public interface Panel extends LayoutItem {
}
