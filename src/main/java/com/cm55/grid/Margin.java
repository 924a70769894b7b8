/*
 * Width and height pair used as a margin. The shared constants have public non-final fields, so
 * they must not be modified.
 */
package com.cm55.grid;

public class Margin {
	public int width;
	public int height;
	public Margin(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public static final Margin ZERO_MARGIN = new Margin(0,0);
	public static final Margin SMALL_MARGIN = new Margin(5,5);
}
