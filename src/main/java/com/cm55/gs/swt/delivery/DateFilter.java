/*
 * A date filter panel with two buttons. The set button opens a date picker, checks the picked date
 * with isDateAllowed, stores it in theDate, refreshes the label and dispatches a DateChangeEvent
 * to listeners. The clear button sets theDate to null and dispatches the same event. Subclasses
 * supply the allowed-date rule and the label text; by default any date is allowed and the label is
 * empty.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Label2;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventBus;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class DateFilter extends EventBus {

  @Bound public Item panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
      new ItemGroup(
          new ButtonItem("onButton", "指定", "on"),
          new ButtonItem("offButton", "無し", "off")          
      ),
      new LabelItem("label", ""), null
      
  ));

  // ラベル
  @Bound public Label2 label;
  
  // 指定された日付、あるいはnull
  @Bound public EDate theDate;
  
  @Bound public Button onButton;
  @Bound public Button offButton;
  
  /**
   * Meant to be called by the owning panel once the widgets are bound; it also disables the clear
   * button.
   */
  public void updateLabel() {
      label.setText(getLabel());
      offButton.setEnabled(false);
  }
  
  @EventHandler public void on(SelectionEvent e) {
      
      // 日付選択
      EDate newDate = DatePicker.pickDate(label, DatePicker.Range.DONTCARE);
      // A null result means the picker was cancelled, so the date, the label and the listeners are
      // left untouched.
      if (newDate == null) return;
      
      if (!isDateAllowed(newDate)) {
          MessageDialogs.showWarning(onButton, "この日付は指定できません");
          return;
      }
      theDate = newDate;
      label.setText(getLabel());

      // theDate is already updated here, so listeners that read the filter's theDate see the new
      // value.
      fireDateChanged();
      
      offButton.setEnabled(true);
  }
  
  @EventHandler public void off(SelectionEvent e) {
      theDate = null;
      label.setText(getLabel());

      fireDateChanged();
      offButton.setEnabled(false);
  }

  protected boolean isDateAllowed(EDate date) {
      return true;
  }
  
  protected String getLabel() {
      return "";
  }
  
  protected void fireDateChanged() {
      dispatch(new DateChangeEvent(theDate));
  }
  
  /**
   * The date is null when the filter has been cleared.
   */
  public static class DateChangeEvent {
      public EDate date;
      protected DateChangeEvent(EDate date) {this.date = date;}
  }
}
