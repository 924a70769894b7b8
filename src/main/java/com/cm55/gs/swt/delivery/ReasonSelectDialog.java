/*
 * Builds a selection menu from every undelivered reason in the session's store, labelling each
 * entry with its udr_reason text.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveredReason;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * 配送持ち帰り理由を選択するダイアログ
 *
 */
public class ReasonSelectDialog extends SelectionDialog<UndeliveredReason> {

	/**
	 * コンストラクタ
	 * @param shell
	 * @param session
	 */
	public ReasonSelectDialog(Shell shell, Session session) {
		super(shell);
		var store = (UndeliveredReason.Store) session.getStore(UndeliveredReason.class);
		UndeliveredReason[] reasons = store.getAll(null);
		String[] strings = new String[reasons.length];
		// The labels array is filled index for index from reasons, so label i always belongs to
		// record i.
		for (int i = 0; i < strings.length; i++)  strings[i] = reasons[i].udr_reason;
	addItems(createTopMenu(), reasons, strings);
	}
	
}
