/*
 * Lets the user split one incoming goods quantity across storage divisions (depots or locations),
 * working on a DivisionSet that DivisionEditOpener hands over before the dialog opens. The grid
 * columns read each row straight from that set, and the button handlers change the set through its
 * own methods, which answer with an error message or an index. After each change the grid row
 * count or the edited row is refreshed, and refreshUndividedLabel recomputes the unallocated
 * quantity and the add button. canClose keeps the dialog open while any quantity is still
 * unallocated.
 */
package com.cm55.gs.swt.supplier.incoming;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ButtonRowItem;
import com.cm55.gs.bl.supplier.incoming.SupplierDivider.Division;
import com.cm55.gs.bl.supplier.incoming.SupplierDivider.DivisionSet;
import com.cm55.gs.bl.supplier.incoming.SupplierDivider.NormalDivision;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.gs.swt.popup.DepotLocationSelector;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.server.DepotListDialog;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;

/** 入荷についての振り分けを編集する */
public class IncomingDivisionEditor extends BasePanel {

	/**
	 * Opens the help page at the division section of the incoming list help.
	 */
	@Override
	protected HelpLauncher getHelp() {
		return new HelpLauncher("window/buying/IncomingList.html#Division");
	}

	@Bound public Grid divisionGrid;

	@Bound public Group group;

	@Bound public Button addButton;

	@Bound public Button depotButton;

	@Bound public Button locButton;

	@Bound public Button qtyButton;

	@Bound public Button delButton;

	@Bound public Label unspecLabel;

	/**
	 * Set by DivisionEditOpener.show before the dialog opens; initialize, every column and every
	 * handler read it, so it must be set first.
	 */
	private DivisionSet divisionSet;

	// 保管倉庫選択ダイアログ
	private DepotListDialog depotChooser;
	
	/**
	 * Created in initialize together with depotChooser, because both need the shell and the
	 * session.
	 */
	private DepotLocationSelector locChooser;

	public IncomingDivisionEditor() {

		// Builds the grid with the two notes and the unallocated label beneath it, and a button
		// row below; the third ButtonItem argument names the handler method the button calls.
		panelItem = new CompositeItemBuilder(null,
				new ColumnLayout(null, new FieldItem("divisionGrid", Grid.class),
						new ItemList(new Item[] {
								new SpacerItem(null, "※デポを指定した場合、そのデポ内に商品ロケ設定があればロケが、なければデポが表示されます"),
                                new SpacerItem(null, "※ロケを指定した場合、そのロケが移動先として表示されます。"),
                                new SpacerItem("unspecLabel", "")
							})),

				new ButtonRowItem(new ItemList(new Item[] {
					new ButtonItem("addButton", "振分追加", "appendDiv"),
					new ButtonItem("depotButton", "デポ変更", "changeDepot"),
					new ButtonItem("locButton", "ロケ指定", "changeLoc"),
					new ButtonItem("qtyButton", "数量変更", "changeQty"),
					new ButtonItem("delButton", "振分削除", "deleteDiv")
				}))
		);
		// Wraps everything in a labeled group; initialize fills in the group caption with goods
		// data.
		panelItem = new FormItem(this, new LabeledItem("group", "", panelItem));
	}

	@Override
	protected void initialize() {
		divisionGrid.setRowSelect(true);
		// The column fields are initialized before the constructor body runs, so they already
		// exist when initialize passes them here.
		divisionGrid.setColumns(new Column[] { depotColumn, quantityColumn, remarksColumn });
		divisionGrid.addListener(GridSelectionEvent.class, this, "gridSelection");

		// All buttons start disabled; the four row buttons are enabled later by gridSelection, and
		// addButton only by refreshUndividedLabel.
		addButton.setEnabled(false);
		depotButton.setEnabled(false);
		locButton.setEnabled(false);
		qtyButton.setEnabled(false);
		delButton.setEnabled(false);

		// Row count comes from the set; (-1, -1) starts with no row selected.
		divisionGrid.setRowCount(divisionSet.getDivisionCount());
		divisionGrid.setSelection(-1, -1);
		divisionGrid.redraw();
		
		unspecLabel.setAlignment(SWT.RIGHT);
		depotChooser = new DepotListDialog(getShell(), session);
		locChooser = new DepotLocationSelector(getShell(), session);
		
		// 商品情報セット
		Goods goods = divisionSet.getGoods();
		// Caption is full name, maker name and divide quantity, e.g. a divide quantity of 12 ends
		// the caption with "12 個".
		group.setText(goods.getFullName() + " " + goods.getMakerName() + " " + divisionSet.getDivideQuantity() + " 個");
	}

	private final void doNothing() {
	}

	/**
	 * Add is enabled only while some quantity is unallocated; the label is blank at zero and
	 * otherwise shows the remainder, e.g. 10 divided with 7 allocated shows 3.
	 */
	protected void refreshUndividedLabel() {
		GsQuantity undivided = divisionSet.getUnallocatedQuantity();
		addButton.setEnabled(undivided.isPositive());
		if (undivided.isZero()) {
			unspecLabel.setText("");
		} else {
			unspecLabel.setText("未振分数：" + undivided);
		}
	}

	@EventHandler
	protected void gridSelection(GridSelectionEvent e) {
		// The four row buttons are enabled exactly when a row is selected (row >= 0).
		depotButton.setEnabled(e.row >= 0);
		locButton.setEnabled(e.row >= 0);
		qtyButton.setEnabled(e.row >= 0);
		delButton.setEnabled(e.row >= 0);
	}

