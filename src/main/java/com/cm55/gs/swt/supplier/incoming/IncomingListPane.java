/*
 * Shows the incoming records for one ordered goods record in a grid, with the division info of the
 * selected record in a read-only text area beside it. initialize builds the SupplierIncomingTable
 * and the grid model from the session, refresh reloads the table for the current record by its id,
 * and gridSelection writes the chosen record's division text into the area.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.TextItem;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncoming.SupplierIncomingTable;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeColumn.BooleanCell;
import com.cm55.gs.orm.data.TradeColumn.DateColumn;
import com.cm55.gs.orm.data.TradeColumn.NameColumn;
import com.cm55.gs.orm.data.TradeColumn.TimeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.widgets.Control;

/**
 * 仕入商品に対する入荷リスト
 */
public class IncomingListPane extends AbstractEditor<SuppOrderGoods> {

	@Bound public TradeListGrid incomingGrid;

	@Bound public TextItem moveArea;

	public IncomingListPane() {
		// The second argument is passed as false to the AbstractEditor constructor.
		super(SuppOrderGoods.class, false);
		Item listItem = new ColumnLayout(
			null,
			new FieldItem("incomingGrid", TradeListGrid.class),
			null);
		// The list and the text area share the width 70 to 30.
		panelItem = new FormItem(this, new GridItem(null, new Item[] { listItem, new FieldItem("moveArea", TextItem.class) }, new int[] { 70, 30 }));
	}

	protected SupplierIncomingTable incomingTable;

	@Override
	protected void initialize() {
		// The table is built here, not in the constructor, because it needs the session.
		incomingTable = new SupplierIncomingTable(session);
		TradeGridModel model = new TradeGridModel(incomingTable, new TradeColumn[] {
				new BooleanCell("保留", incomingTable.query, "sin_suspended"),
				new DateColumn("日付", incomingTable.traceTable, "trc_date"),
				new TimeColumn("時刻", incomingTable.traceTable, "trc_time"),
				new NameColumn("スタッフ", incomingTable.brNTable, "psn_name"),

				new TradeColumn("個数", incomingTable.query, 2) {
					@Override
					public String format(int line) {
						// The quantity is formatted with the goods' gds_frac_quantity setting.
						SupplierIncoming rec = getRecord(line);
						Goods goods = rec.getGoods();
						return rec.sin_quantity.toString(goods.gds_frac_quantity);
					}
				},
			});
		// One sample string per column, in the same order as the model columns.
		incomingGrid.loadTableData(model, new String[] { "○○○○", "1111/11/11**", "11:11:11**", "スタッフスタッフスタッフ", "01234567890" });
		incomingGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

		// The area is for display only: disabled and not editable.
		moveArea.setEnabled(false);
		moveArea.setEditable(false);
	}

	@Override
	protected void refresh() {
		// The text is cleared first; with no record the table is emptied and no query runs.
		moveArea.setText("");
		if (record == null) {
			incomingTable.clear();
			return;
		}
		// Loads the incoming rows whose sin_order_goods_id equals the record's f_id, then selects
		// the first row when there is one.
		incomingTable.setSql("select f_id from gs_supp_incoming where sin_order_goods_id=" + record.f_id);
		if (incomingTable.list.getRowCount() > 0) {
			incomingGrid.setSelection(0, 0);
		}
	}

	@EventHandler
	public void gridSelection(GridSelectionEvent e) {
		int row = incomingGrid.getSelectedRow();
		// With no selection the area is cleared.
		if (row < 0) {
			moveArea.setText("");
			return;
		}
		SupplierIncoming rec = incomingTable.list.getRecord(row, SupplierIncoming.class);
		// Fetches the record at the row and shows getDivInfo as text.
		String moveInfo = rec.getDivInfo().toString();
		moveArea.setText(moveInfo);
	}

	/**
	 * Dialog titled 入荷リスト that hosts a new IncomingListPane.
	 */
	public static class Opener extends EditorDialog<SuppOrderGoods> {
		public Opener(Control parentControl) {
			super(parentControl, "入荷リスト", new IncomingListPane());
		}
	}
}
