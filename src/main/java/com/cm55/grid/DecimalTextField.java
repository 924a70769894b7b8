/*
 * Integer field that holds a fixed-point value: the stored int equals the displayed number scaled
 * by ten to the power decimalPlaces. Keystroke checks allow at most one leading minus sign, one
 * period and decimalPlaces digits after the period.
 */
package com.cm55.grid;

import java.text.DecimalFormat;

/**
 * 小数点の入力を許可するIntegerテキスト
 *
 */
public class DecimalTextField extends IntegerField {

	/**
	 * Number of digits after the period. With 1, the text 12.3 corresponds to the int 123.
	 */
	protected int decimalPlaces =1;

	@Override
	protected boolean isValidInsertion(final String string, final int position, final char character) {
		final boolean hyphen = string.indexOf('-') >= 0;
		final int period = string.indexOf('.');

		// A minus sign is accepted only at position 0, and only when the text has none yet.
		if (character == '-') {
			if (position == 0 && !hyphen) return true; // マイナスは先頭で一個のみ
		} else if (character == '.') {
			// 小数点は一個のみだが、マイナスがついている場合は先頭で許さない。
			if (period < 0 && (!hyphen || position > 0) && string.length() - position <= decimalPlaces) return true;
		} else if ('0' <= character && character <= '9') {
			// A digit after the period is accepted only while fewer than decimalPlaces digits
			// follow it. A digit elsewhere may not go in front of a leading minus sign.
			if (period >= 0 && period < position) {
				if (string.length() - period - 1 < decimalPlaces) return true;
			} else {
				if (position > 0 || !hyphen) return true;
			}
		}
		return false;

	}

	private static final DecimalFormat decimalFormat = new DecimalFormat("#.#");

	@Override
	public void setInt(final int value) {
		// Programmatic text skips the insertion checks. The finally block resets the flag even
		// after the early return.
		suppressVerify =true;
		try {
			if (value == 0 && emptyAsZero) {
				setText("");
				return;
			}

			double dvalue = value;
			// The value is divided by ten once per decimal place; for example, 123 with one place
			// becomes 12.3.
			for (int i=0; i<decimalPlaces; i++) dvalue = dvalue / 10.0;

			final String s = decimalFormat.format(dvalue);
			setText(s);
		} finally {
			suppressVerify = false;
		}
	}

	@Override
	public int getInt() {
		final String s = getText().trim();
		if (emptyAsZero && s.length() == 0) return 0;

		// The text is parsed and scaled back, and rounding removes floating-point error: 12.3
		// becomes 123.0 and then 123. Non-numeric text throws NumberFormatException.
		double dvalue = Double.parseDouble(s);
		for (int i=0; i<decimalPlaces; i++) dvalue *= 10.0;

		return (int)Math.round(dvalue);
	}

}
