/*
 * Two spinners select a year and a month, and each change fires a YearChangeEvent or
 * MonthChangeEvent carrying that spinner's new value. initialize sets both spinners to today's
 * year and month. Callers read the result as a YearMonth, or as a DateSpan covering the whole
 * month.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.YearMonth;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Spinner;

public class YearMonthSelector extends BasePanel {

  @Bound
  public Spinner yearSpinner;
  
  @Bound
  public Spinner monthSpinner;
  
  public YearMonthSelector() {
    this.panelItem = new FormItem(this, new ItemGroup(new Item[] {
        new LabelItem(null, "  年指定"),
        new SpinnerItem("yearSpinner", "yearChanged"),
        new LabelItem(null, "  月指定"),
        new SpinnerItem("monthSpinner", "monthChanged")}));
  }

  /**
   * ウインドウ開時の処理 
   */
  @Override
  protected void initialize() {
    EDate today = new EDate();
    // The maximum is raised before the selection is set because an SWT Spinner clamps its
    // selection to the current maximum, which defaults to 100. In the other order the year would
    // be cut to 100.
    yearSpinner.setMaximum(3000);
    yearSpinner.setSelection(today.getYear());
    monthSpinner.setSelection(today.getMonth());
    monthSpinner.setMinimum(1);
    monthSpinner.setMaximum(12);
  }
  
  public void setYearMonth(YearMonth month) {
	  yearSpinner.setSelection(month.getYear());
	  monthSpinner.setSelection(month.getMonth());
  }
  
  @Override
  protected void applyEnabled() {
    // Pushes the enabled flag to both spinners before the base class applies it.
    yearSpinner.setEnabled(enabled);
    monthSpinner.setEnabled(enabled);
    super.applyEnabled();
  }
  
  public class YearMonthEvent {
    
  }
  
  public class YearChangeEvent extends YearMonthEvent {
    public int year;
    private YearChangeEvent(int year) {
      this.year = year;
    }
  }
   
  public class MonthChangeEvent extends YearMonthEvent {
    public int month;
    private MonthChangeEvent(int month) {
      this.month = month;
    }
  }
  
  @EventHandler
  public void yearChanged(SelectionEvent e) {
    dispatch(new YearChangeEvent(getYear()));
  }
  
  @EventHandler
  public void monthChanged(SelectionEvent e) {
    dispatch(new MonthChangeEvent(getMonth()));
  }
  
  /**
   * Values are read live from the spinners rather than cached, so events and spans always reflect
   * what is shown.
   */
  public int getYear() { return yearSpinner.getSelection(); }
  
  public int getMonth() { return monthSpinner.getSelection(); }

  public YearMonth toYearMonth() {
    return new YearMonth(getYear(), getMonth());
  }
  
  /**
   * Start is day 1 of the chosen month, and end adds one month to it and steps back one day. Month
   * 4 gives day 1 to day 30, and month 2 of a leap year gives day 1 to day 29.
   */
  public DateSpan toDateSpan() {
    EDate start = new EDate(getYear(), getMonth(), 1);
    // The end date is built from a clone, so start is not shared with end.
    EDate end = (EDate) start.clone();
    end = end.plusMonths(1);
    end = end.plusDays(-1);
    return new DateSpan(start, end);
  }
  
}
