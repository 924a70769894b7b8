/*
 * Edits a list of DateSelection entries, shown one per row in a grid, with buttons to add, edit
 * and delete rows. setSelections keeps the list returned by getArrayList, and every edit changes
 * that list directly. The grid's row count and selection are kept in step with the list by hand.
 * Adding and editing open a DateSelectionDialog for one entry. Edit and delete act on the grid's
 * selected row and are enabled only while a row is selected. getSelections builds a new
 * DateSelection.Array and refuses a list that is empty or that the Array constructor rejects.
 */
package com.cm55.gs.swt.date2;

import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Grid;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.db.tspan.DateSelection;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class DateSelectionPanel2 extends BasePanel {

	public static class DateSelectionDialog extends BaseEditorDialog<DateSelectionPanel2, DateSelection.Array> {

		public DateSelectionDialog(Control parentControl, SpanType level) {
			super(parentControl, "日付リスト選択", new DateSelectionPanel2(level));
		}

		@Override
		protected void setInput(DateSelection.Array array) {
			panel.setSelections(array);
		}

		@Override
		protected DateSelection.Array getOutput() {
			return panel.getSelections();
		}
	}

	/** 既に登録された期間のリスト */
	protected ArrayList<DateSelection> selections;

	/** スパンレベル */
	protected SpanType level;

	public DateSelectionPanel2(SpanType level) {
		this.level = level;

		// The names given here match the @Bound fields declared below, and the third argument of
		// each ButtonItem matches a handler method of this class.
		Item dateItem =
		new Layouts.CompositeItemBuilder(null,
		
		new FieldItem("dateGrid", Grid.class),
		
		new ButtonRowItem(
				new ItemList(new Item[] {
						new ButtonItem("newDateButton", "新規","newDate"),
						new ButtonItem("editDateButton", "編集","editDate"),
						new ButtonItem("deleteDateButton", "削除","deleteDate")
				})
			)
		);
		panelItem = 
		new FormItem(this,
		new LabeledItem(null,"日付",dateItem)		
		);
	}

	@Bound
	public Grid dateGrid;
	@Bound
	public Button newDateButton;
	@Bound
	public Button editDateButton;
	@Bound
	public Button deleteDateButton;
	@Override
	protected void initialize() {
		// The grid has one column whose text comes from dateColumn. Selection changes call
		// dateSelection, which updates the button states.
		dateGrid.setColumns(new Column[] { dateColumn });
		dateGrid.setRowSelect(true);
		dateGrid.addListener(GridEvents.GridSelectionEvent.class, this, "dateSelection");
	}

	/**
	 * グリッドを更新する。
	 */
	private final void refreshGrid() {
		// Selects the last row, or row -1 when the list is empty. It then reruns dateSelection so
		// the edit and delete buttons follow the new selection.
		dateGrid.setRowCount(selections.size());
		dateGrid.setSelection(selections.size() - 1, 0);
		dateSelection(null);
	}

	/**
	 * 日付選択が行われた。
	 */
	@EventHandler
	public void dateSelection(GridEvents.GridSelectionEvent e) {

		// 行選択されている場合に編集可能とする。
		int row = dateGrid.getSelectedRow();
		editDateButton.setEnabled(row >= 0);
		deleteDateButton.setEnabled(row >= 0);
	}

	/**
	 * 新しい日付を登録する。
	 */
	@EventHandler
	public void newDate(SelectionEvent e) {

		DateSelectionPanel.DateSelectionDialog dialog = new DateSelectionPanel.DateSelectionDialog(getShell(), level);
		// A null result leaves the list untouched. Otherwise the new entry is appended and
		// selected as the last row.
		DateSelection newDate = dialog.edit(session, null);
		if (newDate == null) {
			return;
		}
		selections.add(newDate);
		dateGrid.setRowCount(selections.size());
		dateGrid.setSelection(selections.size() - 1, 0);
	}

	/**
	 * 既存の期間を編集する。
	 */
	@EventHandler
	public void editDate(SelectionEvent e) {

		// 編集すべき期間の指定がない場合。
		int row = dateGrid.getSelectedRow();
		if (row < 0) {
			return;
		}

		// 期間を選択
		DateSelectionPanel.DateSelectionDialog dialog = new DateSelectionPanel.DateSelectionDialog(getShell(), level);
		// The current entry is passed in as the dialog's starting value. Only the edited row is
		// redrawn, since the row count does not change.
		DateSelection newDate = dialog.edit(session, selections.get(row));
		if (newDate == null) {
			return;
		}
		selections.set(row, newDate);
		dateGrid.invalidateRow(row);
	}

	/**
	 * 既存の期間を削除する。
	 */
	@EventHandler
	public void deleteDate(SelectionEvent e) {

		// 削除すべき期間の指定がない場合。
		int row = dateGrid.getSelectedRow();
		if (row < 0) {
			return;
		}

		selections.remove(row);

		// 有効行がなくなるようなら更新
		if (row >= selections.size()) {
			// Example: with three rows, deleting row 2 leaves two, so the selection moves to row
			// 1. Deleting the only row leaves row -1, which disables edit and delete.
			row--;
		} 

		dateGrid.setRowCount(selections.size());
		dateGrid.setSelection(row,0);
		dateGrid.redraw();
		editDateButton.setEnabled(row >= 0);
		deleteDateButton.setEnabled(row >= 0);
	}

	

	public void setSelections(DateSelection.Array array) {
		selections = array.getArrayList();
		refreshGrid();
	}

	public DateSelection.Array getSelections() {

		if (selections.size() == 0) {
			MessageDialogs.showWarning(getShell(), "少なくとも一つの期間を指定してください");
			return null;
		}

		try {
			// Any exception from the Array constructor is reported as a duplicate date.
			return new DateSelection.Array(selections.toArray(new DateSelection[0]));
		} catch (Exception e) {
			MessageDialogs.showWarning(getShell(), "日付指定が重複しています");
			return null;
		}
	}

	/**
	 * 日付の列。各行に期間の文字列表現を表示する。
	 */
	private Column dateColumn = new Column("日付", null) {
		@Override
		public String getText(int row) {
			// Each row shows the toString of the entry at the same index, so the grid's row count
			// must match selections.size().
			return selections.get(row).toString();
		}
	};

}
