/*
 * Shows a TerminalListPanel under a prompt asking the user to select or register this terminal.
 * getSelectedTerminal reads the list's current choice and warns the user when nothing is chosen.
 * TerminalSelectWindow wraps the panel as an output dialog that yields a Terminal.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

/**
 * 自分自身の内部端末オブジェクトを選択する。
 */
public class TerminalSelectPanel extends BasePanel {
	
	public static class TerminalSelectWindow extends AbstractOutputDialog<TerminalSelectPanel, Terminal> {
		public TerminalSelectWindow(Control control) {
			super(control, "内部端末選択", new TerminalSelectPanel());
		}
		@Override
		public Terminal getOutput() {
			return panel.getSelectedTerminal();
		}
	}	
	
	
	private static final Logger log = LoggerFactory.getLogger(TerminalSelectPanel.class);
	
	@Bound public TerminalListPanel listPanel;

	public TerminalSelectPanel() {
		// listPanel is assigned and added as a child here because the next line reads its panel
		// item to embed it in this panel's layout.
		addChildren(listPanel = new TerminalListPanel());
		
		var gridItem = new CompositeItemBuilder(null, listPanel.getPanelItem(), null);
		
		panelItem = new FormItem(this, new ColumnLayout(new SpacerItem(null,  "この端末を選択・登録してください"), gridItem, null));
	}

	@Override
	protected void initialize() {
		
	}
	
	private final void reset() {
		
	}
	
	@EventHandler
	public void newTerminal(SelectionEvent e) {
		
	}

	/**
	 * Returns the list's selection unchanged; when nothing is selected it shows a warning and
	 * returns null, so a null result always means the user has already been told.
	 */
	public Terminal getSelectedTerminal() { 
		var terminal = listPanel.getSelectedTerminal();
		if (terminal == null) {
			MessageDialogs.showWarning(getShell(), "端末を選択してください");
			return null;
		}
		return terminal;
	}
}