	@EventHandler
	public void appendDiv(SelectionEvent e) {
		// The new division takes the whole unallocated quantity, e.g. 3 of 10, which leaves 0 and
		// disables add; a negative index means the set added nothing.
		int index = divisionSet.addDivision(divisionSet.getUnallocatedQuantity());
		if (index < 0) return;
		
		divisionGrid.setRowCount(divisionSet.getDivisionCount());
		divisionGrid.setSelection(index, 0);
		refreshUndividedLabel();
	}

	@EventHandler
	public void changeDepot(SelectionEvent e) {
		// The row is captured now, and the callback applies the chosen depot to that row even if
		// the selection changes while the chooser is open.
		int row = divisionGrid.getSelectedRow();
		if (row < 0) return;
		depotChooser.show(depotButton, SWT.BOTTOM, new SelectionCallback<Depot>() {
			@Override
			public void accept(Depot newDepot) {
				// setDepot returns null on success or a message; on a message it is shown and
				// nothing is redrawn.
				String msg = divisionSet.getDivision(row).setDepot(newDepot);
				if (msg != null) {
					MessageDialogs.showError(getShell(), msg);
					return;
				}
				// Only the edited row is redrawn, then the label and the add button are
				// recomputed.
				divisionGrid.invalidateRow(row);
				refreshUndividedLabel();
			}
		});
	}
	
	@EventHandler
	public void changeLoc(SelectionEvent e) {
		int row = divisionGrid.getSelectedRow();
		if (row < 0) return;
		
		// Same pattern as changeDepot, using setLocation on the captured row.
		locChooser.show(locButton, SWT.BOTTOM, new SelectionCallback<DepotLocation>() {
			@Override
			public void accept(DepotLocation newLoc) {
				String msg = divisionSet.getDivision(row).setLocation(newLoc);
				if (msg != null) {
					MessageDialogs.showError(getShell(), msg);
					return;
				}
				divisionGrid.invalidateRow(row);
				refreshUndividedLabel();
			}
		});
	}

	@EventHandler
	public void changeQty(SelectionEvent e) {
		int row = divisionGrid.getSelectedRow();
		if (row < 0)
			return;

		// The dialog returns null when cancelled.
		Integer value = new PriceInputDialog(getShell(), "数量").open();
		if (value == null)
			return; // キャンセル
		GsQuantity qty = new GsQuantity(value);
		// Negative input is dropped without a message; zero goes on to setQuantity.
		if (qty.isNegative()) return;
		
		// setQuantity answers null on success or a message to show, in which case the row is left
		// undrawn.
		String error = divisionSet.getDivision(row).setQuantity(qty);
		if (error != null) {
			MessageDialogs.showError(getShell(), error);
			return;
		}
		divisionGrid.invalidateRow(row);
		refreshUndividedLabel();
	}

	@EventHandler
	public void deleteDiv(SelectionEvent e) {
		int row = divisionGrid.getSelectedRow();
		if (row < 0) return;
		
		
		Division div = divisionSet.getDivision(row);
		// Only NormalDivision entries may be removed; any other Division kind gets this error.
		if (!(div instanceof NormalDivision)) {
			MessageDialogs.showError(getShell(), "削除できるのは「通常在庫」のみです。");
			return;
		}
		
		// Rows after the removed one shift up, so the grid row count is reset and the selection
		// cleared.
		divisionSet.removeDivision(row);
		divisionGrid.setRowCount(divisionSet.getDivisionCount());
		divisionGrid.setSelection(-1, -1);
		refreshUndividedLabel();
	}

	/**
	 * Fails with a message only while the unallocated quantity is positive; zero passes.
	 */
	protected boolean validateDivision() {
		if (divisionSet.getUnallocatedQuantity().isPositive()) {
			MessageDialogs.showError(getShell(), "未振分の数量があります");
			return false;
		}
		return true;
	}

	// 倉庫/ロケ
	private Column depotColumn = new Column("デポ・ロケ", null) {
		@Override
		protected String getText(int row) {
			Division division = divisionSet.getDivision(row);
			// describeLocation supplies the text; the notes under the grid say which of depot or
			// location it shows.
			return division.describeLocation();
		}
	};

	// 数量
	private RightTextColumn quantityColumn = new RightTextColumn("数量", "0123456789") {
		@Override
		protected String getText(int row) {
			// The quantity column renders the division quantity with toString.
			return divisionSet.getDivision(row).getQuantity().toString();
		}
	};

	// 備考
	private Column remarksColumn = new Column("備考", null) {
		@Override
		protected String getText(int row) {
			// The remarks column shows getRemarks for the row.
			return divisionSet.getDivision(row).getRemarks();
		}
	};

	/**
	 * The dialog hosting the editor; it creates the panel once in its constructor.
	 */
	public static class DivisionEditOpener extends AbstractPanelDialog<IncomingDivisionEditor> {

		public DivisionEditOpener(Control parentControl) {
			super(parentControl, "振り分け編集", new IncomingDivisionEditor());
		}

		public void show(Session session, DivisionSet divisionSet) {
			// The set is assigned before super.open because initialize reads it.
			panel.divisionSet = divisionSet;
			super.open(session);
		}

		@Override
		protected boolean canClose() {
			// Closing is allowed only when validateDivision passes.
			return panel.validateDivision();
		}
	}
}
