/*
 * Lists every Terminal from the session's TerminalStore, labelled by trm_name, for ObjectListBase
 * to display. The constructors only pass the title and indent options on to the base class.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.server.Terminal.TerminalStore;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

public class TerminalSelector extends ObjectListBase<Terminal> {

	public TerminalSelector() {
		// The cast to String selects the single-String constructor for the null title.
		super((String)null);
	}
	public TerminalSelector(boolean indent, String title) {
		super(indent, title);
	}
	
	public TerminalSelector(String title) {
		super(title);
	}

	@Override
	protected void loadItems() {
		TerminalStore store = (TerminalStore) session.getRelated(Terminal.class);
		// objects and labels are built in the same order, so label i always names object i.
		objects = store.getAll(null);
		labels = new Converter<Terminal, String>(String.class) {

			@Override
			public String convert(Terminal obj) {
				return obj.trm_name;
			}
		}.toTypedArray(objects);
	}
}
