/*
 * Builds the panel that gives each price slot of an import setting its apply date, tax kind and
 * set of price classes, plus a fallback date for empty values. The grid has one label column and
 * one column per slot. Rows 0 and 1 hold the date and the tax kind, and each later row stands for
 * one maintained price class. Clicking a slot cell edits that slot object in place, and changing
 * the fallback date writes straight into the current setting. initialize must run before
 * applySetting, because the columns and the row count read the price classes it loads.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.goods.PriceClass;
import com.cm55.gs.db.goods.imp.PriceRegisterImportTemplate;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.swt.dialog2.DateSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Control;

/**
 * インポートする価格列ごとの適用日付・税種別・価格種類を設定するパネル。
 */
public class PriceImportDialog extends BasePanel {

	/**
	 * Dialog wrapper whose input is a PriceSetting; it hands the setting to the panel through
	 * applySetting.
	 */
	public static class PriceImportDialogFactory extends BaseErrorDialog<PriceImportDialog, PriceRegisterImportTemplate.PriceSetting> {

		public PriceImportDialogFactory(Control parent) {
			super(parent, "価格設定", new PriceImportDialog());
		}

		@Override
		protected void setInput(PriceRegisterImportTemplate.PriceSetting input) {
			panel.applySetting(input);
		}
	}

	private static final Logger log = LoggerFactory.getLogger(PriceImportDialog.class);

	public @Bound Grid setGrid;
	private DateSelector nullValueField;
	
	private PriceClass[] priceClasses;
	private static final int ROW_DATE = 0;
	private static final int ROW_TAX_KIND = 1;
	private static final int ROW_PRICE_START = 2;
	/**
	 * Alias of ROW_TAX_KIND, so both names address row 1.
	 */
	private static final int ROW_TAX_FLAG = ROW_TAX_KIND;
	private PriceRegisterImportTemplate.PriceSetting currentSetting;
	
	public PriceImportDialog() {
		// The fallback date picker accepts only today or earlier and warns otherwise, while slot
		// dates must be tomorrow or later.
		addChildren(nullValueField = new DateSelector() {
			@Override
			protected boolean isDateAllowed(EDate d) {
				if (d.compareTo(new EDate()) <= 0) return true;
				MessageDialogs.showWarning(getShell(), "指定できる日付は本日までです");
				return false;
			}
		});
		
		panelItem = new FormItem(this,
			new Layouts.ColumnLayout(null, 
				new LabeledItem(null, "価格列・価格種類設定", new FieldItem("setGrid", Grid.class)),
				new LabeledItem(null, "空値のときの適用日付", nullValueField.getPanelItem())
			));
	}

	@Override
	protected void initialize() {
		priceClasses = DbUtil.getInstance(session, PriceClass.AList.class, true).listMaintained();
		nullValueField.addListener(DateSelector.DateChange.class, this, "nullValueChanged");
	}

	public void applySetting(PriceRegisterImportTemplate.PriceSetting s) {
		this.currentSetting = s;
		var slots = s.getSlots();
		var ctx = new ImportContext(session);

		var columns = new ArrayList<Column>();
		columns.add(new Column("価格種類", null) {
			@Override
			protected String getText(int row) {
				if (row == ROW_DATE) return "== 日　付 ==";
				if (row == ROW_TAX_KIND) return "== 税種別 ==";
				// Rows from ROW_PRICE_START map to price classes by offset: with three classes the
				// grid has five rows, and row 4 shows priceClasses[2].
				var cls = priceClasses[row-ROW_PRICE_START];
				return cls.name;
			}
		});
		
		for (var slot:slots) {
			class DateSlotColumn extends TextColumn {
				PriceRegisterImportTemplate.PriceDateSlot slot;
				
				DateSlotColumn(String ordinalStr, String desc, PriceRegisterImportTemplate.PriceDateSlot slot) {
					super(ordinalStr, desc);
					this.slot = slot;
				}

				@Override
				protected String getText(int row) {
					if (row == ROW_DATE) return slot.date == null ? "" : slot.date+"";
					// Blank while unset, 込 when tax is included, 別 when tax is excluded.
					if (row == ROW_TAX_FLAG) return slot.taxIncluded == null ? "" : slot.taxIncluded ? "込" : "別";
					var cls = priceClasses[row-ROW_PRICE_START];
					return slot.priceClasses.contains(cls) ? "○" : "";
				}
				
				@Override
				protected boolean isEditable(int row) {
					return true;
				}
				
				@Override
				protected void onClick(int row) {
					if (row == ROW_DATE) {
						var date = DatePicker.pickDate(getShell(), DatePicker.Range.FUTURE);
						if (date == null) return;
						// A date up to and including today is rejected with a warning and leaves
						// the slot unchanged; a cancelled pick also returns without a change.
						if (date.compareTo(new EDate()) <= 0) {
							MessageDialogs.showWarning(getShell(), "明日以降の日付でなければなりません");
							return;
						}
						slot.date = date;
						invalidateRow(row);
						return;
					}
					
					if (row == ROW_TAX_FLAG) {
						// Clicks turn null into false, and after that false and true alternate; a
						// click never sets the value back to null.
						if (slot.taxIncluded  == null) {
							slot.taxIncluded = false;
						} else {
							if (!slot.taxIncluded) {
								slot.taxIncluded = true;
							}else {
								slot.taxIncluded = false;
							}
						}
						invalidateRow(row);
						return;
					}
					
					// Any other row toggles that row's price class in the slot's set and repaints
					// only that row.
					var cls = priceClasses[row-ROW_PRICE_START];
					if (slot.priceClasses.contains(cls)) {
						slot.priceClasses.remove(cls);
					} else {
						slot.priceClasses.add(cls);
					}
					invalidateRow(row);
				}
			}
			
			var column = new DateSlotColumn(slot.priceSeq.getName(ctx), "1111/11/11 1234", slot);
			columns.add(column);
		}
		setGrid.setColumns(columns.toArray(new Column[0]));
		// The literal 2 must match ROW_PRICE_START so that every price class gets exactly one row.
		setGrid.setRowCount(2+priceClasses.length);
		nullValueField.setDate(s.getDate());
	}
	
	@EventHandler
	public void nullValueChanged(DateSelector.DateChange s) {
		// Requires applySetting to have run first, because before that currentSetting is null.
		currentSetting.setDate(s.date);
	}
	
}
