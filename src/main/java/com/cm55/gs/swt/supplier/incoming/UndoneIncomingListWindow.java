/*
 * Lists goods that were bought but not yet fully received, filtered by supplier and by an order
 * filter held in a SupplierBuyingModel. The grid columns read Slots from that model on demand, and
 * the supplier selector and the radio group each set a model filter and then call reset to reload
 * the row count. Selecting a row selects its goods in the session's goods store and enables
 * opening the slot's buying group. print builds a Table2 from the same slots, with a title naming
 * the supplier and company lines as headers, and hands it to the print dialog.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.gs.swt.supplier.buying.BuyingGoodsTable;
import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.supplier.SupplierBuyingModel;
import com.cm55.gs.bl.supplier.SupplierBuyingModel.Slot;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.db.misc.CompanyData;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.supplier.SupplierSelectPanel;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/** 未入荷一覧。 */
public class UndoneIncomingListWindow extends BasePanel {

	private static final Logger logger = LoggerFactory.getLogger(UndoneIncomingListWindow.class);

	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/buying/BuyingUndoneList.html");
	}

	// サプライヤ選択パネル
	private SupplierSelectPanel supplierSelector;

	// 未入荷一覧テーブル
	@Bound public Grid undoneGrid;

	// 表示種類選択
	@Bound public RadioGroup typeRadios;

	// 商品表示ボタン
	private GoodsInfoButton infoButton;

	// 仕入表示ボタン
	@Bound public Button viewBuyingButton;

	// 未入荷一覧
	private SupplierBuyingModel undoneList;

	public UndoneIncomingListWindow() {
		// Child panels are registered here, and their panel items are placed in the layout below.
		addChildren(supplierSelector = new SupplierSelectPanel());
		addChildren(infoButton = new GoodsInfoButton());
		// Supplier selector and filter radios on top, the grid in the middle, the goods info
		// button on the left of the bottom row and view and print on the right.
		panelItem = new FormItem(this,
				new ColumnLayout(
						new CompositeItemBuilder(null,
								new LabeledItem(null, "仕入先選択", supplierSelector.getPanelItem()),
								new LabeledItem(null, "表示種類", new RadioOptions("typeRadios", SupplierBuyingModel.OrderFilter.descriptions, "typeSelection"))
								),
						new FieldItem("undoneGrid", Grid.class),
						new CompositeItemBuilder(new ItemGroup(new Item[] { infoButton.getPanelItem() }), null,
								new ItemGroup(new Item[] {
										new ButtonItem("viewBuyingButton", "仕入表示", "viewBuying"),
										new ButtonItem(null, "印刷", "print")
										})
								))
				
				);
		
	}

	@Override
	protected void initialize() {
		// Fires supplierSelection whenever the selector's supplier changes.
		supplierSelector.addListener(SupplierSelectPanel.SelectedSupplierHolder.class, this, "supplierSelection");

		// Each column reads undoneList, which is created further down; getText runs only for rows
		// drawn after reset has set the row count.
		undoneGrid.setColumns(new Column[] {
			
				new Column("仕入先", "仕入先仕入先仕入先") {
					@Override
					protected String getText(int row) {
						return undoneList.getSlot(row).getSupplier().getName();
					}
				},
				
				new Column("発注日", "1111/11/11**") {
					@Override
					protected String getText(int row) {
						EDate orderDate = undoneList.getSlot(row).getOrderDate();
						// A slot with no order date shows "----".
						if (orderDate == null) return "----";
						return orderDate.toString();
					}
				},
				
				new Column("納品日", "1111/11/11**") {
					@Override
					protected String getText(int row) {
						EDate deliveryDate = undoneList.getSlot(row).getDeliveryDate();
						return deliveryDate.toString();
					}
				},
				
				new RightTextColumn("納品No", "1234567890") {
					@Override
					protected String getText(int row) {
						return undoneList.getSlot(row).getDeliveryNumber();
					}
				},
				
				new NumberColumn("コード", "1234567") {
					@Override
					protected Number getNumber(int line) {
						// The code column is numeric and returns gds_code.
						return undoneList.getSlot(line).getGoods().gds_code;
					}
				},
				
				new Column("商品", null) {
					@Override
					protected String getText(int row) {
						return undoneList.getSlot(row).getGoods().getFullName();
					}
				},
				
				new Column("JAN", "012345678901234") {
					@Override
					protected String getText(int row) {
						return undoneList.getSlot(row).getGoods().getJanString();
					}
				},
				
				new RightTextColumn("仕入数", "0123456789012") {
					@Override
					protected String getText(int row) {
						Slot slot = undoneList.getSlot(row);
						// Quantities are formatted with the goods' gds_frac_quantity setting; the
						// next two columns do the same.
						return slot.getQuantity().toString(slot.getGoods().gds_frac_quantity);
					}
				},

				new RightTextColumn("未入荷数", "0123456789012") {
					@Override
					protected String getText(int row) {
						Slot slot = undoneList.getSlot(row);
						return slot.getRemainingQuantity().toString(slot.getGoods().gds_frac_quantity);
					}
				},

				new RightTextColumn("予約数", "予約数**") {
					@Override
					protected String getText(int row) {
						Slot slot = undoneList.getSlot(row);
						return slot.getOrderedQuantity().toString(slot.getGoods().gds_frac_quantity);
					}
				},
				
				new Column("直送顧客", "直送顧客直送顧客") {
					@Override
					protected String getText(int row) {
						// This column is always blank.
						return "";
					}
				},
			}
		);		
		
		undoneGrid.setRowSelect(true);
		undoneGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

		// The model needs the session; the radio starts on the model's current filter, since the
		// radio options come from OrderFilter.descriptions and an index matches an enum ordinal.
		undoneList = new SupplierBuyingModel(session);
		typeRadios.select(undoneList.getOrderFilter().ordinal());

		reset();
	}

	private final void doNothing() {
	}

	/**
	 * Reloads the row count, redraws and disables the view button, because a selected row may no
	 * longer point to the same slot.
	 */
	protected void reset() {
		undoneGrid.setRowCount(undoneList.getSlotCount());
		undoneGrid.redraw();
		viewBuyingButton.setEnabled(false);
	}

	@EventHandler
	protected void supplierSelection() {
		// The selector's supplier is passed as is; print shows that it may be null.
		undoneList.setSupplier(supplierSelector.getSupplier());
		reset();
	}

	@EventHandler
	public void typeSelection(SelectionEvent e) {
		// Turns the radio index back into the OrderFilter at that ordinal, relying on the same
		// order as descriptions.
		undoneList.setOrderFilter(SupplierBuyingModel.OrderFilter.values()[typeRadios.getSelectionIndex()]);
		reset();
	}

	@EventHandler
	public void gridSelection(GridSelectionEvent e) {
		viewBuyingButton.setEnabled(e.row >= 0);
		if (e.row < 0) return;
		
		// Selects the slot's goods in the session's GoodsStore, passing null as the first
		// argument.
		GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);
		goodsStore.select(null, undoneList.getSlot(e.row).getGoods());
	}
	
	@EventHandler
	public void viewBuying(SelectionEvent e) {
		int row = undoneGrid.getSelectedRow();
		// Does nothing without a selection.
		if (row < 0) return;
		Slot slot = undoneList.getSlot(row);

		// Opens BuyingGoodsTable's dialog on the slot's existing buying group.
		BuyingGroup buyingGroup = slot.getBuyingGroup();
		new BuyingGoodsTable.ViewDialog(getShell())
			.open(session, new AbstractBuyingGroup.ExistingBuyingGroup(buyingGroup));
	}

	@EventHandler
	public void print(SelectionEvent e) {
		
		// Without a supplier the title has no name prefix; with one it reads the supplier name, 様
		// and a full-width space, then 仕入済未入荷商品一覧.
		Supplier supplier = supplierSelector.getSupplier();
		
		Table2 table = new Table2();

		StringBuilder title = new StringBuilder();
		if (supplier != null) {
			title.append(supplier.getName() + "様　");
		}
		title.append("仕入済未入荷商品一覧");
		table.setTitle(title.toString());
		

		// Name, phone/fax and address become header lines only when not null, each with the same
		// size arguments.
		CompanyData company = CompanyData.load(session);
		String text;
		text = company.getName();
		if (text != null) table.addHeader(text, 3f, 2);
		text = company.getPhoneFax();
		if (text != null) table.addHeader(text, 3f, 2);
		text = company.getAddress();
		if (text != null) table.addHeader(text, 3f, 2);
		
		// Eleven print columns in the same order as the grid columns.
		table.setColumns(
				new com.cm55.gs.print.Column[] {
					new com.cm55.gs.print.Column("仕入先", -20, 0),
					new com.cm55.gs.print.Column("発注日", 5, 0),
					new com.cm55.gs.print.Column("納品日", 5, 0),
					new com.cm55.gs.print.Column("納品No.", 6, 2),
					new com.cm55.gs.print.Column("コード", 4, 2),
					new com.cm55.gs.print.Column("商品", -70, 0),
					new com.cm55.gs.print.Column("JAN", 7, 2),
					new com.cm55.gs.print.Column("仕入数", 3, 2),
					new com.cm55.gs.print.Column("未入荷数", 3, 2),
					new com.cm55.gs.print.Column("予約数", 3, 2),
					new com.cm55.gs.print.Column("直送顧客", -10, 1)
				}
		);
		
		int lineCount = undoneList.getSlotCount();
		// One row per slot with the same formatting as the grid, including "----" for a missing
		// order date.
		for (int line = 0; line < lineCount; line++) {
			Slot entry = undoneList.getSlot(line);
			
			Row row;
			row = table.addRow();
			row.addTextCell(entry.getSupplier().getName());
			
			EDate orderDate = entry.getOrderDate();
			if (orderDate == null) {
				row.addTextCell("----");
			} else {
				row.addTextCell(orderDate.toString());
			}
			row.addTextCell(entry.getDeliveryDate().toString());
			row.addTextCell(entry.getDeliveryNumber());
			Goods goods = entry.getGoods();
			row.addTextCell("" + goods.gds_code);
			row.addTextCell(goods.getFullName());
			row.addTextCell(goods.getJanString());
			
			row.addTextCell(entry.getQuantity().toString(goods.gds_frac_quantity));
			row.addTextCell(entry.getRemainingQuantity().toString(goods.gds_frac_quantity));
			row.addTextCell(entry.getOrderedQuantity().toString(goods.gds_frac_quantity));
		}
		
		// The title is also passed to the print dialog.
		PrintDialogs.printTables(getShell(), title.toString(), new Table2[] { table });
	}

	/**
	 * Dialog titled 仕入済未入荷一覧 that hosts a new UndoneIncomingListWindow.
	 */
	public static class UndoneIncomingListOpener extends AbstractPanelDialog<UndoneIncomingListWindow> {
		public UndoneIncomingListOpener(Control parentControl) {
			super(parentControl, "仕入済未入荷一覧", new UndoneIncomingListWindow());
		}
	}
}
