/*
 * Settings panel for the conversion: two labels show the chosen input folder and output CSV file,
 * and each has a button to change it. The id strings in the constructor match the @Bound label
 * fields and @EventHandler methods of the same names. initialize loads the saved Setting, which
 * the handlers dereference, so it must run before any button is used. JrDatTab shows the panel as
 * a modal dialog whose result comes from convert, which validates and stores the settings,
 * confirms any overwrite and runs JrDatConverter under a progress dialog.
 */
package com.cm55.gs.swt.anydb.jrdat;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.CompositeItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import java.io.File;
import java.io.Serializable;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;

public class JrDatWindow extends BasePanel {

	public JrDatWindow() {
		Item items = new RowItems(new Item[] {
			new LabelItem(null, "JRDATフォルダ："),
			new Layouts.CompositeItemBuilder(null,
				new LabelItem("inputLabel", ""),
				new ButtonItem(null, "設定", "changeInput")
			),
			new LabelItem(null, "出力CSVファイル："),
			new Layouts.CompositeItemBuilder(null,
					new LabelItem("outputLabel", ""),
					new ButtonItem(null, "設定", "changeOutput")
			)
		});
		panelItem = new FormItem(this, new LabeledItem(null, "", items));
	}

	private static final Logger logger = LoggerFactory.getLogger(JrDatWindow.class);

	@Bound
	public Label2 inputLabel;

	@Bound
	public Label2 outputLabel;

	@Override
	protected void initialize() {
		// Loads the Setting stored for this session; either path may still be null when nothing
		// has been saved.
		setting = SettingsStore.getByClass(session, Setting.class);
		if (setting.inputFolder != null) inputLabel.setText(setting.inputFolder);
		if (setting.outputFile != null) outputLabel.setText(setting.outputFile);
	}

	private Setting setting;

	/**
	 * Opens the folder chooser at the current folder when one is set; cancelling leaves the
	 * setting and label unchanged.
	 */
	@EventHandler
	public void changeInput(SelectionEvent e) {
		DirectoryDialog dlg = new DirectoryDialog(getShell());
		if (setting.inputFolder != null) {
			dlg.setFilterPath(setting.inputFolder);
		}
		dlg.setMessage("レジッ子ジュニアのフォルダを指定してください");
		String dir = dlg.open();
		if (dir == null) return;
		setting.inputFolder = dir;
		inputLabel.setText(setting.inputFolder = dir);
	}
	/**
	 * The output path changes only when the save dialog returns a file.
	 */
	@EventHandler
	public void changeOutput(SelectionEvent e) {
		File file = FileDialogs.saveFileInDir(getShell(), "出力先CSVファイルを指定してください", "csv", null, false);
		if (file == null) return;
		outputLabel.setText(setting.outputFile = file.toString());
	}

	/**
	 * Returns true after a finished conversion, and null when the settings fail validation, the
	 * user declines to overwrite, or the conversion throws. Settings are saved before the
	 * overwrite question, so they persist even if the user declines.
	 */
	public Boolean convert() {
		String error = setting.getError();
		if (error != null) {
			MessageDialogs.showError(getShell(), error);
			return null;
		}
		SettingsStore.putObject(session, setting);
		
		File inputFolder = new File(setting.inputFolder);
		File outputFile = new File(setting.outputFile);
		if (outputFile.exists()) {
			boolean yes = MessageDialogs.askConfirm(getShell(), "既に出力ファイルが存在します。\n上書きされますが、よろしいですか？");
			if (!yes) return null;
		}
		JrDatConverter jrdat = new JrDatConverter(inputFolder, outputFile);
		try {
			new ProgressDialog(getShell(), "変換中").run(new Invoker.Callback<Object>() {
				@Override public Object execute(ProgressInfo info) {
					jrdat.convert(info);
					return null;
				}
			});
		} catch (RuntimeException ex) {
			// Catches ConverterException and any other unchecked failure from the converter and
			// shows its message.
			MessageDialogs.showError(getShell(), ex.getMessage());
			return null;
		}
		MessageDialogs.showInfo((Control) getShell(), "変換が終了しました");
		return true;
	}

	@Persistent public static class Setting implements Serializable {

		private static final long serialVersionUID = 1L;

		public String inputFolder;
		public String outputFile;

		/**
		 * Checks run in order and the first failing message is returned; null means both paths are
		 * non-blank, the input is an existing directory and the output's parent folder exists.
		 */
		public String getError() {
			boolean ok = (StringUtil.blankToNull(inputFolder) != null) &&
						(StringUtil.blankToNull(outputFile) != null);
			if (!ok) return "設定を行ってください";
			File f;
			f = new File(inputFolder);
			if (!f.exists()) return "入力フォルダが存在しません";
			if (!f.isDirectory()) return "入力はフォルダではありません";
			f = new File(outputFile).getParentFile();
			if (!f.exists()) return "出力ファイルの親フォルダが存在しません";
			return null;
		}

	}

	public static class JrDatTab extends AbstractOutputDialog<JrDatWindow, Boolean> {
		public JrDatTab(Control parent) {
			super(parent, com.cm55.grid.DialogMode.PRIMARY_MODAL, "レジッ子ジュニア", new JrDatWindow(), true);
			setWidth(480);
		}

		@Override protected Boolean getOutput() {
			return panel.convert();
		}
	}

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/system/miscConv/JrDat.html");
	}

}
