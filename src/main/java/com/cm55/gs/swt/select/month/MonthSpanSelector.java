/*
 * Month-span dialog that also refuses a span longer than a given number of months: OK with a
 * longer span shows an error and keeps the dialog open. open returns the chosen span, or null
 * when cancelled.
 */
package com.cm55.gs.swt.select.month;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.date2.MonthSpanPanel.MonthSpanDialog;

import org.eclipse.swt.widgets.Control;

/**
 * 最大月数を指定できる月範囲選択ダイアログ
 */
public class MonthSpanSelector extends MonthSpanDialog {

  /** 最大月数。0なら制限なし */
  private int maxMonths;

  public MonthSpanSelector(Control parentControl, SpanType spanLevel) {
    super(parentControl, spanLevel);
  }

  public MonthSpanSelector setMaxMonths(int maxMonths) {
    this.maxMonths = maxMonths;
    return this;
  }

  public MonthSpan open(Session session, MonthSpan input) {
    return executeWith(session, input);
  }

  @Override
  protected MonthSpan getOutput() {
    MonthSpan span = super.getOutput();
    if (span == null || maxMonths <= 0) return span;
    if (span.getStart() != null && span.getEnd() != null
        && span.getStart().monthsUntil(span.getEnd()) + 1 > maxMonths) {
      MessageDialogs.showError(getShell(), "指定できるのは" + maxMonths + "ヶ月までです");
      return null;
    }
    return span;
  }
}
