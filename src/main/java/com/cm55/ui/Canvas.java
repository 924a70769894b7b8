/*
 * A drawing or progress area made by Toolkit.createCanvas.
 */
package com.cm55.ui;

public interface Canvas extends Widget {
}
