/*
 * Shows the special spans of a BargainData in a grid and lets the user add, edit and delete them
 * through a date-range dialog, unless the panel is read-only. Each change goes through the same
 * path: the BargainData is updated, the grid is resized or redrawn, the affected row is selected,
 * and a DayChangedEvent is dispatched. The grid's cells are read from the data each time they are
 * drawn. setData must be called after initialize, because it uses the grid field.
 */
package com.cm55.gs.swt.bargain;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.gs.db.bargain.BargainData;
import com.cm55.gs.db.tspan.DateAndTimes;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.date2.DateRangeDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SpecialDayPanel extends BasePanel {

	private static final Log log = LogFactory.getLog(SpecialDayPanel.class);
	
	/**
	 * When true, no button row is built and the button fields are never bound, so daySelection
	 * checks this flag before touching them.
	 */
	private boolean readOnly;
	
	public SpecialDayPanel(boolean readOnly) {
		this.readOnly = readOnly;
		// Stays null in read-only mode and is passed to the layout builder as it is.
		Item buttonsItem = null;
		if (! readOnly) {
			buttonsItem = new ItemContainer.ButtonRowItem(
					new ItemList(
							new ButtonItem("newButton", "新規", "newDay"),
							new ButtonItem("editButton", "編集", "editDay"),
							new ButtonItem("deleteButton", "削除", "deleteDay")
					));			
		}
		
		panelItem = new FormItem(this, new CompositeItemBuilder(null, 
				new FieldItem("specialDayGrid", Grid.class),
				buttonsItem
			));
	}
	
	@Override
	protected void initialize() {
		specialDayGrid.setRowSelect(true);
		specialDayGrid.setColumns(new Column[] { numberColumn,	dateColumn });
		specialDayGrid.addListener(GridSelectionEvent.class, this, "daySelection");
	}
	
	@Override protected void prepare() {		
	}
	
	protected BargainData data;
	
	@Bound public Grid specialDayGrid;
	@Bound public Button newButton;
	@Bound public Button editButton;
	@Bound public Button deleteButton;
	
	public void setData(BargainData data) {		
		this.data = data;
		specialDayGrid.setRowCount(this.data.getSpecialCount());
		// Selects the last span, e.g. with 3 spans row 2 is selected; with no spans the row passed
		// is -1.
		specialDayGrid.setSelection(this.data.getSpecialCount() - 1, 0);
	}
	
	@EventHandler
	public void daySelection(GridSelectionEvent e) {
		if (! readOnly) {
			// Edit and delete need a current row, so they are enabled only for a row of 0 or more.
			editButton.setEnabled(e.row >= 0);
			deleteButton.setEnabled(e.row >= 0);
		}
	}
		
	@EventHandler
	public void newDay(SelectionEvent e) {
		if (log.isTraceEnabled()) log.trace("newDay");
		DateAndTimes newDay = new DateRangeDialog.Builder(getShell(), SpanType.BOTH, SpanType.SINGLE).executeWith(session, null);
		// A null result means the dialog was left without a value, and nothing is changed.
		if (newDay == null) return;
		
		// 指定の重なりチェック
		int index =	data.addSpan(newDay);
		// A negative index from addSpan is treated as a clash: a warning is shown and the grid and
		// listeners are left untouched.
		if (index < 0) {
			MessageDialogs.showWarning(getShell(), "指定が重複しています");
			return;
		}
		
		if (log.isTraceEnabled()) log.trace("addSpecialDay " + data.getSpecialCount());

		// The row count is raised before setSelection so that the index returned by addSpan falls
		// inside the grid.
		specialDayGrid.setRowCount(data.getSpecialCount());
		specialDayGrid.redraw();
		specialDayGrid.setSelection(index, 0);
		
		dispatch(new SpecialDayPanel.DayChangedEvent());
	}

	@EventHandler
	public void editDay(SelectionEvent e) {

		int row = specialDayGrid.getSelectedRow();
		if (row < 0) return;
		// The span object itself, not the row, is handed to replaceSpan, and its current value
		// seeds the dialog.
		BargainData.SpecialSpan oldDay = data.getSpan(row);
		DateAndTimes newDay = new DateRangeDialog.Builder(getShell(), SpanType.BOTH, SpanType.SINGLE).executeWith(session, oldDay.dateAndTimes);
		if (newDay == null) return;
		
		// 指定の重なりチェック
		int index =	data.replaceSpan(oldDay, newDay);
		if (index < 0) {
			MessageDialogs.showWarning(getShell(), "指定が重複しています");
			return;
		}
		
		specialDayGrid.redraw();
		specialDayGrid.setSelection(index, 0);
		
		dispatch(new SpecialDayPanel.DayChangedEvent());
	}

	@EventHandler
	public void deleteDay(SelectionEvent e) {
		int row = specialDayGrid.getSelectedRow();
		if (row < 0) return;
		BargainData.SpecialSpan day = data.getSpan(row);
		
		// A span that is already in use gets a stronger confirmation; declining either prompt
		// aborts the delete.
		if (!data.isUnused(day)) {
			boolean yes = MessageDialogs.askConfirm(getShell(), "既にデータが登録されていますが、削除しますか？");
			if (!yes) return;
		} else {
			boolean yes = MessageDialogs.askConfirm(getShell(), "この特別日を削除しますか？");
			if (!yes) return;			
		}
		
		data.removeSpan(day);
		specialDayGrid.setRowCount(data.getSpecialCount());
		specialDayGrid.redraw();
		// Clears the selection, which leaves no current row for edit or delete.
		specialDayGrid.setSelection(-1, -1);
		dispatch(new SpecialDayPanel.DayChangedEvent());
	}
	
	private Column numberColumn = new Column("番号", "1234567890") {
		@Override
		public int getAlignment(int row) {
			return 2;
		}
		@Override
		public String getText(int row) {
			// Shows a 1-based label, e.g. row 0 becomes "※1".
			return "※" + (row + 1);
		}
	};
	
	private Column dateColumn = new Column("日付・時刻", null) {
		@Override
		public String getText(int row) {			
			// Reads the span for each drawn row, so data must be set before the grid paints any
			// rows.
			return data.getSpan(row).toString();
		}
	};
	
	/**
	 * Carries no payload; listeners re-read the BargainData they share with the panel.
	 */
	public class DayChangedEvent {
		
	}
}
