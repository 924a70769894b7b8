/*
 * Places a DateSpanPanel2 date range above a TimeSpanListPanel list of time spans and converts
 * between them and a DateAndTimes. The date part gets dateLevel and the time part gets timeLevel.
 * Builder is the editor dialog that passes its input to setDateAndTimes and takes its output from
 * getDateAndTimes.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.DateAndTimes;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.db.tspan.TimeSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.FormItem;

import org.eclipse.swt.widgets.Control;

/**
 * 日付と時間範囲
 *
 */
public class DateRangeDialog extends BasePanel {

  public static class Builder extends BaseEditorDialog<DateRangeDialog, DateAndTimes> {

    public Builder(Control parentControl, SpanType spanLevel, SpanType timeLevel) {
      super(parentControl, "日付・時刻設定", new DateRangeDialog(spanLevel, timeLevel));
    }

    @Override
    protected void setInput(DateAndTimes dateAndTimes) {
      panel.setDateAndTimes(dateAndTimes);
    }

    @Override
    protected DateAndTimes getOutput() {
      return panel.getDateAndTimes();
    }
  }


  /**
   * Holds the last value passed to setDateAndTimes. getDateAndTimes builds its result from the
   * child panels and never reads this field.
   */
  protected DateAndTimes dateAndTimes;

  protected DateSpanPanel2 datePanel;

  protected TimeSpanListPanel timePanel;

  public DateRangeDialog(SpanType dateLevel, SpanType timeLevel) {

    addChildren(datePanel = new DateSpanPanel2(dateLevel, "日付範囲"));
    addChildren(timePanel = new TimeSpanListPanel(timeLevel));

    this.panelItem = new FormItem(this, new Layouts.ColumnLayout(datePanel.getPanelItem(),  timePanel.getPanelItem(), null));
  }

  @Override
  protected void initialize() {}

  protected void setDateAndTimes(DateAndTimes dateAndTimes) {
    this.dateAndTimes = dateAndTimes;
    // A null value clears both child panels.
    if (dateAndTimes == null) {
      datePanel.setSpan(null);
    }  else {
      datePanel.setSpan(dateAndTimes.getDateSpan());
    }

    if (dateAndTimes == null) {
      timePanel.setSpans((TimeSpan.Array)null);
    } else {
      timePanel.setSpans(dateAndTimes.getTimeSpans());
    }
  }

  protected DateAndTimes getDateAndTimes() {

    // Checking stops at the first part that yields null, so the time list is not checked while the
    // date range is unusable.
    DateSpan dateSpan = datePanel.getSpan();
    if (dateSpan == null) return null;

    TimeSpan.Array array = timePanel.getSpans();
    if (array == null) return null;

    return new DateAndTimes(dateSpan, array);
  }

}
