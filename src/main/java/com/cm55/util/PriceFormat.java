/*
 * Formats amounts with thousands grouping and turns zero into an empty string.
 */
package com.cm55.util;

import java.text.DecimalFormat;

/**
 * 金額フォーマット
 */
public class PriceFormat {

	private static final Logger log = LoggerFactory.getLogger(PriceFormat.class);

	public static final DecimalFormat formatter = new DecimalFormat("###,###");

	public static String toString(long price) {
		if (price==0) return "";
		boolean minus = price<0;
		String result = formatter.format(Math.abs(price));		
		if (log.isTraceEnabled()) log.trace("toString:"+result);
		if (minus) return "\u25B2"+result;
		return result;
	}

	public static String formatWithSign(char minusSign, long price) {
		if (price==0) return "";
		boolean minus = price < 0;
		String result = formatter.format(Math.abs(price));
		// Puts the given sign before a backslash mark; for example, '-' and -500 give -\500.
		if (minus) return minusSign+"\\"+result;
		return "\\"+result;
	}
}
