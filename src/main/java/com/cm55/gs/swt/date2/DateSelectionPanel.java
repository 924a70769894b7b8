/*
 * Edits a DateSelection, which is a date range plus a day-type filter. The filter is either all
 * days, chosen weekdays or chosen days of the month. Two DateSelector children hold the range, and
 * a radio group picks the type. Two grids of toggle buttons hold the weekdays and the month days.
 * The weekday and month-day choices travel as a bitmask in the selection's dateDetail.
 * setSelection spreads a selection onto the widgets, and getSelection validates the widgets and
 * rebuilds a selection, returning null after a warning. The button arrays only exist once the form
 * controls are created, so both methods must run after that.
 */
package com.cm55.gs.swt.date2;

import com.cm55.grid.CustomItemDef;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.Spacing;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.swt.dialog2.DateSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class DateSelectionPanel extends BasePanel {

  protected SpanType level;
  
  protected DateSelector startPanel;  
  protected DateSelector endPanel;

  @Bound public RadioGroup dateTypeRadio;
  
  @Bound public Button[] weekButtons;
  @Bound public Button[] monthButtons;

  public DateSelectionPanel(SpanType level) {
    this.level = level;
    
    addChildren(startPanel = new DateSelector());
    addChildren(endPanel = new DateSelector());

    Item dateSpanItem = new LabeledItem(null, "日付範囲", new ItemGroup(startPanel.getPanelItem(), endPanel.getPanelItem()));
    // The radio index is treated as the SelectionType ordinal in every method, so the order of the
    // descriptions must match the enum order.
    Item dateTypeItem = new LabeledItem(null, "日付タイプ", new RadioOptions("dateTypeRadio", DateSelection.SelectionType.descriptions, "dateTypeChanged"));
    Item weekButtonsItem = new LabeledItem(null, "週日", new CustomItemDef() {
      @Override public Control createControl(DialogBuilder db, Composite parent, Object dummy) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.makeColumnsEqualWidth = true;
        layout.numColumns = 7;
        composite.setLayout(layout);
        String[] weekNames = {"日", "月", "火", "水", "木", "金", "土"};
        // Index i matches bit i of dateDetail: index 0 is Sunday and index 6 is Saturday.
        weekButtons = new Button[7];
        for (int i = 0; i < weekNames.length; i++) {
          Button button = new Button(composite, SWT.TOGGLE | SWT.CENTER);
          button.setText(weekNames[i]);
          GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
          button.setLayoutData(gridData);
          weekButtons[i] = button;
        }
        return composite;
      }
    });
    Item monthButtonsItem = new LabeledItem(null, "月日", new CustomItemDef() {
      @Override public Control createControl(DialogBuilder db, Composite parent, Object dummy) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.makeColumnsEqualWidth = true;
        layout.numColumns = 7;
        composite.setLayout(layout);
        // Index i is day i+1, so bit 30 (1<<30) is the 31st and still fits in a positive int.
        monthButtons = new Button[31];
        for (int i = 0; i < 31; i++) {
          Button button = new Button(composite, SWT.TOGGLE | SWT.CENTER);
          button.setText(""+(i + 1));
          GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
          button.setLayoutData(gridData);
          monthButtons[i] = button;
        }
        return composite;
      }
    });
    
    panelItem = new FormItem(
      this,
      new LabeledItem(
        null, 
        "日にち指定",
        new ItemList(Spacing.NONE,
          dateSpanItem, dateTypeItem, weekButtonsItem, monthButtonsItem
        )
      )
    );
  }
  
  @Override
  protected void initialize() {
  }
  
  /**
   * Only sets buttons whose bit is on and never clears the others. For example, a weekday mask of
   * 5 (binary 101) turns on Sunday and Tuesday.
   */
  public void setSelection(DateSelection s) {
    if (s != null) {
      dateTypeRadio.select(s.getType().ordinal());
      switch(s.getType()) {
        case WEEK_DAY: {
          for (int i = 0; i < 7; i++) {
            if ((s.getDateDetail() & (1 << i)) != 0) {
              weekButtons[i].setSelection(true);
            }
          }
          break;
        }
        case MONTH_DAY: {
          for (int i = 0; i < 31; i++) {
            if ((s.getDateDetail() & (1 << i)) != 0) {
              monthButtons[i].setSelection(true);
            }
          }
          break;
        }
        default:
          break;          
      }
      startPanel.setDate(s.getDateSpan().getStart());
      endPanel.setDate(s.getDateSpan().getEnd());
      updateButtonEnabled(s.getType());
    } else {
      // A null selection leaves the dates and the toggle states untouched and only resets the
      // type.
      dateTypeRadio.select(0);
      updateButtonEnabled(DateSelection.SelectionType.ALL_DAY);
    }
  }
  
  @EventHandler 
  public void dateTypeChanged(SelectionEvent e) {
    // Keeps the enabled button group in step with the radio group on every change.
    updateButtonEnabled(DateSelection.SelectionType.values()[dateTypeRadio.getSelectionIndex()]);
  }

  /**
   * Only the group that matches the type stays enabled, so ALL_DAY disables both grids.
   */
  protected void updateButtonEnabled(DateSelection.SelectionType t) {
    for (Button b: weekButtons) {
      b.setEnabled(t == DateSelection.SelectionType.WEEK_DAY);
    }
    for (Button b: monthButtons) {
      b.setEnabled(t == DateSelection.SelectionType.MONTH_DAY);
    }
  }
  
  protected DateSelection getSelection() {
    EDate start = startPanel.getDate();
    EDate end = endPanel.getDate();
    
    switch (level) {
      // BOTH falls through into SINGLE, which then passes because both dates are present.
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
    
    DateSpan dateSpan = null;
    try {
      // A DateSpan construction that fails is reported as a reversed range.
      dateSpan = new DateSpan(start, end);
    } catch (Exception e) {
      MessageDialogs.showWarning(getShell(), "開始・終了範囲が逆です");
      return null;
    }
    
    DateSelection.SelectionType type = DateSelection.SelectionType.values()[dateTypeRadio.getSelectionIndex()];
    
    // bit i set means the i-th week day / month day is selected
    int dateDetail = 0;
    switch (type) {
      case ALL_DAY: {
        // Rejects an all-day selection with no dates at all. This matters for levels that passed
        // the earlier switch with both dates empty.
        if (start == null && end == null) {
          MessageDialogs.showWarning(getShell(), "この指定はできません");
          return null;
        }
        break;
      }
      case WEEK_DAY: {
        dateDetail = 0;
        for (int i = 0; i < 7; i++) {
          // For example, Monday and Friday give (1<<1)|(1<<5) = 34.
          if (weekButtons[i].getSelection()) dateDetail |= (1 << i);
        }
        // At least one weekday must be chosen.
        if (dateDetail == 0) {
          MessageDialogs.showWarning(getShell(), "曜日を指定してください");
          return null;
        }
        break;
      }
      case MONTH_DAY: {
        dateDetail = 0;
        for (int i = 0; i < 31; i++) {
          if (monthButtons[i].getSelection()) dateDetail |= (1 << i);
        }
        if (dateDetail == 0) {
          MessageDialogs.showWarning(getShell(), "日にちを指定してください");
          return null;
        }
        break;
      }
    }
    
    return new DateSelection(dateSpan, type, dateDetail);
  }
 
  /**
   * Wraps the panel in an editor dialog whose shell is packed to fit the panel.
   */
  public static class DateSelectionDialog extends BaseEditorDialog<DateSelectionPanel, DateSelection> {

    public DateSelectionDialog(Control parentControl, SpanType level) {
      super(parentControl, "日付指定", new DateSelectionPanel(level));
      skipBounds = true;
      getShell().pack();
    }

    @Override
    protected void setInput(DateSelection input) {
      panel.setSelection(input);
    }

    @Override
    protected DateSelection getOutput() {
      return panel.getSelection();
    }
  }
  
}
