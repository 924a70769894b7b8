/*
 * Shows a month picker panel made of an optional none checkbox, a select button and a label that
 * displays the chosen month. Pressing the button opens a MonthMenu below it. Choosing a month, or
 * checking the box, updates selectedMonth and the label and then dispatches a MonthChange.
 * setSelectedMonth changes the same state and widgets but dispatches nothing.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.tspan.MonthSpan;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.YearMonth;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 月の選択コントロール
 *
 */
public class MonthSelector extends BasePanel  {
	private static final Log log = LogFactory.getLog(MonthSelector.class);

	/** 選択月 */
	private YearMonth selectedMonth;
	
	@Bound public Button noneCheck;

	@Bound public Button selectButton;

	@Bound public Label2 monthLabel;

	private MonthMenu monthMenu;
	
	/**
	 * Number of months after the current month that the menu offers. It is read only when the menu
	 * is first built, so it must be set before the first click.
	 */
	private int monthsAhead;
	
	/**
	 * When none is false, no checkbox item is built. The methods other than the checkbox's own
	 * handler guard against noneCheck being null.
	 */
	public MonthSelector(boolean none) {
		Item noneItem = null;
		if (none) noneItem = new ButtonItem2("noneCheck", "指定無し", "noneSelection");
		panelItem = new FormItem(this,
			new Layouts.CompositeItemBuilder(
				noneItem,
				new Layouts.CompositeItemBuilder(
					new ButtonItem("selectButton", "選択", "monthSelection"),
					new LabelItem("monthLabel", "                "),
					null
				),
				null
		));
	}
	
	public MonthSelector() {
		this(true);
	}

	public void setMonthsAhead(int size) {
		if (size < 0) throw new IllegalArgumentException();
		this.monthsAhead = size;
	}
	
	/** 選択されている月を取得します。未選択=nullの場合があります。 */
	public YearMonth getSelectedMonth() {
		return selectedMonth;
	}

	/** 月を選択します。指定無し=nullの場合があります。 */
	public void setSelectedMonth(YearMonth now) {
		this.selectedMonth = now;

		// A null month checks the none box and blanks the label.
		if (selectedMonth == null) {
			if (noneCheck != null) noneCheck.setSelection(true);
			monthLabel.setText("");
			return;
		}
		if (noneCheck != null) noneCheck.setSelection(false);
		monthLabel.setText(selectedMonth.toString());
	}


	@EventHandler public void noneSelection(SelectionEvent e) {
		// The user can only turn the checkbox on. An attempt to uncheck it is reverted without
		// changing the selection or dispatching.
		if (!noneCheck.getSelection()) {
			noneCheck.setSelection(true);
			return;
		}

		// その指定無しの場合
		selectedMonth = null;
		monthLabel.setText("");

		// 月変更イベントをディスパッチします。
		dispatch(new MonthChange());
	}

	@EventHandler public void monthSelection(SelectionEvent e) {
		// The menu is built once and reused, so its range is fixed at the first click. It runs
		// from 59 months before the current month through monthsAhead months after it. With
		// monthsAhead 3, that is 60 past-and-current months plus 3 future ones.
		if (monthMenu == null) {
			YearMonth thisMonth = new YearMonth();
			monthMenu = new MonthMenu(getShell(), 
				new MonthSpan(thisMonth.plusMonths(-59), thisMonth.plusMonths(monthsAhead)));
		}

		monthMenu.show(selectButton, SWT.DOWN, new SelectionDialog.SelectionCallback<YearMonth>() {
			@Override
			public void accept(YearMonth month) {
				selectedMonth = month;
				if (noneCheck != null) noneCheck.setSelection(false);
				monthLabel.setText(month.toString());

				// 月変更イベントをディスパッチします。
				dispatch(new MonthChange());
			}
		});
	}

	/** 月変更イベント */
	public class MonthChange {
		/** このコントロール */
		public final MonthSelector owner = MonthSelector.this;

		/** 選択された月 */
		public final YearMonth month = selectedMonth;

		/**
		 * Both fields capture their values when the event is constructed, so dispatch must come
		 * after selectedMonth is updated.
		 */
		private MonthChange() {
		}
	}
}
