/*
 * Shows an export button whose popup menu lists formats. It writes the ReportTable from
 * createModel to an Excel or CSV file the user picks. ExportFormat both labels the menu and
 * dispatches the choice. The menu lists the constants in values() order, so the returned index
 * selects the matching constant, whose run calls exportExcel or exportCsv. Subclasses supply the
 * data by overriding createModel.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FileDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.bl.spreadsheet.ReportTable;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;

import java.io.File;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class ExportPanel extends BasePanel {
	/**
	 * Adding a constant adds a menu entry, and its run decides what that entry does.
	 */
	private enum ExportFormat {
		EXCEL("Excel形式") {
			@Override
			public void run(ExportPanel panel) {
				panel.exportExcel();
			}
		}, CSV("CSV形式") {
			@Override
			public void run(ExportPanel panel) {
				panel.exportCsv();
			}
		};
		
		public final String desc;
		
		ExportFormat(String desc) {
			this.desc = desc;
		}
		
		public abstract void run(ExportPanel panel);
	}
	
	private static final Log log = LogFactory.getLog(ExportPanel.class);

	// 最後に出力したディレクトリ
	private static File lastDirectory;
	
	@Bound public Button button;
	
	private PopupMenu menu;

	public ExportPanel() {
		panelItem = new FormItem(this, 
			new ButtonItem("button", "ｴｸｽﾎﾟｰﾄ", "export"));
	}
	
	@Override
	protected void initialize() {
		// export shows this menu, so it relies on initialize having run first.
		menu = 
			new PopupMenu(getShell(), 
				new Converter<ExportFormat, String>(String.class) {
					@Override public String convert(ExportFormat action) {
						return action.desc; 
					}
				}.toTypedArray(ExportFormat.values()));
	}

	private final void noOp() {}
	
	/** 書き出すデータを定義します */
	protected ReportTable createModel() {
		// The default returns null, which makes both exports return without asking for a file.
		return null;
	}
	
	private void exportExcel() {
		if (log.isTraceEnabled()) log.trace("excel");
		ReportTable model = createModel();
		if (model == null) return;
		
		// 書き出し先ファイルの指定を求める
		File file = FileDialogs.saveFile(getShell(),
			"書き込み先Excelファイルの指定", "xls", lastDirectory, 
			model.getTitle(), true
		);
		if (file == null) return;
		
		// Kept in a static field, so every ExportPanel offers this directory next time. It is
		// saved before writing, even when the write then fails.
		lastDirectory = file.getParentFile();
		
		// excelファイル書き出し
		try {
			model.writeExcel(true, file);
		} catch (IOException ex) {
			// Write errors are shown as a warning dialog instead of propagating.
			MessageDialogs.showWarning(getShell(), "書き込めません：" + ex.toString());
		}
	}
	
	private void exportCsv() {
		if (log.isTraceEnabled()) log.trace("csv");
		ReportTable model = createModel();
		if (model == null) return;

		// 書き出し先ファイルの指定を求める
		File file = FileDialogs.saveFile(getShell(),
			"書き込み先CSVファイルの指定", "csv", lastDirectory, 
			model.getTitle(), true
		);
		if (file == null) return;
		
		// Same directory bookkeeping as the Excel export.
		lastDirectory = file.getParentFile();
		
		// csvファイル書き出し
		try {
			model.writeCsv(true, file);
		} catch (IOException ex) {
			MessageDialogs.showWarning(getShell(), "書き込めません：" + ex.toString());
		}
	}

	@Override
	protected void applyEnabled() {
		super.applyEnabled();
		// Keeps the button's enabled state in step with the panel.
		button.setEnabled(isEnabled());
	}
	
	@EventHandler public void export(SelectionEvent e) {
		menu.show(button, SWT.LEFT, new SelectionDialog.SelectionCallback<Integer>() {
			@Override public void accept(Integer index) {
				if (log.isTraceEnabled()) log.trace(" " + index);
				// The index is a position in ExportFormat.values(), so 0 runs EXCEL and 1 runs
				// CSV.
				ExportFormat.values()[index].run(ExportPanel.this);
			}
		});
	}

}
