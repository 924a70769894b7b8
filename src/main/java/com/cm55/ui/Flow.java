/*
 * Items that flow through the rows of a container.
 */
package com.cm55.ui;

public interface Flow extends LayoutItem {
}
