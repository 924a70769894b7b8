/*
 * CustomControl wrapper around an SWT List of strings. createControl builds the list and hooks its
 * selection, so each user selection calls notifyModified, then the overridable onItemSelected,
 * then fires a ListSelectionEvent that carries the selected index. The item methods delegate
 * directly to the list and work only after createControl has run.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;

public class ListView extends CustomControl {

	/**
	 * Single selection with a vertical scrollbar and a border; a subclass may change this before
	 * createControl runs.
	 */
	protected int style = SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER;

	protected List list;

	@Override
	protected Control createControl(Composite parent) {
		list = new List(parent, style);
		list.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				notifyModified();
				// When no item is selected, the SWT List returns -1, and that value is passed on
				// to the hook and the event.
				int index = list.getSelectionIndex();
				onItemSelected(index);
				dispatch(new ListSelectionEvent(index));
			}
		});
		return list;
	}

	public static class ListSelectionEvent {
	  public int index;
	  protected ListSelectionEvent(int index) {
	  	this.index = index;
	  }
	}

	public void setItems(String[] items) {
		list.setItems(items);
	}

	public void setItem(int index, String value) {
		list.setItem(index, value);
	}

	public void addItem(String value) {
		list.add(value);
	}

	public void insertItem(int index, String value) {
		list.add(value, index);
	}

	public void moveUp(int index) {
		// Removes the item and reinserts it one slot up; for example, index 2 of [a,b,c] gives
		// [a,c,b].
		assert index > 0 && index < count();
		String value = list.getItem(index);
		list.remove(index);
		list.add(value, index-1);
	}

	public void moveDown(int index) {
		// Valid only for indexes below the last one; for example, index 0 of [a,b,c] gives
		// [b,a,c].
		assert index >= 0 && index < count()-1;
		String value = list.getItem(index);
		list.remove(index);
		list.add(value, index+1);
	}

	public String getItem(int index) {
		return list.getItem(index);
	}

	public void clearItems() {
		list.setItems(new String[0]);
	}

	public void removeItem(int index) {
		list.remove(index);
	}

	public int count() {
		return list.getItemCount();
	}

	public String[] getItems() {
		// Builds a new array by copying each item in turn.
		String items[] = new String[list.getItemCount()];
		for (int i =0; i<items.length; i++) {
			items[i] = list.getItem(i);
		}
		return items;
	}

	protected void onItemSelected(int index) {}

	public void select(int index) {
		// Any negative index clears the selection instead of selecting an item.
		if (index < 0) {
			list.deselectAll();
		} else {
			list.select(index);
		}
	}

	public int getSelectionIndex() {
		return list.getSelectionIndex();
	}

	@Override
	public void setEnabled(boolean value) {
		// The inherited setEnabled runs only when the state actually changes.
		if (isEnabled() == value) return;
		super.setEnabled(value);
	}


}
