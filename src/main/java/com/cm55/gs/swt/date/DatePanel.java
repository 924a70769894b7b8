/*
 * Shows one selected date with buttons that step it back a day, forward a day, or jump to a date
 * picked from a calendar, never moving it past today. initialize sets the date to today and
 * disables the forward button. Each handler then updates currentDate, enables or disables that
 * button, and calls dateChanged. dateChanged refreshes the label and dispatches a DateChangedEvent
 * to listeners.
 */
package com.cm55.gs.swt.date;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import java.text.Format;
import java.text.SimpleDateFormat;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 年月日パネル
 *
 */
public class DatePanel extends BasePanel {

  private static final Log log = LogFactory.getLog(DatePanel.class);

  @Bound public Label2 dateLabel;

  @Bound public Button prevButton;
  @Bound public Button nextButton;
  @Bound public Button specButton;

  /**
   * The date being shown. The handlers keep it on or before today, and they keep nextButton
   * disabled exactly when it equals today.
   */
  protected EDate currentDate;

  /**
   * コンストラクタ
   */
  public DatePanel(boolean nullableDate) {
    Item buttons = new ItemGroup(new Item[] {
      new ButtonItem("prevButton", "前日","prevDate"),
      new ButtonItem("nextButton", "翌日","nextDate"),
      new ButtonItem("specButton", "指定","specDate")
      });
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(null,
      new LabelItem("dateLabel", ""), buttons
    ));
  }

  @Override
  protected void initialize() {
    // Starts on today, so stepping forward is disabled from the start.
    currentDate = new EDate();
    dateLabel.setText(currentDate.format(dateFormat));
    nextButton.setEnabled(false);
  }

  private final void noOp() {}

  @EventHandler public void prevDate(SelectionEvent e) {
    // Going back one day always leaves a later day to step forward to, so the next button is
    // re-enabled.
    currentDate = currentDate.plusDays(-1);
    nextButton.setEnabled(true);
    dateChanged();
  }

  @EventHandler public void nextDate(SelectionEvent e) {
    currentDate = currentDate.plusDays(1);
    // Once the step reaches today, further forward steps are blocked.
    if (currentDate.equals(new EDate())) nextButton.setEnabled(false);
    dateChanged();
  }

  @EventHandler public void specDate(SelectionEvent e) {
    var today = new EDate();
    EDate result = DatePicker.pickDate(specButton,DatePicker.Range.DONTCARE,currentDate);
    if (result == null) return;
    // A cancelled picker (null) or a future date leaves the current date and the button states
    // unchanged.
    if (result.compareTo(today) > 0) return;
    currentDate = result;
    if (currentDate.compareTo(today) == 0) {
      nextButton.setEnabled(false);
    } else {
      nextButton.setEnabled(true);
    }
    dateChanged();
  }

  protected void dateChanged() {
    dateLabel.setText(currentDate.format(dateFormat));
    dispatch(new DateChangedEvent(currentDate));
  }

  public EDate getDate() {
    return currentDate;
  }

  /**
   * Only updates the label. It dispatches no DateChangedEvent and leaves nextButton as it is. The
   * assertion requires d to be no later than today.
   */
  public void setDate(EDate d) {
    var today = new EDate();
    assert(d.compareTo(today) <= 0);
    currentDate = d;
    dateLabel.setText(currentDate.format(dateFormat));
  }

  private static final Format dateFormat = new SimpleDateFormat("yyyy年MM月dd日(E)");

  /** 日付が変化した事を表すイベント */
  public static class DateChangedEvent {
    private DateChangedEvent(EDate date) {
      this.date = date;
    }

    public final EDate date;
  }
}
