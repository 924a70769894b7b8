/*
 * Lists HRI placement codes in two parallel ranges, 0 to 3 and 0x30 to 0x33.
 */
package com.cm55.escpos;

/**
 * HRI印字位置。
 *
 */
public enum HriPosition {
	
	NONE_0(0),
	UPPER_1(1),
	LOWER_2(2),
	BOTH_3(3),
	NONE_48(0x30),
	UPPER_49(0x31),
	LOWER_50(0x32),
	BOTH_51(0x33);

	public final int value;
	
	private HriPosition(int value) {
		this.value = value;
	}
	
	/**
	 * Linear scan that returns null for any byte outside both ranges.
	 */
	public static HriPosition forValue(int value) {
		for (HriPosition anus: values()) {
			if (anus.value == value) return anus;
		}
		return null;
	}
	
}
