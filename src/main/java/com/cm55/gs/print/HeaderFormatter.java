/*
 * Expands the header template for one slot into the text for one rendered page. A % followed by t,
 * d, p or c is replaced by the render context's time, date, one-based page number or page total.
 * Any other character after % is copied as is, so %% gives %, and a lone trailing % is dropped.
 */
package com.cm55.gs.print;

import java.io.Serializable;
import java.text.Format;
import java.text.SimpleDateFormat;

/**
 * ヘッダを設定する
 *
 */
public class HeaderFormatter implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Format timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final Format dateFormat = new SimpleDateFormat("yyyy/MM/dd");

	public static HeaderFormatter DEFAULT = new HeaderFormatter();
	/**
	 * There are six slots, chosen by position; a null slot, or a position outside the array,
	 * yields no text.
	 */
	public String[] headers = new String[] {null, null, "%d %t", null, "%p / %c", null};

	protected String[] getHeaders() {
		return headers;
	}

	public String format(Table2.RenderContext ctx, int position) {
		String[] headers = getHeaders();
		if (headers == null)	return null;
		if (position < 0 || position >= headers.length)	return null;
		String s = headers[position];
		if (s == null)	return null;
		if (s.indexOf('%') < 0)	return s;
		char[] chars = s.toCharArray();
		StringBuilder buff = new StringBuilder();

		boolean escape = false;
		for (char c : chars) {
			if (escape) {
				escape = false;
				switch (c) {
				case 't':
					buff.append(ctx.timestamp.format(timeFormat));
					break;
				case 'd':
					buff.append(ctx.timestamp.format(dateFormat));
					break;
				case 'p':
					buff.append(ctx.index + 1);
					break;
				case 'c':
					buff.append(ctx.total);
					break;
				default:
					buff.append(c);
					break;
				}
			} else {
				if (c == '%')	escape = true;
				else	buff.append(c);
			}
		}
		return buff.toString();
	}

}
