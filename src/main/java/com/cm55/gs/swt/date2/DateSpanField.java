/*
 * A span field whose picker opens a single-level DateSpanDialog seeded with the current span and
 * returns the result.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;

public class DateSpanField extends SpanPanel<DateSpan> {

	public DateSpanField(String title) {
		super(DateSpan.class, title);
	}
	
	@Override
	protected DateSpan pickSpan() {
		return new DateSpanPanel2.DateSpanDialog(getShell(), SpanType.SINGLE).edit(session, span);
	}

}
