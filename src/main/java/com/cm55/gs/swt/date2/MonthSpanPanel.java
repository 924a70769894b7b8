/*
 * Lets the user pick a month range with two MonthSelector children, one for the start and one for
 * the end, and turns the pair into a MonthSpan. The SpanType given at construction decides the
 * checks in getSpan. SINGLE needs at least one month and BOTH needs both. With BOTH, a month
 * chosen in one selector is also copied into the other if that one is empty. Every selector change
 * fires a ChangedEvent, and MonthSpanDialog wraps the panel in an editor dialog that goes through
 * setSpan and getSpan.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.swt.dialog2.MonthSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.EventHandler;
import com.cm55.util.YearMonth;

import org.eclipse.swt.widgets.Control;

public class MonthSpanPanel extends BasePanel {

  protected SpanType spanLevel;

  protected MonthSelector startMonth;

  protected MonthSelector endMonth;

  /**
   * Passed to both selectors' setMonthsAhead. It is read only in initialize, so setMonthCount must
   * be called before initialization to have any effect.
   */
  private int monthCount;

  public MonthSpanPanel(SpanType level) {
    this(level, null);
  }

  public MonthSpanPanel(SpanType level, String title) {
    this.spanLevel = level;

    addChildren(startMonth = new MonthSelector());
    addChildren(endMonth = new MonthSelector());
    // The two selectors sit side by side in one group, and a non-null title wraps the group in a
    // label.
    Item monthSpanItem = new ItemGroup(startMonth.getPanelItem(), endMonth.getPanelItem());
    if (title != null)
      monthSpanItem = new LabeledItem(null, title, monthSpanItem);

    panelItem = new FormItem(this, monthSpanItem);
  }

  public void setMonthCount(int monthCount) {
    this.monthCount = monthCount;
  }

  @Override
  protected void initialize() {
    startMonth.setMonthsAhead(monthCount);
    endMonth.setMonthsAhead(monthCount);
    startMonth.addListener(MonthSelector.MonthChange.class, this, "monthChanged");
    endMonth.addListener(MonthSelector.MonthChange.class, this, "monthChanged");
  }

  @EventHandler
  protected void monthChanged(MonthSelector.MonthChange evt) {
    // The finally block fires ChangedEvent at every level, including the early return for levels
    // other than BOTH.
    try {
      if (this.spanLevel != SpanType.BOTH)
        return;
      // 片方だけが指定されたら、もう片方にも同じ月を入れる
      if (evt.owner == startMonth) {
        if (endMonth.getSelectedMonth() == null)
          endMonth.setSelectedMonth(evt.month);
      } else if (evt.owner == endMonth) {
        if (startMonth.getSelectedMonth() == null)
          startMonth.setSelectedMonth(evt.month);
      }
    } finally {
      dispatch(new ChangedEvent());
    }
  }

  public void setSpan(MonthSpan span) {
    if (span == null) {
      startMonth.setSelectedMonth((YearMonth) null);
      endMonth.setSelectedMonth((YearMonth) null);
      return;
    }
    startMonth.setSelectedMonth(span.getStart());
    endMonth.setSelectedMonth(span.getEnd());
  }

  public MonthSpan getSpan() {
    YearMonth start = startMonth.getSelectedMonth();
    YearMonth end = endMonth.getSelectedMonth();
    // Levels other than SINGLE and BOTH skip both checks here, so both months may still be null.
    switch (this.spanLevel) {
      case SINGLE:
        if (start == null && end == null) {
          MessageDialogs.showWarning(getShell(), "どちらか一方の指定が必要です");
          return null;
        }
        break;
      case BOTH:
        if (start == null || end == null) {
          MessageDialogs.showWarning(getShell(), "両方とも指定する必要があります");
          return null;
        }
    }
    // Any exception from the MonthSpan constructor is reported as a reversed range, for example a
    // start month later than the end month, and the caller gets null.
    try {
      return new MonthSpan(start, end);
    } catch (Exception e) {
      MessageDialogs.showWarning(getShell(), "開始・終了範囲が逆です");
      return null;
    }
  }

  public static class MonthSpanDialog extends BasePanel.BaseEditorDialog<MonthSpanPanel, MonthSpan> {

    public MonthSpanDialog(Control parentControl, SpanType spanLevel) {
      super(parentControl, "月範囲", new MonthSpanPanel(spanLevel, "月範囲"));
      // Bounds are skipped and the shell is packed, so the dialog takes the size of its contents.
      skipBounds = true;
      getShell().pack();
    }
    
    public MonthSpanDialog setMonthCount(int monthCount) {
      panel.setMonthCount(monthCount);
      return this;
    }

    @Override
    protected void setInput(MonthSpan span) {
      panel.setSpan(span);
    }

    @Override
    protected MonthSpan getOutput() {
      return panel.getSpan();
    }
  }

  public class ChangedEvent {}
}
