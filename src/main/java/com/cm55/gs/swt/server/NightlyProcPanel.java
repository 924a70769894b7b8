/*
 * Edits the nightly processing settings: a spinner for the start hour and a two-choice radio group
 * for previous-day or same-day data, both taken from one NightlyProcConfig record. initialize
 * reads that record through the session and fills the controls. save copies the control values
 * back into the same object and writes it, so it depends on initialize having set config first.
 * NightlyProcWindow hosts the panel as an editor dialog whose Boolean input is ignored.
 */
package com.cm55.gs.swt.server;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.server.NightlyProcConfig;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 夜間処理設定パネル。
 */
public class NightlyProcPanel extends BasePanel {
	
	public static class NightlyProcWindow extends BaseEditorDialog<NightlyProcPanel, Boolean> {
		public NightlyProcWindow(Control control) {
			super(control, "夜間処理設定", new NightlyProcPanel());
		}
		@Override
		protected void setInput(Boolean input) {}
		@Override
		protected Boolean getOutput() {
			return panel.save();
		}
	}
	
	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/server/NightlyProcConfig.html");
	}
	
	private static final Logger log = LoggerFactory.getLogger(NightlyProcPanel.class);

	/** 処理開始時刻スピナ */
	@Bound public Spinner hourSpinner;
	/** 対象ラジオボタン */
	@Bound public RadioGroup targetRadios;

	/** 構成・保存 */
	private NightlyProcConfig config;
	
	/**
	 * コンストラクタ。
	 */
	public NightlyProcPanel() {
		// The ids "hourSpinner" and "targetRadios" given to SpinnerItem and RadioOptions match the
		// names of the @Bound fields declared above.
		panelItem = new FormItem(this,
			new LabeledItem(null, "夜間処理設定", new RowItems(new Item[] {
				new LabelItem(null, "処理時刻"), 
				new SpinnerItem("hourSpinner", null),
				new LabelItem(null, "処理対象"),
				new RadioOptions("targetRadios", new String[] {
					"前日分", "当日分"
				}, null)
			}))
		);
	}

	@Override
	protected void initialize() {
		// The range is set before the stored hour is applied, so the spinner accepts any hour from
		// 0 to 23.
		hourSpinner.setMinimum(0);
		hourSpinner.setMaximum(23);		
		// The loaded object is kept in config because save edits and writes back this same
		// instance.
		config = DbUtil.getInstance(session, NightlyProcConfig.class, true);
		hourSpinner.setSelection(config.processingHour);
		// Index 0 is 前日分 (previous day) and index 1 is 当日分 (same day), so targetToday true selects
		// 1 and false selects 0.
		targetRadios.select(config.targetToday ? 1:0);
	}
	
	public Boolean save() {
		// 設定を保存する
		config.processingHour = hourSpinner.getSelection();
		// Only index 1 stores true; any other index, including no selection, stores false.
		config.targetToday = targetRadios.getSelectionIndex() == 1;
		DbUtil.setInstance(session, config);
		// Always returns true, because nothing in this method reports a failure.
		return true;
	}
}
