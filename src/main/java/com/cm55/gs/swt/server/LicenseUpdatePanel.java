/*
 * Edits the license update settings, an update site and an auto-update checkbox, held in a
 * LicenseUpdateConfig. setConfig keeps the given object and fills the controls. collectConfig
 * validates the site, writes the control values into that same object, saves it with DbUtil and
 * returns it, so setConfig must run first. LicenseUpdateWindow routes the dialog's input and
 * output through these two steps.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.grid.Item;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.LicenseUpdateConfig;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class LicenseUpdatePanel extends BasePanel {

	public static class LicenseUpdateWindow extends BaseEditorDialog<LicenseUpdatePanel, LicenseUpdateConfig> {

		public LicenseUpdateWindow(Control parent) {
			super(parent, "ライセンス更新設定", new LicenseUpdatePanel());
			skipBounds = true;
			packWithMinWidth(480);
		}

		@Override
		public void setInput(LicenseUpdateConfig in) {
			panel.setConfig(in);
		}

		@Override
		public LicenseUpdateConfig getOutput() {
			return panel.collectConfig();
		}
		
	}
	
	private static final Logger log = LoggerFactory.getLogger(LicenseUpdatePanel.class);

	@Bound
	public TextEdit siteText;
	
	/**
	 * The checkbox state from ButtonItem2 "autoCheck" is stored as the autoUpdate flag.
	 */
	@Bound
	public Button autoCheck;
	
	/**
	 * The object passed to setConfig; collectConfig mutates and saves this instance rather than
	 * creating a new one.
	 */
	private LicenseUpdateConfig config;
	
	public LicenseUpdatePanel() {
		panelItem = new FormItem(this, 
			new LabeledItem(null, "", 
				new RowItems(new Item[] {
					new LabelItem(null, "更新サイト："), 
					new CompositeItemBuilder(null, 
						new FieldItem("siteText", TextEdit.class), 
						new ButtonItem(null, "ﾃﾞﾌｫﾙﾄに戻す", "toDefault")
					),
					new LabelItem(null, "自動更新："),
					new ButtonItem2("autoCheck", "自動更新する", null)
				})
			)
		);
	}

	public void setConfig(LicenseUpdateConfig config) {
		this.config = config;
		
		siteText.setText(config.licenseSite);
		autoCheck.setSelection(config.autoUpdate);
	}
	
	@EventHandler
	public void toDefault(SelectionEvent e) {
		// Resets only the text field; nothing is saved until collectConfig runs.
		siteText.setText("license.vendor.example");
	}
	
	public LicenseUpdateConfig collectConfig() {
		// A blank site shows a warning and returns null before any field is assigned, so a
		// rejected attempt leaves config unchanged.
		String site = StringUtil.blankToNull(siteText.getText());
		if (site == null) {
			MessageDialogs.showWarning(getShell(), "更新サイトが指定されていません");
			return null;
		}
		
		config.licenseSite = site;
		config.autoUpdate = autoCheck.getSelection();
		// Saved only after validation succeeds; the returned value is the same object that was
		// passed in.
		DbUtil.setInstance(session, config);
		
		return config;
	}
}
