/*
 * Shows a date panel made of an optional none checkbox, a select button and a label with the
 * chosen date. The button opens DatePicker starting from the current date. An allowed pick, or
 * checking the box, updates selectedDate, the label and the checkbox, then dispatches a
 * DateChange. setDate changes the same state without dispatching. Subclasses can override
 * formatDate and isDateAllowed.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 日付コントロール。日付選択とnull（=指定無し)を選択します。
 *
 */
public class DateSelector extends BasePanel  {

	protected EDate selectedDate;

	@Bound public Button noneCheck;

	@Bound public Label2 dateLabel;

	public DateSelector() {
		this(true);
	}
	
	public DateSelector(boolean none) {
		Item noneItem = null;
		if (none) noneItem = new ButtonItem2("noneCheck", "指定無し", "checkChanged");
		panelItem = new FormItem(this,
			new Layouts.CompositeItemBuilder(
				noneItem,
				new Layouts.CompositeItemBuilder(
					new ButtonItem(null, "日付選択", "selectDate"),
					new LabelItem("dateLabel", "                "),
					null
				),
				null
			));
	}
	
	/**
	 * Starts with the checkbox checked, matching the initial null selectedDate.
	 */
	@Override
	protected void initialize() {
		// 開始時に、noneチェックを行っておく
		if (noneCheck != null) noneCheck.setSelection(true);
	}

	private final void noOp() {}
	
	/**
	 * Updates state and widgets but dispatches no DateChange.
	 */
	public void setDate(EDate date) {
		this.selectedDate = date;

		if (date == null) {
			if (noneCheck != null) noneCheck.setSelection(true);
			dateLabel.setText("");
			return;
		}
		if (noneCheck != null) noneCheck.setSelection(false);
		dateLabel.setText(formatDate(date));
	}
	
	protected String formatDate(EDate date) {
		if (date == null) return "";
		return date.toString();
	}
	
	public EDate getDate() {
		return this.selectedDate;
	}

	@EventHandler public void checkChanged(SelectionEvent e) {
		// The user can only turn the checkbox on. An attempt to uncheck it is reverted without
		// changing the date or dispatching.
		if (!noneCheck.getSelection()) {
			noneCheck.setSelection(true);
			return;
		}
		// その指定無しの場合
		this.selectedDate = null;
		dateLabel.setText("");

		// 日付変更イベントをディスパッチします。
		dispatch(new DateChange());
	}

	@EventHandler public void selectDate(SelectionEvent e) {

		// 日付選択ダイアログを表示する
		EDate date = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, selectedDate);
		// A null result means nothing was picked, so the current date stays.
		if (date == null) return; 
		
		// 日付の適正をチェックする。不適正な場合は何もしない
		if (!isDateAllowed(date)) return;
		
		this.selectedDate = date;
		dateLabel.setText(formatDate(selectedDate));
		
		// 指定無しチェックを外す
		if (noneCheck != null) noneCheck.setSelection(false);

		// 日付変更イベントをディスパッチします。
		dispatch(new DateChange());
	}

	/**
	 * Hook for subclasses to reject a picked date; the default accepts every date. A rejected date
	 * leaves the selection unchanged and nothing is dispatched.
	 */
	protected boolean isDateAllowed(EDate date) {
		return true;
	}

	/** 日付変更イベント */
	public class DateChange {
		/** このコントロール */
		public DateSelector owner = DateSelector.this;

		/** 選択された日付 */
		public EDate date = selectedDate;

		/**
		 * Both fields capture their values at construction, so the event must be built after
		 * selectedDate is set.
		 */
		DateChange() {
		}
	}
}
