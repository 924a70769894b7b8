/*
 * Wraps a GridControl, created by the overridable createTable factory, and turns its raw SWT
 * events into typed grid events on the EventBus. A selection change dispatches GridSelectionEvent.
 * The Return character or a double-click dispatches InputEvent, but only while a cell is selected.
 * A mouse press on a cell dispatches CellClickedEvent. The remaining public methods forward to the
 * table, so createControl must run first.
 */
package com.cm55.grid;

import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class GridEvents extends CustomControl {

	private static final Logger log = LoggerFactory.getLogger(GridEvents.class);
	
	protected GridControl table;
	
	@Override
	public Control createControl(Composite parent) {
		table = createTable(parent);
		// The selection listener reports whatever row and column are selected, including negative
		// values when nothing is selected.
		table.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				onSelected();
			}
		});
		table.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// The carriage-return character is checked, not a key code, so any key that
				// produces '\r' activates.
				if (e.character == '\r') {
					onActivated();
				}
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				onActivated();
			}
			public void mouseDown(MouseEvent e) {
				// A null result means the press did not land on a cell, and then no event is sent.
				Point r = table.getCellAt(e.x, e.y);
				if (r == null) return;
				// The point's y is passed as the row and its x as the column.
				dispatch(new CellClickedEvent(r.y, r.x));
			}			
		});
		return table;
	}
	
	/**
	 * Registers the listener directly on the inner table, alongside the Return-key listener added
	 * in createControl.
	 */
	public void addKeyListener(KeyListener listener) {
	  table.addKeyListener(listener);
	}
	
	/**
	 * Factory used by createControl, which subclasses can override to supply their own
	 * GridControl.
	 */
	protected GridControl createTable(Composite parent) {
	  return new GridControl(parent);
	}
	public int getTopRow() {
	  return(table.getTopRow());
	}
	public void showRowAtTop(int row) {
	  table.showRowAtTop(row);
	}
	public void setSelection(int row, int col) {
	  table.setSelection(row, col);
	}
	
	public int getSelectedRow() {
	  return(table.getSelectedRow());
	}
	
	public int getSelectedColumn() {
	  return(table.getSelectedCol());
	}
	
	public void selectRow(int row) {
		table.setSelection(row, 0);
		table.makeCellVisible(row, 0);
	}
	
	public void setRowCount(int rowCount) {
		table.setRowCount(rowCount);
	}
	
	public int getRowCount() {
	  return(table.getRowCount());
	}
	
	public void setColumns(GridControl.ColumnSet columns) {
		table.setColumns(columns);
	}
	
	public void setColumns(GridControl.Column... columns) {
		table.setColumns(columns);
	}

	public boolean moveSelection(int dir) {
	  return(table.moveSelection(dir));
	}
	protected void onSelected() {		
		int row = table.getSelectedRow();
		int col = table.getSelectedCol();
		dispatch(new GridSelectionEvent(row, col));
	}
	
	protected void onActivated() {
		int row = table.getSelectedRow();
		int col = table.getSelectedCol();
		// Activation is ignored when either index is negative, so InputEvent always carries a real
		// cell.
		if (row < 0 || col < 0) return;
		dispatch(new InputEvent(row, col));
	}
	
	public static class GridSelectionEvent {
		public int row, column;
		protected GridSelectionEvent(int row, int col) {
			this.row = row; this.column = col;
		}
		public String toString() {
			return "CustomGrid.SelectedEvent " + row + "," + column;
		}
	}
	
	public static class InputEvent {
		public int row, column;
		protected InputEvent(int row, int col) {
			this.row = row; this.column = col;
		}
		public String toString() {
			return "CustomGrid.InputEvent " + row + "," + column;
		}
	}
	
	@Override
	protected void onWheel(int count) {
		// The wheel count is passed directly to the table's row scrolling.
		table.scrollRows(count);
	}
	
	public void setFocusOnEnter(boolean value) {
	  table.setFocusOnEnter(value);
	}
	
	public void redraw() {
	  table.redraw();
	}
	
	/** 行を再描画する */
	public void invalidateRow(int row) {
	  table.invalidateRow(row);
	}
	
	/** 編集中のセルエディタを閉じられるか */
	public boolean canCloseEditor() {
	  return(table.canCloseEditor());
	}
	  
	/** 編集中のセルエディタを閉じる */
	public void closeEditor() {
	  table.closeEditor();
	}
	
	/** 行単位で選択する */
	public void setRowSelect(boolean value) {
	  table.setRowSelect(value);
	}
	
	public Rectangle getCellBounds(int row, int col) {
	  return(table.getCellRect(row, col));
	}
	
	public static class CellClickedEvent {
		public int row, column;
		protected CellClickedEvent(int row, int col) {
			this.row = row; this.column = col;
		}
		public String toString() {
			return "CellClickedEvent row=" + row + ", col=" + column;
		}
	}
}
