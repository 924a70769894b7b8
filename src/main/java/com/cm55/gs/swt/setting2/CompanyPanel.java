/*
 * Shows and edits the company record, with four text fields on the left and a logo image panel on
 * the right. initialize loads CompanyData from the session, and loadData puts its fields into the
 * widgets. saveData copies the widgets back into that same object, stores it with CompanyData.save
 * and returns it. showDialog opens the panel in a dialog only after AccessChecker grants the lock
 * on CompanyData, and the dialog calls saveData before the base saveInput.
 */
package com.cm55.gs.swt.setting2;

import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.image.ImagePanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

/**
 * 会社情報入力パネル
 * 
 *
 */
public class CompanyPanel extends BasePanel {
	private static final Logger log = LoggerFactory.getLogger(CompanyPanel.class);
	
	/** 設定データ */
	private CompanyData data;
	
	/** 名称 */
	@Bound
	public TextEdit nameText;
	
	/** 電話番号 */
	@Bound
	public TextEdit phoneText;

	/** FAX番号 */
	@Bound
	public TextEdit faxText;
	
	/** 住所 */
	@Bound
	public TextEdit addressText;
	
	/**
	 * パネルヘルプ
	 */
	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/setting/CompanyData.html");
	}
	
	public CompanyPanel() {
		super();
		// The logo panel is created and registered first because its panel item goes into the
		// layout below.
		addChildren(logoPanel = new ImagePanel(true));
		Item basicItem = new LabeledItem(null, "\u57fa\u672c\u60c5\u5831",
			new RowItems(new Item[] {
				new SpacerItem(null, "\u540d\u79f0\uff1a"),
				new FieldItem("nameText", TextEdit.class),
				new SpacerItem(null, "\u96fb\u8a71\u756a\u53f7\uff1a"),
				new FieldItem("phoneText", TextEdit.class),
				new SpacerItem(null, "FAX\u756a\u53f7\uff1a"),
				new FieldItem("faxText", TextEdit.class),
				new SpacerItem(null, "\u4f4f\u6240\uff1a"),
				new FieldItem("addressText", TextEdit.class)
			})
		);
		Item logoItem = new LabeledItem(null,
			"\u30ed\u30b4\uff08\u6bd4\u7387\u306e\u76ee\u5b89\uff1a\u6a2a\uff12\u00d7\u7e26\uff11\uff09",
			logoPanel.getPanelItem()
		);
		// The two groups sit side by side; the int array gives one value per item in order, 40 for
		// the text fields and 60 for the logo.
		this.panelItem = new FormItem(this,
				new HorizontalLayout(new Item[] {basicItem, logoItem}, new int[] {40, 60})
		);
	}
	
	/** ロゴ画像パネル */
	private ImagePanel logoPanel;

	/** {@inheritDoc} */
	@Override
	protected void initialize() {
		// データを読み込んで表示
		loadData(CompanyData.load(session));
	}
	
	/**
	 * データを読み込んで表示
	 * @param data
	 */
	public void loadData(CompanyData data) {
		// The object is kept so saveData can update and save it; call this only after the widgets
		// exist, that is from initialize or later.
		this.data = data;
		nameText.setText(data.name);
		phoneText.setText(data.phone);
		faxText.setText(data.fax);
		addressText.setText(data.address);
		logoPanel.setImageBytes(data.logoImage);
	}
	
	/**
	 * データを保存
	 */
	public CompanyData saveData() {
		// saveData needs loadData to have run, since it writes into the kept data object rather
		// than a new one.
		data.name = nameText.getText();
		data.phone = phoneText.getText();
		data.fax = faxText.getText();
		data.address = addressText.getText();
		data.logoImage = logoPanel.getImageBytes();
		CompanyData.save(session, data);
		return data;
	}
	
	/**
	 * 会社情報ダイアログ
	 */
	private static class CompanyDialog extends AbstractPanelDialog<CompanyPanel> {
		public CompanyDialog(Control parentControl) {
			super(parentControl, "\u4f1a\u793e\u60c5\u5831", new CompanyPanel());
		}

		/** {@inheritDoc}	 */
		@Override
		protected void saveInput() {
			panel.saveData();
			super.saveInput();
		}
	}
	
	/**
	 * パネルをダイアログとして表示
	 * @param control
	 * @param session
	 */
	public static void showDialog(Control control, Session session) {
		// ロック確認
		if (!AccessChecker.lockPreference(control, session, CompanyData.class)) return;
		new CompanyDialog(control).loadContent(session);
	}

}
