/*
 * Shows an IntSpan through SpanPanel. It picks new spans from an IntSpanDialog at SINGLE level, so
 * at least one end must be entered, and formats spans with the stored unit.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.SpanType;

public class IntSpanEditor extends SpanPanel<IntSpan> {

  protected String title;
  
  protected String unit;

  
  public IntSpanEditor(String title, String unit) {
    super(IntSpan.class, title);
    this.unit = unit;
    this.title = title;
  }
  
  @Override
  protected IntSpan pickSpan() {
    // Passes span so the dialog opens on the existing value.
    return new IntSpanPanel.IntSpanDialog(getShell(), SpanType.SINGLE, unit, title).edit(session, span);
  }

  @Override
  protected String formatSpan(IntSpan span) {
    return span.describeWithUnit(unit);
  }
  
}
