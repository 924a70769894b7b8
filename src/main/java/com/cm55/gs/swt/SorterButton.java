/*
 * A button that opens a popup listing sorter names. Picking one fires a SortRequest carrying a new
 * comparator from that sorter. setSorters must be called before the first press and copies the
 * panel's current session into each sorter, so the session should already be set at that point.
 * The popup is built on the first press and reused, so later sorter changes don't alter the names
 * shown.
 */
package com.cm55.gs.swt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class SorterButton<T> extends BasePanel {

	/**
	 * The event payload fired when a sort is chosen; value is the comparator to apply.
	 */
	public static class SortRequest<T> {

		public ChainedComparator<T> value;
	}

	private Sorter<T>[] sorters;

	@Bound
	public Button button;

	public SorterButton() {
		panelItem = new FormItem(this, new ButtonItem("button","ソート", "buttonPressed"));
	}

	@Override
	protected void initialize() {

	}

	public void setSorters(Sorter<T>[] sorters) {
		this.sorters = sorters;
		for (Sorter<T> s : sorters) {
			s.session = session;
		}
	}

	private PopupMenu menu;

	@EventHandler
	public void buttonPressed(SelectionEvent e) {
		// The names are read once; the cached menu keeps the names from the first press.
		if (menu == null) {
			String[] names = new String[sorters.length];
			for (int i = 0; i < names.length; i++)
				names[i] = sorters[i].getName();
			menu = new PopupMenu(getShell(), names);
		}
		menu.show(button, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
			@Override
			public void accept(Integer index) {
				// The selected index is a position in the names array, which mirrors the sorters
				// array order.
				SortRequest<T> e = new SortRequest<T>();
				e.value = sorters[index].createValue();
				dispatch(e);
			}
		});
	}

	public static abstract class Sorter<T> {

		protected abstract String getName();

		protected Session session;

		protected abstract ChainedComparator<T> createValue();
	}
}
