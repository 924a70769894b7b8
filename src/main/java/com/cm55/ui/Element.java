/*
 * A visible part of the window tree: a framed label around an item, or a window itself.
 */
package com.cm55.ui;

public interface Element extends Control2 {
}
