/*
 * Lets the user enter a date range with two date selectors, start and end, placed side by side and
 * optionally labelled with a title. Both selectors report changes to dateChanged, which may copy a
 * date into the empty side and then always fires a ChangeNotice. setSpan loads a DateSpan into the
 * two selectors. getSpan reads them back and checks them against the SpanType level, showing a
 * warning and returning null when they fail. The nested DateSpanDialog wraps the panel in an
 * editor dialog that feeds its input through setSpan and takes its output from getSpan.
 */
package com.cm55.gs.swt.date2;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.tspan.DateSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.dialog2.DateSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import org.eclipse.swt.widgets.Control;

/**
 * 期間入力用の、開始と終了日を入れるパネル。
 * DateSelectorを2個表示する。
 *
 */
public class DateSpanPanel2 extends BasePanel {
	
	/** 指定のレベル */
	private SpanType level;
	
	/** 開始 */
	private DateSelector startField;
	
	/** 終了 */
	private DateSelector endField;
	
	private HelpLauncher help;
	
	public DateSpanPanel2(SpanType level) {
		this(level, null);
	}
	
	public DateSpanPanel2(SpanType level, String title) {
		this(level, title, null);
	}
	
	/**
	 * The help launcher is kept only so getHelp can return it. The title, when given, wraps the
	 * pair of selectors in a LabeledItem.
	 */
	public DateSpanPanel2(SpanType level, String title, HelpLauncher help) {
		this.level =level;
		this.help = help;
		
		addChildren(startField = new DateSelector());
		addChildren(endField = new DateSelector());
		
		Item dateSpanItem = new ItemGroup(new Item[] {startField.getPanelItem(), endField.getPanelItem()});
		if (title != null) dateSpanItem = new LabeledItem(null,title,dateSpanItem);
		panelItem = 
		new FormItem(this,dateSpanItem);
	}
	
  @Override
  protected HelpLauncher getHelp() {
    return help;
  }
	
	@Override
	protected void initialize() {
		// Both selectors share one handler; dateChanged tells them apart by the event's owner.
		startField.addListener(DateSelector.DateChange.class, this, "dateChanged");
		endField.addListener(DateSelector.DateChange.class, this, "dateChanged");
	}
	private final void doNothing() {
	}
	
	/**
	 * 日付が変更された！
	 */
	@EventHandler protected void dateChanged(DateSelector.DateChange e) {
		try {
			// Only SpanType.BOTH fills in the other side. Picking a start while the end is empty
			// copies that date into the end, and picking an end does the same for an empty start.
			// The finally block fires ChangeNotice even on the early return for other levels.
			if (level != SpanType.BOTH) return;
			if (e.owner == startField && endField.getDate() == null) endField.setDate(e.date);
			else if (e.owner == endField && startField.getDate() == null) startField.setDate(e.date);
		} finally {		
			dispatch(new ChangeNotice());
		}	
	}
	
	/** 変更通知 */
	public class ChangeNotice {

	}

	/**
	 * 期間を指定する
	 * @param dateSpan
	 */
	public void setSpan(DateSpan dateSpan) {
		// A null span clears both selectors; the EDate casts choose which setDate overload is
		// called.
		if (dateSpan == null) {
			startField.setDate((EDate)null);
			endField.setDate((EDate)null);
		} else {
			startField.setDate(dateSpan.getStart());
			endField.setDate(dateSpan.getEnd());
		}
	}
	
	/**
	 * 期間を取得する。
	 * レベルに対するエラーチェックを行う。エラーダイアログを出力する。
	 * @return 期間、レベルに反する未入力やエラーの場合にnull
	 */
	public DateSpan getSpan() {
		EDate start = startField.getDate();
		EDate end = endField.getDate();
		
		// SINGLE needs at least one date and BOTH needs both. Any other level skips these checks,
		// so both dates may still be null here.
		switch (level) {
		case SINGLE:
			if (start == null && end == null) {
				MessageDialogs.showWarning(getShell(), "どちらか一方の指定が必要です");
				return null;
			}
			break;
		case BOTH:
			if (start == null || end == null) {
				MessageDialogs.showWarning(getShell(), "両方とも指定する必要があります");
				return null;
			}			
			break;
		}

		// Any exception from the DateSpan constructor is reported as a reversed range, for example
		// start on the 10th and end on the 5th, and null is returned.
		try {
			return new DateSpan(start, end);
		} catch (Exception e) {
			MessageDialogs.showWarning(getShell(), "開始・終了範囲が逆です");
			return null;
		}		
	}
	
	public static class DateSpanDialog extends BaseEditorDialog<DateSpanPanel2, DateSpan> {

		public DateSpanDialog(Control parentControl, SpanType level) {
			this(parentControl, level, null);
		}
		
		public DateSpanDialog(Control parentControl, SpanType level, HelpLauncher help) {
			super(parentControl, "日付範囲", new DateSpanPanel2(level,"日付範囲",help));
			skipBounds = true;
			// The shell is packed so the dialog is sized to fit the panel.
			getShell().pack();
		}

		@Override
		protected void setInput(DateSpan input) {
			panel.setSpan(input);
		}

		@Override
		protected DateSpan getOutput() {
			return panel.getSpan();
		}
	}
	
	
}
