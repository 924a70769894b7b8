/*
 * Combines a "none" check box, a date button with its label, and an embedded TimePanel into one
 * timestamp input. theDate decides whether a value exists. When it is null the timestamp is null
 * and the time panel is disabled; when it is set the timestamp is theDate plus selectedTime.
 * Picking a date or a time, or checking "none", fires a DateTimeChangeEvent holding the resulting
 * timestamp.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.ETime;
import com.cm55.util.ETimestamp;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 
 * 日付＋時刻入力コントロール
 * 
 *
 */
public class DateTimePanel extends BasePanel {

  /**
   * Snapshots the owner and the timestamp at construction; the timestamp is null when no date is
   * chosen.
   */
  public class DateTimeChangeEvent {
    
    public final DateTimePanel owner;
    
    public final ETimestamp timestamp;
    
    DateTimeChangeEvent() { 
      owner = DateTimePanel.this;
      if (theDate == null) {
        timestamp = null;
      } else {
        timestamp = new ETimestamp(theDate, selectedTime); 
      }
    }
  }
  
  protected EDate theDate;
  
  /**
   * Defaults to midnight and keeps its last value when the date is cleared, so picking a date
   * again reuses it.
   */
  protected ETime selectedTime = new ETime(0,0,0);

  @Bound
  public Button noneCheck;
     
  @Bound
  public Label2 dateLabel;
  
  private TimePanel timePanel;
  
  public DateTimePanel() {
    // The time panel is made without its own none box because this panel supplies one. It is
    // registered as a child before its item is placed in the layout.
    addChildren(timePanel = new TimePanel(false));
    this.panelItem =  new FormItem(this, new Layouts.CompositeItemBuilder(
        new ButtonItem2("noneCheck", "指定無し", "checkChanged"),
        new Layouts.CompositeItemBuilder(
            new ButtonItem(null, "日付選択", "selectDate"),
            new LabelItem("dateLabel", "                "),
            timePanel.getPanelItem()),null
            ));
  }
  
  @Override
  protected void initialize() {
    // Starts empty, with none checked and the time panel disabled until a date exists.
    noneCheck.setSelection(true);
    timePanel.setTime(new ETime(0,0,0));
    timePanel.setEnabled(false);
    timePanel.addListener(TimePanel.TimeChangeEvent.class, this, "timeChanged");
  }
    
  public void setTimestamp(ETimestamp timestamp) {
    theDate = timestamp == null ? null : timestamp.getDate();
    // A null timestamp clears only the date; selectedTime keeps its previous value.
    if (timestamp != null) selectedTime = timestamp.getTime();
    if (timestamp == null) {
      noneCheck.setSelection(true);
      timePanel.setEnabled(false);
      dateLabel.setText("");
    } else {
      noneCheck.setSelection(false);
      timePanel.setEnabled(true);
      timePanel.setTime(selectedTime);
      dateLabel.setText(theDate.toString());
    }
  }
  
  public ETimestamp getTimestamp() {
    if (theDate == null) return null;
    return new ETimestamp(theDate, selectedTime);
  }
  
  @EventHandler
  public void checkChanged(SelectionEvent e) {
    // Unchecking is reverted, so the box can only clear the value; a value comes back only through
    // selectDate.
    if (!noneCheck.getSelection()) {
      noneCheck.setSelection(true);
      return;
    }
    theDate = null;
    dateLabel.setText("");
    timePanel.setEnabled(false);
    dispatch(new DateTimeChangeEvent());
  }
  
  @EventHandler
  public void selectDate(SelectionEvent e) {
    EDate newDate = DatePicker.pickDate(noneCheck, DatePicker.Range.DONTCARE, theDate);
    // A null result from the picker leaves everything unchanged and fires nothing.
    if (newDate == null) return;
    theDate = newDate;
    dateLabel.setText(theDate.toString());
    noneCheck.setSelection(false);
    timePanel.setEnabled(true);
    dispatch(new DateTimeChangeEvent());

  }

  @EventHandler
  public void timeChanged(TimePanel.TimeChangeEvent e) {
    selectedTime = e.time;
    dispatch(new DateTimeChangeEvent());
  }

}
