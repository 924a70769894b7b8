/*
 * Edits a list of DateSpan values shown in a one-column grid with New, Edit and Delete buttons.
 * The list lives in the spans field, which setSpans installs and getSpans reads back. The grid
 * holds only a row count, and each cell's text is fetched from spans by row index through
 * dateRenderer. New and Edit open a DateSpanPanel2 dialog with this panel's SpanType and write its
 * result into spans. Edit and Delete act on the selected row and are enabled only while a row is
 * selected, and DateSpanListDialog wraps the panel as an editor returning a DateSpanArray.
 */
package com.cm55.gs.swt.date2;

import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;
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

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class DateSpanListPanel extends BasePanel {

  public static class DateSpanListDialog extends BaseEditorDialog<DateSpanListPanel, DateSpan.DateSpanArray> {

    public DateSpanListDialog(Control parentControl, SpanType spanLevel) {
      super(parentControl, "日付範囲リスト", new DateSpanListPanel(spanLevel));
    }

    @Override
    protected void setInput(DateSpan.DateSpanArray spanArray) {
      panel.setSpans(spanArray);
    }

    @Override
    protected DateSpan.DateSpanArray getOutput() {
      return panel.getSpans();
    }
  }

  protected SpanType spanLevel;

  /**
   * Backing list for the grid rows. It is null until setSpans runs, and the add, edit, delete and
   * getSpans paths all dereference it.
   */
  protected ArrayList<DateSpan> spans;

  @Bound
  public Grid timeGrid;

  @Bound
  public Button newTimeButton;

  @Bound
  public Button editTimeButton;

  @Bound
  public Button deleteTimeButton;

  public DateSpanListPanel(SpanType spanLevel) {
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
    panelItem = new FormItem(this, new LabeledItem(null, "日付", timeItem));
  }

  @Override
  protected void initialize() {
    timeGrid.setColumns(new GridControl.Column[] { dateRenderer });
    timeGrid.setRowSelect(true);
    timeGrid.addListener(GridEvents.GridSelectionEvent.class, this, "timeSelection");
  }

  /**
   * Syncs the grid to spans, selects the last row (index -1 when the list is empty) and refreshes
   * which buttons are enabled.
   */
  private final void refreshRows() {
    timeGrid.setRowCount(spans.size());
    timeGrid.setSelection(spans.size() - 1, 0);
    timeSelection(null);
  }

  public void timeSelection(GridEvents.GridSelectionEvent evt) {
    int row = timeGrid.getSelectedRow();
    // A negative selected row means nothing is selected, which disables both Edit and Delete.
    editTimeButton.setEnabled(row >= 0);
    deleteTimeButton.setEnabled(row >= 0);
  }

  public void newTime(SelectionEvent evt) {
    DateSpan newTime = new DateSpanPanel2.DateSpanDialog(getShell(), spanLevel).edit(session, null);
    // A null result from the dialog leaves the list unchanged.
    if (newTime == null)
      return;
    spans.add(newTime);
    // The span was appended, so the row count grows by one and the selection moves to the new last
    // row.
    timeGrid.setRowCount(spans.size());
    timeGrid.setSelection(spans.size() - 1, 0);
    timeSelection(null);
  }

  public void editTime(SelectionEvent evt) {
    int row = timeGrid.getSelectedRow();
    if (row < 0)
      return;
    DateSpan newTime = new DateSpanPanel2.DateSpanDialog(getShell(), spanLevel).edit(session, spans.get(row));
    if (newTime == null)
      return;
    // The span is replaced in place and the row count does not change, so scrolling is enough to
    // keep the row in view.
    spans.set(row, newTime);
    timeGrid.invalidateRow(row);
  }

  public void deleteTime(SelectionEvent evt) {
    int row = timeGrid.getSelectedRow();
    if (row < 0)
      return;
    spans.remove(row);
    // Keeps the selection on a valid row. Deleting row 2 of 3 leaves 2 rows and selects row 1.
    // Deleting the only row gives -1, which disables Edit and Delete.
    if (row >= spans.size())
      --row;
    timeGrid.setRowCount(spans.size());
    timeGrid.setSelection(row, 0);
    timeGrid.redraw();
    editTimeButton.setEnabled(row >= 0);
    deleteTimeButton.setEnabled(row >= 0);
  }

  public void setSpans(DateSpan.DateSpanArray spans) {
    if (spans == null) {
      this.spans = new ArrayList<>();
    } else {
      this.spans = spans.getArrayList();
    }
    refreshRows();
  }

  public DateSpan.DateSpanArray getSpans() {
    // If the DateSpanArray constructor throws, the exception is shown as duplicate dates and null
    // is returned.
    try {
      return new DateSpan.DateSpanArray(spans.toArray(new DateSpan[0]));
    } catch (Exception e) {
      MessageDialogs.showWarning(getShell(), "日付指定が重複しています");
      return null;
    }
    
  }


  /**
   * Row n shows spans.get(n).toString(), so the grid row count must match spans.size().
   */
  private GridControl.Column dateRenderer = new GridControl.Column("日付", null) {
    @Override
    public String getText(int row) {
      return spans.get(row).toString();
    }
  };

}
