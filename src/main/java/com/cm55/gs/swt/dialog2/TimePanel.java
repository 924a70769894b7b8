/*
 * Lets the user pick an hour, minute and second with three buttons, each opening a tree popup
 * menu, plus an optional "none" check box that clears the time. Each pick goes through
 * setTimeSlot. It merges the new field into the current selectedTime, shows the result on the
 * buttons via setTime, and then fires a TimeChangeEvent. The hour and minute trees are static and
 * shared by every instance, while the popup menus are built lazily on first use and reused.
 * Handlers and fields are bound by the name strings given to the items, so those strings must
 * match the member names.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.menu.TreeMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.ETime;
import com.cm55.util.EventHandler;

import java.util.Formatter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 
 * 時刻選択パネル
 * 
 */
public class TimePanel extends BasePanel {

  /** 時の木構造 */
  private static TreeNodeWrapper hourTree = new TreeNodeWrapper(null);
  static {
    // The root holds 24 leaf nodes carrying the Integer hours 0 to 23.
    for (int h = 0; h < 24; h++) {
      TreeNodeWrapper hourNode = new TreeNodeWrapper(new Integer(h));
      hourTree.addChild(hourNode);
    }
  }

  /** 分の木構造（10分ごとの見出しの下に各分） */
  private static TreeNodeWrapper minuteTree = new TreeNodeWrapper(null);
  static {
    // The outer loop has no update step because the inner loop advances m ten times per pass. Each
    // pass therefore adds one String heading such as "20" with the Integer children 20 to 29, six
    // headings in all.
    for (int m = 0; m < 60;) {
      TreeNodeWrapper tenthNode = new TreeNodeWrapper("" + m);
      minuteTree.addChild(tenthNode);
      for (int i = 0; i < 10; i++) {
        TreeNodeWrapper minuteNode = new TreeNodeWrapper(new Integer(m));
        tenthNode.addChild(minuteNode);
        m++;
      }
    }
  }

  protected TreeMenu<Integer> hourSelector;

  protected TreeMenu<Integer> minuteSelector;

  /**
   * Null means no time is chosen; only setTime and checkChanged change it.
   */
  protected ETime selectedTime;

  @Bound
  public Button noneCheck;

  @Bound
  public Button hourButton;

  @Bound
  public Button minuteButton;

  @Bound
  public Button secondButton;

  /**
   * Copies selectedTime when the event is created, so listeners see the value as it was when
   * fired.
   */
  public class TimeChangeEvent {
    public ETime time;

    TimeChangeEvent() {
      time = selectedTime;
    }
  }

  public TimePanel() {
    this(true);
  }

  /**
   * With noneButton false no check box item is made, so noneCheck may be null and every use of it
   * is guarded.
   */
  public TimePanel(boolean noneButton) {
    Item noneItem = null;
    if (noneButton) {
      noneItem = new ButtonItem2("noneCheck", "指定無し", "checkChanged");
    }
    this.panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(noneItem,
        new ItemGroup(new Item[] { new ButtonItem("hourButton", "   ", "hourSelect"), new ButtonItem("minuteButton", "   ", "minuteSelect"),
            new ButtonItem("secondButton", "   ", "secondSelect") }),
        null));
  }

  @Override
  protected void initialize() {
    // A new panel starts in the "none" state, matching selectedTime being null.
    if (noneCheck != null) noneCheck.setSelection(true);
  }

  private final void doNothing() {
  }

  @EventHandler
  public void hourSelect(SelectionEvent e1) {
    // The menu needs the button's shell, so it is built on the first click and kept for later
    // clicks.
    if (hourSelector == null) {
      // The filter accepts only Integer data.
      hourSelector = new TreeMenu<>(hourButton.getShell(), hourTree, new TreeNodeWrapper.Filter() {
        public boolean accept(Object data) {
          return data instanceof Integer;
        }
      });
    }
    hourSelector.show(hourButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      public void accept(Integer hour) {
        setTimeSlot(0, hour.intValue());
      }
    });
  }

  @EventHandler
  public void minuteSelect(SelectionEvent e) {
    ensureMinuteSelector();
    minuteSelector.show(minuteButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      public void accept(Integer minute) {
        setTimeSlot(1, minute.intValue());
      }
    });
  }

  @EventHandler
  public void secondSelect(SelectionEvent e) {
    // Seconds reuse the minute menu because both range over 0 to 59; only the slot passed to
    // setTimeSlot differs.
    ensureMinuteSelector();
    minuteSelector.show(secondButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      public void accept(Integer second) {
        setTimeSlot(2, second.intValue());
      }
    });
  }

  protected void ensureMinuteSelector() {
    if (minuteSelector == null) {
      minuteSelector = new TreeMenu<>(hourButton.getShell(), minuteTree, new TreeNodeWrapper.Filter() {
        public boolean accept(Object data) {
          return data instanceof Integer;
        }
      });
    }
  }

  /**
   * Slot 0 is hour, 1 is minute, and anything else is second. Unset fields start from zero.
   * Picking minute 15 with no time chosen gives 00:15:00, and picking hour 8 when 10:20:30 is
   * chosen gives 08:20:30.
   */
  protected void setTimeSlot(int slot, int value) {
    int hour = 0, minute = 0, second = 0;
    if (selectedTime != null) {
      hour = selectedTime.getHour();
      minute = selectedTime.getMinute();
      second = selectedTime.getSecond();
    }
    switch (slot) {
    case 0:
      hour = value;
      break;
    case 1:
      minute = value;
      break;
    default:
      second = value;
      break;
    }
    // setTime does not fire an event; firing here means only user picks notify listeners.
    setTime(new ETime(hour, minute, second));
    dispatch(new TimeChangeEvent());
  }

  /**
   * Null clears the button texts and checks the box; otherwise each field is shown as two digits.
   */
  public void setTime(ETime time) {
    this.selectedTime = time;
    if (time == null) {
      if (noneCheck != null) noneCheck.setSelection(true);
      hourButton.setText("");
      minuteButton.setText("");
      secondButton.setText("");
    } else {
      if (noneCheck != null) noneCheck.setSelection(false);
      hourButton.setText(formatTwoDigits(time.getHour()));
      minuteButton.setText(formatTwoDigits(time.getMinute()));
      secondButton.setText(formatTwoDigits(time.getSecond()));
    }
  }

  public ETime getTime() {
    return selectedTime;
  }

  @EventHandler
  public void checkChanged(SelectionEvent e) {
    // Unchecking is undone at once, so the box only ever turns the time off. A time comes back
    // only by picking a field, which clears the check in setTime.
    if (noneCheck != null && !noneCheck.getSelection()) {
      noneCheck.setSelection(true);
      return;
    }
    this.selectedTime = null;
    hourButton.setText("");
    minuteButton.setText("");
    secondButton.setText("");
    dispatch(new TimeChangeEvent());
  }

  public void noneSelected(SelectionEvent e) {
  }

  /**
   * Zero-pads to two digits, so 7 gives "07" and 23 stays "23".
   */
  protected String formatTwoDigits(int value) {
    Formatter f = new Formatter();
    f.format("%02d", value);
    return f.toString();
  }

}
