/*
 * Edits a Day made of one date, chosen through DatePicker, and a list of time spans edited by a
 * child TimeSpanListPanel. The date is kept in the date field and shown in dateLabel. setDay fills
 * both parts, and getDay checks them and builds a new Day. DateTimeDialog wraps the panel as an
 * editor whose input and output are a Day.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.Day;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.db.tspan.TimeSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EDate;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 日付と時間範囲(複数)
 *
 */
public class DateTimePanel extends BasePanel {

  public static class DateTimeDialog extends BaseEditorDialog<DateTimePanel, Day> {

    public DateTimeDialog(Control parentControl, SpanType spanLevel) {
      super(parentControl, "日付と時刻範囲設定", new DateTimePanel(spanLevel));
      // Bounds are skipped and the shell is packed to fit its contents.
      skipBounds = true;
      getShell().pack();
    }

    @Override
    protected void setInput(Day input) {
      panel.setDay(input);
    }

    @Override
    protected Day getOutput() {
      return panel.getDay();
    }
  }


  protected SpanType spanLevel;

  protected EDate date;

  @Bound
  public Label2 dateLabel;

  protected TimeSpanListPanel timePanel;

  public DateTimePanel(SpanType spanLevel) {
    addChildren(timePanel = new TimeSpanListPanel(spanLevel));

    Item dateItem = new LabeledItem(null, "日付設定", new Layouts.CompositeItemBuilder(
        new ButtonItem(null, "設定", "setDate"),
        // 必要な長さの文字列を入れないとレイアウトされない
        new LabelItem("dateLabel", "　　　　　　　　　　　　　　　　　　　　"),
        null
        ));
    Item timeItem = new LabeledItem(null, "時刻設定", timePanel.getPanelItem());

    this.panelItem = new FormItem(this, new Layouts.ColumnLayout(dateItem, timeItem, null));
  }

  @Override
  protected void initialize() {}


  public void setDay(Day day) {
    // A null day clears the date and gives the time list an empty array.
    if (day == null) {
      date = null;
      dateLabel.setText("");
      timePanel.setSpans(new TimeSpan.Array());
      return;
    }
    date = day.getDate();
    dateLabel.setText(day.getDate().toString());
    timePanel.setSpans(day.getTimeSpans());
  }

  public void setDate(SelectionEvent evt) {
    // The current date seeds the picker, and a null result leaves both date and label unchanged.
    EDate resultDate = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, date);
    if (resultDate == null) return;
    date = resultDate;
    dateLabel.setText(date.toString());
  }

  public Day getDay() {
    // The date is required, while an empty time-span list is accepted.
    if (date == null) {
      MessageDialogs.showWarning(getShell(), "日付指定は必須です");
      return null;
    }

    TimeSpan.Array timeSpans = timePanel.getSpans();
    // A null here means the time list was rejected, and TimeSpanListPanel.getSpans has already
    // shown its own warning.
    if (timeSpans == null) return null;

    return new Day(date, timeSpans);
  }

}
