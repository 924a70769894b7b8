/*
 * Shows a button that opens a calendar popup and a label holding the chosen month and day. A pick
 * stores the day's date through setMonthDay, which updates the label, and then fires an empty
 * MonthDayChangeEvent. Listeners read the value back through getMonthDay.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.gs.swt.menu.CalendarMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.MonthDay;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class MonthDayPanel extends BasePanel {

  @Bound
  public Button selectButton;
  
  @Bound
  public Label2 selectLabel;
  
  protected MonthDay selectedMonthDay; 
  
  protected CalendarMenu monthDayPicker;
  
  public class MonthDayChangeEvent {
    
  }
  
  public MonthDayPanel() {
    this.panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
        new ButtonItem("selectButton", "選択", "select"),
        new LabelItem("selectLabel", "　　　　　　　　　　"),null
        ));
  }
  
  @Override
  protected void initialize() {
  }
  
  private final void doNothing() {}

  @EventHandler
  public void select(SelectionEvent e) {
    // The calendar menu is created on the first click and reused afterwards.
    if (monthDayPicker == null) {
      monthDayPicker = new CalendarMenu(getShell());
    }
    monthDayPicker.show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<CalendarMenu.DayItem>(){
      public void accept(CalendarMenu.DayItem slot) {
        // The date is stored and shown before the event fires, so listeners calling getMonthDay
        // see the new value.
        setMonthDay(slot.date);
        dispatch(new MonthDayChangeEvent());
      }
    });
  }
  
  /**
   * Fires no event; only a pick from the calendar does.
   */
  public void setMonthDay(MonthDay monthDay) {
    this.selectedMonthDay = monthDay;
    this.selectLabel.setText(monthDay.toString());
  }

  public MonthDay getMonthDay() {
    return selectedMonthDay;
  }
}
