/*
 * Image data that windows and text items show; the toolkit decodes it into its own image type.
 */
package com.cm55.ui;

public interface Picture {
}
