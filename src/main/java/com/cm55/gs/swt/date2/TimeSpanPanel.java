/*
 * Edits a TimeSpan with start and end TimePanel children. getSpan checks the fields against the
 * SpanType level and the order of the times. On failure it shows a warning and returns null. The
 * nested dialog hosts the panel on its own.
 */
package com.cm55.gs.swt.date2;

import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.db.tspan.TimeSpan;
import com.cm55.gs.swt.dialog2.TimePanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.ETime;

import org.eclipse.swt.widgets.Control;

public class TimeSpanPanel extends BasePanel {

  protected SpanType level;

  protected TimePanel startPanel;
  protected TimePanel endPanel;

  public TimeSpanPanel(SpanType level) {
    this.level = level;

    addChildren(startPanel = new TimePanel());
    addChildren(endPanel = new TimePanel());

    panelItem = new FormItem(
      this,
      new LabeledItem(
          null,
          "時刻範囲",
          new ItemGroup(startPanel.getPanelItem(), endPanel.getPanelItem())
      )
    );
  }

  @Override
  protected void initialize() {}

  /**
   * A null span leaves both time fields unchanged.
   */
  public void setSpan(TimeSpan span) {
    if (span == null) return;
    startPanel.setTime(span.getStart());
    endPanel.setTime(span.getEnd());
  }

  protected TimeSpan getSpan() {
    ETime start = startPanel.getTime();
    ETime end = endPanel.getTime();

    switch (level) {
      // BOTH falls through into the SINGLE check, which then passes because both times are
      // present.
      case BOTH: {
        if (start == null || end == null) {
          MessageDialogs.showWarning(getShell(), "両方とも指定する必要があります");
          return null;
        }
      }
      case SINGLE: {
        if (start == null && end == null) {
          MessageDialogs.showWarning(getShell(), "どちらか一方の指定が必要です");
          return null;
        }
      }
    }

    // The order check only runs when both ends are given, so open-ended spans always pass. Equal
    // times are rejected as a zero-length range, as well as reversed ones.
    if (start != null && end != null && start.compareTo(end) >= 0) {
      MessageDialogs.showWarning(getShell(), "開始・終了時刻順序が逆か、範囲が０です");
      return null;
    }

    return new TimeSpan(start, end);
  }

  /**
   * The shell is packed to the panel's size after construction.
   */
  public static class TimeSpanDialog extends BaseEditorDialog<TimeSpanPanel, TimeSpan> {
    public TimeSpanDialog(Control parentControl, SpanType level) {
      super(parentControl, "時刻範囲", new TimeSpanPanel(level));
      skipBounds = true;
      getShell().pack();
    }

    @Override
    protected void setInput(TimeSpan input) {
      panel.setSpan(input);
    }

    @Override
    protected TimeSpan getOutput() {
      return panel.getSpan();
    }
  }
}
