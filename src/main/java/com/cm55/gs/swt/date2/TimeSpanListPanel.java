/*
 * Edits a list of TimeSpan values in a one-column grid with New, Edit and Delete buttons. The
 * spans list is the only data store. setSpans installs it, the new, edit and delete handlers
 * change it and then resize or reselect the grid, and getSpans turns it into a TimeSpan.Array.
 * Grid cells are drawn on demand from spans by row index. Each new or edited entry comes from a
 * TimeSpanPanel.TimeSpanDialog created with this panel's SpanType. TimeSpanListDialog wraps the
 * panel as a standalone editor, and DateTimePanel and DateRangeDialog embed it as a child.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.db.tspan.TimeSpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 複数時間範囲を選択する。<br>
 * 
 */
public class TimeSpanListPanel extends BasePanel {

  public static class TimeSpanListDialog extends BaseEditorDialog<TimeSpanListPanel, TimeSpan.Array> {

    public TimeSpanListDialog(Control parentControl, SpanType spanLevel) {
      super(parentControl, "時間帯リスト選択", new TimeSpanListPanel(spanLevel));
    }

    @Override
    protected void setInput(TimeSpan.Array spanArray) {
      panel.setSpans(spanArray);
    }

    @Override
    protected TimeSpan.Array getOutput() {
      return panel.getSpans();
    }
  }

  /**
   * Handed to every TimeSpanDialog this panel opens.
   */
  protected SpanType spanLevel;

  /**
   * Rows shown in the grid; null until setSpans is called.
   */
  protected ArrayList<TimeSpan> spans;

  @Bound
  public Grid timeGrid;

  @Bound
  public Button newTimeButton;

  @Bound
  public Button editTimeButton;

  @Bound
  public Button deleteTimeButton;

  public TimeSpanListPanel(SpanType spanLevel) {
    this.spanLevel = spanLevel;

    Item timeItem = new Layouts.CompositeItemBuilder(
      null,
      new FieldItem("timeGrid", Grid.class),      
      new ItemContainer.ButtonRowItem(
        new ItemList(
          new ButtonItem("newTimeButton", "新規", "newTime"),
          new ButtonItem("editTimeButton", "編集", "editTime"),
          new ButtonItem("deleteTimeButton", "削除", "deleteTime")
        )
      )
    );
    panelItem = new FormItem(this, new LabeledItem(null, "時刻", timeItem));
  }

  @Override
  protected void initialize() {
    timeGrid.setColumns(new GridControl.Column[] { timeRenderer });
    timeGrid.setRowSelect(true);
    // Each grid selection change runs timeSelection again to update Edit and Delete.
    timeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "timeSelection");
  }

  /**
   * Runs after a new list is installed. The row count follows spans, the last row is selected (-1
   * when the list is empty), and the buttons are updated.
   */
  private final void refreshRows() {
    timeGrid.setRowCount(spans.size());
    timeGrid.setSelection(spans.size() - 1, 0);
    timeSelection(null);
  }

  @EventHandler
  public void timeSelection(GridEvents.GridSelectionEvent evt) {
    int row = timeGrid.getSelectedRow();
    editTimeButton.setEnabled(row >= 0);
    deleteTimeButton.setEnabled(row >= 0);
  }

  @EventHandler
  public void newTime(SelectionEvent evt) {
    // Opens the dialog with no starting span; a null result adds nothing.
    TimeSpan newTime = new TimeSpanPanel.TimeSpanDialog(getShell(), spanLevel).edit(session, null);
    if (newTime == null)
      return;
    spans.add(newTime);
    timeGrid.setRowCount(spans.size());
    timeGrid.setSelection(spans.size() - 1, 0);
  }

  @EventHandler
  public void editTime(SelectionEvent evt) {
    int row = timeGrid.getSelectedRow();
    if (row < 0)
      return;
    // The selected span seeds the dialog, and the result replaces it at the same index, so the row
    // count stays the same.
    TimeSpan newTime = new TimeSpanPanel.TimeSpanDialog(getShell(), spanLevel).edit(session, spans.get(row));
    if (newTime == null)
      return;
    spans.set(row, newTime);
    timeGrid.invalidateRow(row);
  }

  @EventHandler
  public void deleteTime(SelectionEvent evt) {
    int row = timeGrid.getSelectedRow();
    if (row < 0)
      return;
    spans.remove(row);
    // Moves the selection up when the last row was removed. With 2 rows, deleting row 1 leaves 1
    // row and selects row 0. Deleting the only row leaves -1, which disables both buttons.
    if (row >= spans.size())
      --row;
    timeGrid.setRowCount(spans.size());
    timeGrid.setSelection(row, 0);
    // Rows after the removed one now map to different spans, so the grid is redrawn to fetch their
    // text again.
    timeGrid.redraw();
    editTimeButton.setEnabled(row >= 0);
    deleteTimeButton.setEnabled(row >= 0);
  }

  public void setSpans(TimeSpan.Array spans) {
    if (spans == null) {
      this.spans = new ArrayList<>();
    } else {
      this.spans = spans.getArrayList();
    }
    refreshRows();
  }

  public TimeSpan.Array getSpans() {
    try {
      // If the TimeSpan.Array constructor throws, the exception is shown as duplicate times and
      // the caller gets null.
      return new TimeSpan.Array(spans.toArray(new TimeSpan[0]));
    } catch (Exception e) {
      MessageDialogs.showWarning(getShell(), "時刻指定が重複しています");
      return null;
    }
    
  }


  /**
   * Row n shows spans.get(n).toString(). The field is initialized before the constructor body, so
   * it is ready when initialize sets the columns.
   */
  private GridControl.Column timeRenderer = new GridControl.Column("時刻", null) {
    @Override
    public String getText(int row) {
      return spans.get(row).toString();
    }
  };

}
