/*
 * A push button; the toolkit's kind of MenuEntry.
 */
package com.cm55.ui;

public interface Button extends MenuEntry {
}
