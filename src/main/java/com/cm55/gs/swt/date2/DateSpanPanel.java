/*
 * Edits a MonthDaySpan with two MonthDayPanel children and a label that shows how many days the
 * range covers. The nested dialog shows the panel alone for editing. getSpan requires both ends
 * and returns null after a warning otherwise.
 */
package com.cm55.gs.swt.date2;

import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.tspan.MonthDaySpan;
import com.cm55.gs.swt.dialog2.MonthDayPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.MonthDay;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class DateSpanPanel extends BasePanel {

  public static class DateSpanDialog extends BaseEditorDialog<DateSpanPanel, MonthDaySpan> {


    public DateSpanDialog(Control parentControl, String title) {
      super(parentControl, title, new DateSpanPanel(title));
      skipBounds = true;
      getShell().pack();
    }

    @Override
    protected void setInput(MonthDaySpan span) {
      panel.setSpan(span);
    }

    @Override
    protected MonthDaySpan getOutput() {
      return panel.getSpan();
    }    
  }
  
  protected MonthDayPanel startPanel;
  protected MonthDayPanel endPanel;
  
  /**
   * Bound by name to the SpacerItem "daysLabel" below the two pickers.
   */
  @Bound public Label daysLabel;
  
  public DateSpanPanel(String title) {
    addChildren(startPanel = new MonthDayPanel());
    addChildren(endPanel = new MonthDayPanel());
    
    panelItem = new FormItem(
      this,
      new LabeledItem(
        null, 
        title, 
          new ItemList(
            new ItemGroup(startPanel.getPanelItem(), endPanel.getPanelItem()),
            new SpacerItem("daysLabel", "")          
          )
      )
    );
  }
  
  @Override
  protected void initialize() {
    startPanel.addWeakListener(MonthDayPanel.MonthDayChangeEvent.class, this, "changed");
    endPanel.addWeakListener(MonthDayPanel.MonthDayChangeEvent.class, this, "changed");
    
  }
  
  @EventHandler 
  protected void changed() {
    MonthDay start = startPanel.getMonthDay();
    MonthDay end = endPanel.getMonthDay();
    if (start == null || end == null) return;
    
    daysLabel.setText("選択日数：" + new MonthDaySpan(start, end).getDayCount() + " 日間");
  }
  
  /**
   * A null span leaves both pickers as they are.
   */
  public void setSpan(MonthDaySpan span) {
    if (span == null) return;
    startPanel.setMonthDay(span.getStart());
    endPanel.setMonthDay(span.getEnd());
  }
 
  /**
   * Both ends are always required here, and there is no SpanType level.
   */
  public MonthDaySpan getSpan() {    
    MonthDay start = startPanel.getMonthDay();
    MonthDay end = endPanel.getMonthDay();
    
    if (start == null || end == null) {
      MessageDialogs.showWarning(getShell(), "範囲を指定する必要があります");
      return null;
    }
    
    return new MonthDaySpan(start, end);
  }
  
}
