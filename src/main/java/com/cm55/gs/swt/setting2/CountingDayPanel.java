/*
 * Edits the counting-day setting, stored as a CountingDay, through a time and a choice between two
 * radio options. initialize reads the stored instance into the widgets. saveCountingDay writes the
 * widgets back, stores the setting if it changed, and can recount all counting dates under a
 * progress dialog. showDialog checks the lock through AccessChecker before opening
 * CountingDayDialog, whose output is the value returned by saveCountingDay.
 */
package com.cm55.gs.swt.setting2;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.counting.CountingDay;
import com.cm55.gs.db.counting.CountingStore;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.dialog2.TimePanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * 集計日設定
 * 
 *
 */
public class CountingDayPanel extends BasePanel {
		
	private static class CountingDayDialog extends BasePanel.AbstractOutputDialog<CountingDayPanel, CountingDay> {
		public CountingDayDialog(Control parent) {
			super(parent, "\u96c6\u8a08\u65e5\u8a2d\u5b9a", new CountingDayPanel());
			skipBounds = true;
			getShell().pack();
		}

		@Override
		protected CountingDay getOutput() {
			return panel.saveCountingDay();
		}
	}

	private static final Logger log = LoggerFactory.getLogger(CountingDayPanel.class);

	/**
	 * パネルヘルプ
	 */
	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/system/CountingDay.html");
	}
	
	public CountingDayPanel() {
		super();
		this.addChildren(timePanel = new TimePanel(false));
		this.panelItem = new FormItem(this,
			new LabeledItem(null, "",
				new RowItems(new Item[] {
					new LabelItem(null, "\u6642\u523b\uff1a"),
					timePanel.getPanelItem(),
					new LabelItem(null, "\u958b\u59cb\u30fb\u7d42\u4e86\uff1a"),
					new RadioOptions(
						"startEndRadios",
						new String[] {
							"\u307e\u3067\u3092\u4e00\u65e5\u3068\u3059\u308b",
							"\u304b\u3089\u3092\u4e00\u65e5\u3068\u3059\u308b",
						}, null)
				})
			)
		);
	}

	/** 時刻入力パネル */
	private TimePanel timePanel;
	
	/** 開始・終了選択 */
	@Bound
	public RadioGroup startEndRadios;
	
	private CountingDay countingDay;

	/** {@inheritDoc} */
	@Override
	protected void initialize() {
		// 時刻など
		countingDay = DbUtil.getInstance(session, CountingDay.class, true);
		timePanel.setTime(countingDay.time);
		// The radio index maps to the boolean start: true selects index 1 and false index 0,
		// matching the test in saveCountingDay.
		startEndRadios.select(countingDay.start ? 1 : 0);
	}
	
	/**
	 * 集計日設定を保存
	 * @return 変更前の集計日
	 */
	public CountingDay saveCountingDay() {
		// The copy taken before the widgets are read is both the comparison base and the return
		// value, so the caller gets the setting as it was before this save.
		CountingDay newSave = (CountingDay)countingDay.clone();
		countingDay.time = timePanel.getTime();
		countingDay.start = (startEndRadios.getSelectionIndex() == 1);
		// If neither the time nor the option changed, nothing is stored and no prompt appears.
		if (countingDay.equals(newSave)) return newSave;
		Set<EDate> dateSet = CountingStore.findCountingDates(session);
		// The prompt starts with the number of counting dates found; for example, 30 dates gives a
		// message beginning "30 ".
		boolean yes = MessageDialogs.askConfirm(getShell(), dateSet.size()
				+ " \u65e5\u5206\u3092\u518d\u96c6\u8a08\u3059\u308b\u5fc5\u8981\u304c\u3042\u308a\u307e\u3059\u3002\u3053\u3053\u3067\u518d\u96c6\u8a08\u3057\u307e\u3059\u304b\uff1f");
		// The new setting is stored whether or not the user agrees to the recount; declining only
		// skips the recount.
		DbUtil.setInstance(session, countingDay);
		session.commit(null);
		
		if (yes) {
			// The recount runs inside ProgressDialog, which passes its ProgressInfo to
			// CountingStore.makeupAll, and commit(null) is called again afterwards.
			new ProgressDialog(getShell(), "\u518d\u96c6\u8a08\u4e2d").run(new Invoker.Callback<Object>() {

				@Override
				public Object execute(ProgressInfo pm) {
					CountingStore.makeupAllStores(pm, session);
					return null;
				}
			});
			session.commit(null);
		}
		return newSave;
	}
	
	/**
	 * ダイアログを表示
	 * @param control
	 */
	public static void showDialog(Control control, Session session) {
		// ロック確認
		if (!AccessChecker.lockPreference(control, session, CountingDay.class)) return;
		new CountingDayDialog(control).open(session);
	}
		
}
