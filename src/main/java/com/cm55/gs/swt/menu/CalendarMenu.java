/*
 * Month-and-day menu built from a fixed two-level tree: twelve month nodes, each holding one
 * DayItem per day up to MonthDay.daysInMonth. The filter accepts only DayItem objects, so months
 * become cascades and days become selectable items.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.util.MonthDay;

import org.eclipse.swt.widgets.Shell;

/**
 * 月日を選択するメニューである。年は考えない。
 */
public class CalendarMenu extends TreeMenu<CalendarMenu.DayItem> {

  public CalendarMenu(Shell shell) {
    super(shell);
    TreeNodeWrapper root = new TreeNodeWrapper("");
    for (int month = 1; month <= 12; month++) {
      TreeNodeWrapper monthNode = new TreeNodeWrapper(""+month+"月");
      root.addChild(monthNode);

      for (int day = 1; day <= MonthDay.daysInMonth(month); day++) {
        monthNode.addChild(new TreeNodeWrapper(new DayItem(month, day)));
      }
    }
    populate(root, new TreeNodeWrapper.Filter(){
      @Override
      public boolean accept(Object object) {
        return object instanceof DayItem;
      }      
    }, false);
  }

  /**
   * A DayItem shows only its day number because its month is the enclosing cascade; date holds the
   * MonthDay that is returned.
   */
  public static class DayItem {
    public MonthDay date;
    private DayItem(int month, int day) {
      this.date = new MonthDay(month, day);
    }
    @Override
    public String toString() {
      return date.getDay()+"日";
    }
  }

}
