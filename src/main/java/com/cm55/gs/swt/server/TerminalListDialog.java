/*
 * Lists every Terminal record from the session's TerminalStore as a selectable menu, labelled by
 * trm_name. The label array is converted from the same recs array in the same order, so label i
 * always names record i.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.server.Terminal.TerminalStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

/**
 * 端末選択ダイアログ。
 */
public class TerminalListDialog extends SelectionDialog<Terminal> {

	public TerminalListDialog(Shell parentShell, Session session) {
		super(parentShell);
		TerminalStore store = (TerminalStore) session.getRelated(Terminal.class);
		var recs = store.getAll(null);
		var names = new Converter<Terminal, String>(String.class) {
			
			@Override
			public String convert(Terminal t) {
				return t.trm_name;
			}
		}.toTypedArray(recs);
		addItems(createTopMenu(), recs, names);
	}
}
