/*
 * Shows an application-modal dialog with a list of text lines, a help button and OK and cancel
 * buttons, and reports whether OK was pressed. showMessage splits one string into lines and passes
 * them to showMessages, which builds the dialog and waits for the result. ok sets confirmed before
 * closing, while cancel closes with it still false.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.gs.help.HelpLauncher;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.EventHandler;
import com.cm55.util.StringUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 汎用メッセージ表示・問い合わせダイアログ
 */
public class HelpMessageDialog extends Dialog {
	
	private HelpLauncher helpAction;
	
	private HelpMessageDialog(Control parentControl, String title, String[]messages, HelpLauncher helpAction) {
		super(parentControl, null, DialogMode.APPLICATION_MODAL, false);
		getShell().setText(title);

		this.helpAction = helpAction;
		// Each message line becomes its own row under the title, so N lines give N rows.
		Item items[] = new Item[messages.length];
		for (int i = 0; i < messages.length; i++) {
			items[i] = new SpacerItem(null, messages[i]);
		}
		Item itemTree = 
			new Layouts.ColumnLayout(null,
				new LabeledItem(null, title, 
					new ItemList(items)
				),
				new Layouts.CompositeItemBuilder(
					new ButtonItem(null, "ヘルプ", "help"),
					null,
					new ItemGroup(
						new ButtonItem(null, "ＯＫ", "ok"),
						new ButtonItem(null, "ｷｬﾝｾﾙ", "cancel")
					)
				)
			);
		new DialogBuilder().applyLayout(getShell(), this, new MenuBarLayout(itemTree));
		// Keeps the dialog at least 400 wide.
		packWithMinWidth(400);
	}
	
	@EventHandler public void help(SelectionEvent e) {
		// Without a HelpLauncher the help button does nothing.
		if (helpAction == null) return;
		helpAction.show();
	}
	
	boolean confirmed = false;
	
	private boolean awaitResult() {
		// confirmed is read right after showCentered, so the result reflects the button only once
		// showCentered has returned after the dialog closes.
		showCentered();
		return confirmed;
	}
	
	@EventHandler public void ok(SelectionEvent e) {
		// confirmed is set before close so it is in place when awaitResult reads it.
		confirmed = true; close();
	}
	
	@EventHandler public void cancel(SelectionEvent e) {
		close();
	}

	public static boolean showMessage(Control control, String title, String messages, HelpLauncher helpAction) {
		String [] items = StringUtil.splitLines(messages, false);
		return showMessages(control, title, items, helpAction);
	}
	
	public static boolean showMessages(Control control, String title, String[]messages, HelpLauncher helpAction) {
		return new HelpMessageDialog(control, title, messages, helpAction).awaitResult();
	}
}
