/*
 * Pair of vertical and horizontal alignment codes, with the usual combinations predefined as
 * constants. The private constructor means these constants are the only instances.
 */
package com.cm55.grid;

public class Alignment {

	/**
	 * Horizontal codes. CENTER also serves as the vertical middle.
	 */
	public static final int CENTER=0, LEFT=1, RIGHT=2;
	/**
	 * The vertical codes reuse the horizontal numbers (TOP equals LEFT, BOTTOM equals RIGHT), so a
	 * value has meaning only together with the field that holds it. FILL is used on both axes.
	 */
	public static final int TOP=1, BOTTOM=2, FILL=3;

	public int horizontal, vertical;
	/**
	 * Takes the vertical code first and then the horizontal one, and the constant names follow the
	 * same vertical-first order.
	 */
	private Alignment(int vertical, int horizontal) {
		this.vertical = vertical;
		this.horizontal = horizontal;
	}

	public static final Alignment TOP_CENTER = new Alignment(TOP, CENTER);
	public static final Alignment TOP_FILL = new Alignment(TOP, FILL);
	public static final Alignment TOP_LEFT = new Alignment(TOP, LEFT);
	public static final Alignment MIDDLE_RIGHT = new Alignment(CENTER, RIGHT);
	public static final Alignment MIDDLE_CENTER = new Alignment(CENTER, CENTER);
	public static final Alignment MIDDLE_FILL = new Alignment(CENTER, FILL);
	public static final Alignment BOTTOM_CENTER = new Alignment(BOTTOM, CENTER);
	public static final Alignment BOTTOM_FILL = new Alignment(BOTTOM, FILL);
	public static final Alignment BOTTOM_LEFT = new Alignment(BOTTOM, LEFT);
	public static final Alignment BOTTOM_RIGHT = new Alignment(BOTTOM, RIGHT);
	public static final Alignment MIDDLE_LEFT = new Alignment(CENTER, LEFT);
	public static final Alignment FILL_CENTER = new Alignment(FILL, CENTER);

}
