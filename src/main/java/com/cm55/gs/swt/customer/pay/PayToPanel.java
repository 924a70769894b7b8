/*
 * Shows a customer's Bill records in a three-column grid and lets the user add, edit, delete and
 * reorder them with buttons. The FormItem matches each button to an @Bound field and to a handler
 * method by name. setCustomer loads the records into payTos, and the grid's column callbacks read
 * that list by row index, so payTos and the grid row count must change together after every edit.
 * Selection events decide which buttons are enabled, and moving a row rewrites every record's
 * pyt_number from its list position. initialize must run before setCustomer, because it fetches
 * payToDao and sets up the grid that setCustomer uses.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.supplier.payment.SupplierPaymentList;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class PayToPanel extends BasePanel {
	
	private final static Logger logger = LoggerFactory.getLogger(SupplierPaymentList.class);

	@Bound
	public Grid payToGrid;

	private Customer customer;
	private Bill.BillStore payToDao;
	
	/**
	 * Holds the grid rows in display order; every getText callback indexes into this list, so it
	 * must hold exactly as many entries as the grid has rows.
	 */
	private ArrayList<Bill> payTos;
	
	@Bound
	public Button newButton;
	@Bound
	public Button editButton;
	@Bound
	public Button deleteButton;
	@Bound
	public Button upperButton; 
	@Bound
	public Button lowerButton;
	
	public PayToPanel() {
		// Each ButtonItem's first argument matches an @Bound Button field and its third matches
		// the @EventHandler method of the same name in this class, such as newButton and newPayTo.
		panelItem = new FormItem(this,			
			
				new CompositeItemBuilder(
					null,
					new FieldItem("payToGrid", Grid.class),
					new ColumnLayout(
						new ItemList(new Item[] {
							new ButtonItem("newButton", "新規", "newPayTo"),
							new ButtonItem("editButton","編集", "editPayTo"),
							new ButtonItem("deleteButton", "削除", "deletePayTo")
							}),
						null,
						new ItemList(new Item[] {
							new ButtonItem("upperButton", "上へ", "upper"),
							new ButtonItem("lowerButton", "下へ","lower")		
						})
					)
				)		
		);
	}
	
	@Override
	protected void initialize() {

		payToDao = (Bill.BillStore)session.getRelated(Bill.class); 
		payToGrid.setColumns(new Column[] {
			new Column("支払方法", null) {
				@Override protected String getText(int row) {
					return payTos.get(row).getPayMethod().toString();
				}
			},
			new Column("口座等", null) {
				@Override protected String getText(int row) {
					return payTos.get(row).pyt_account;
				}
			},
			new Column("手数料負担", "手数料負担**") {
				@Override protected String getText(int row) {
					Bill payTo = payTos.get(row);
					PayMethod method = payTo.getPayMethod();
					// A method whose standard transfer fee is zero has no fee to bear, so dashes
					// replace the own-side or other-side label.
					if (method.pmd_std_tr_fee.isZero()) return "----";
					return payTo.pyt_incur_tr_fee ? "自社側" : "相手側";				
				}
			}
		});
		payToGrid.setRowSelect(true);
		payToGrid.addListener(GridEvents.GridSelectionEvent.class, this, "payToSelection");
		
		// All buttons start disabled; setCustomer enables new, and selection events enable the
		// rest.
		newButton.setEnabled(false);
		editButton.setEnabled(false);
		deleteButton.setEnabled(false);
		upperButton.setEnabled(false);
		lowerButton.setEnabled(false);
	}
	
	public void setCustomer(Customer customer) {
		// Save the display order of the previous customer's pay-tos
		if (this.customer != null) {
			// Stores each record's list index as pyt_number so the order set in this panel is
			// kept; three rows are written as 0, 1 and 2.
			for (int i = 0; i < payTos.size(); i++) {
				Bill payTo = payTos.get(i);
				payTo.pyt_number = i;
				payTo.write(null);
			}
		}
				
		this.customer = customer;
		// With no customer the list is set to an empty list instead of null, so column callbacks
		// and handlers still see a valid list.
		if (this.customer == null) {
			payTos = new ArrayList<Bill>();
			payToGrid.setRowCount(0);
			newButton.setEnabled(false);
			return;
		}		
		newButton.setEnabled(true);
		payTos = new ArrayList<Bill>(Arrays.asList(payToDao.findByCustomerId(this.customer.f_id)));		
		Bill.BillStore store = (Bill.BillStore)session.getRelated(Bill.class);
		payToGrid.setRowCount(payTos.size());
		// Passes -1 so that no row is selected after the new customer's records are loaded.
		payToGrid.setSelection(-1, -1);
	}
	
	@EventHandler
	public void payToSelection(GridSelectionEvent event) {
		editButton.setEnabled(event.row >= 0);
		deleteButton.setEnabled(event.row >= 0);
		// Mirrors the guards in upper and lower: row 0 cannot move up and the last row cannot move
		// down. With 3 rows, selecting row 2 enables up but not down.
		upperButton.setEnabled(event.row > 0);
		lowerButton.setEnabled(event.row >= 0 && event.row < payTos.size() -1 );
	}
	
	@EventHandler
	public void newPayTo(SelectionEvent event) {
		// The dialog returns the saved record's id, or null when nothing was saved, in which case
		// the list is left unchanged.
		Long id = new CustomerPayToEditor.PayToDialog(getShell()).edit(session, null, customer);
		if (id == null) return;
		
		Bill.BillStore store = (Bill.BillStore)session.getRelated(Bill.class);
		// Reads the new record back by id, appends it, and then selects it as the last row.
		payTos.add(store.findById(id));
		payToGrid.setRowCount(payTos.size());
		payToGrid.setSelection(payTos.size() - 1, 0);
	}
	
	@EventHandler
	public void editPayTo(SelectionEvent event) {
		int row = payToGrid.getSelectedRow();
		if (row < 0) return;
		Bill payTo = payTos.get(row);
		Long id = new CustomerPayToEditor.PayToDialog(getShell()).edit(session, payTo.f_id, customer);
		if (id == null) return;		
		payToGrid.invalidateRow(row);
	}
	
	@EventHandler
	public void deletePayTo(SelectionEvent event) {
		int row = payToGrid.getSelectedRow();
		if (row < 0) return;
		
		boolean yes = MessageDialogs.askConfirm(getShell(), "この支払先を削除しますか？\n※既に使用されている場合は削除できません");
		if (!yes) return;
		
		Bill payTo = payTos.get(row);
		// If delete throws, for example because the record is already in use as the prompt warns,
		// a warning is shown and the row stays in the list.
		try {
			payTo.delete(null);
		} catch(Exception ex) {
			MessageDialogs.showWarning(getShell(), "削除できませんでした");
			return;
		}
		payTos.remove(row);
		payToGrid.setRowCount(payTos.size());
		// Keeps the selection in range: deleting row 2 of 3 leaves 2 rows and selects row 1, while
		// deleting the only row gives -1.
		if (row >= payTos.size()) row--;
		payToGrid.setSelection(row, 0);
	}
		
	@EventHandler
	public void upper(SelectionEvent event) {
		int row = payToGrid.getSelectedRow();
		if (row < 1) return;		
		// Moves the selected record up one place by removing it and reinserting it; row 2 of
		// [A,B,C] gives [A,C,B], and row 1 becomes selected.
		payTos.add(row - 1, payTos.remove(row));
		payToGrid.setSelection(row-1, 0);
		// Up is disabled once the record reaches row 0.
		upperButton.setEnabled(row - 1 > 0);
		savePayTos();
	}
	
	@EventHandler
	public void lower(SelectionEvent event) {
		int row = payToGrid.getSelectedRow();
		// Does nothing when no row is selected or the last row is selected.
		if (row < 0 || (payTos.size() - 1) <= row) return;
		payTos.add(row + 1, payTos.remove(row));
		payToGrid.setSelection(row + 1, 0);
		// With 4 rows, moving from row 1 to row 2 leaves down enabled, but moving from row 2 to
		// row 3 disables it.
		lowerButton.setEnabled(row + 1 < payTos.size() - 1);
		savePayTos();
	}
	
	/** Renumbers the pay-tos in their current order and saves them. */
	private void savePayTos() {
		Transaction savept = session.setSavePoint();
		try {			
			// Numbers start at 0 in list order, so after a move pyt_number matches each record's
			// grid row.
			int number = 0;
			for (Bill rec: payTos) {
				rec.pyt_number = number++;
				rec.write(null);
			}
			savept.commit();
		} finally {
			savept.rollback();
		}
	}
	
}
