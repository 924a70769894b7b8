/*
 * Edits one Bill for a given customer: a payment method chosen from a PayMethodChooser popup, an
 * account text and a checkbox for whether our side bears the transfer fee. PayToDialog sets the
 * customer on the editor before showing the dialog, and this order matters because showRecord
 * checks the record against that customer and save copies the customer's id into the record.
 * showRecord fills or clears the widgets from record. The chooser callback writes the chosen
 * method id straight into record. save checks that a method was chosen, copies the widget values
 * back, writes the record and returns its id.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.pay.Bill;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Label2;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerPayToEditor extends AbstractEditor<Bill> {

	private static final Logger logger = LoggerFactory.getLogger(CustomerPayToEditor.class);

	/**
	 * Set only by PayToDialog.edit; save copies its f_id into the record.
	 */
	private Customer customer;
	private PayMethodChooser methodSelector;
	
	@Bound
	public Button methodButton;
	@Bound
	public Label2 methodLabel;
	
	@Bound
	public TextEdit accountEdit;
	
	@Bound
	public Button incurCheck;


	public CustomerPayToEditor() {
		super(Bill.class, true);

		panelItem = new FormItem(this, 
			new LabeledItem(
				null, 
				"",
				new RowItems(new Item[] {
					new ButtonItem("methodButton", "支払方法", "selectMethod"),
					new LabelItem("methodLabel", ""),										
					
					new SpacerItem(null, "口座番号等"),
					new FieldItem("accountEdit", TextEdit.class),
					
					new SpacerItem(null, "手数料負担"),
					new ButtonItem2("incurCheck", "自社側が負担する", null)
				})
			)
		);
		

	}
	
	@Override
	protected void initialize() {
	}

	@Override
	protected void showRecord() {
		
		
		// When there is no record, every input is disabled and cleared.
		boolean enabled = record != null;
		methodButton.setEnabled(enabled);
		accountEdit.setEnabled(enabled);
		incurCheck.setEnabled(enabled);
		if (record == null) {
			methodLabel.setText("");
			accountEdit.setText("");
			incurCheck.setSelection(false);
			return;
		}
		
		// A record that already has a customer must belong to the customer being edited; this is
		// checked only when assertions are enabled.
		if (record.pyt_customer_id != null) {
			assert record.pyt_customer_id.equals(customer.f_id);
		}
		
		// A record with no method yet leaves the label untouched until one is chosen.
		if (record.pyt_method_id != null) {
			methodLabel.setText(record.getPayMethod().toString());
		}
		
		accountEdit.setText(record.pyt_account);
		incurCheck.setSelection(record.pyt_incur_tr_fee);
	}

	@EventHandler
	public void selectMethod(SelectionEvent e) {
		// The chooser is created on first use and reused afterwards.
		if (methodSelector == null) {
			methodSelector = new PayMethodChooser(getShell(), session);
		}						
		methodSelector.show(methodButton, SWT.BOTTOM, new SelectionCallback<PayMethod>() {
			
			@Override
			public void accept(PayMethod method) {
				// Null means the popup closed without a choice, so the record keeps its current
				// method.
				if (method == null) return;
				record.pyt_method_id = method.f_id;
				methodLabel.setText(method.toString());
			}
		});
	}
	

	@Override
	public EditorResult save() {
		
		// Returns null without writing anything when no method has been chosen.
		if (record.pyt_method_id == null) {
			MessageDialogs.showWarning(getShell(), "支払方法が選択されていません");
			return null;
		}
		
		record.pyt_customer_id = customer.f_id;
		record.pyt_account = accountEdit.getText();
		record.pyt_incur_tr_fee = incurCheck.getSelection();
		// Writes the record only after all three fields are copied; the returned id lets the
		// calling panels read the record back.
		record.write(this);
		return new SaveResult(record.f_id);
	}

	public static class PayToDialog extends EditorFactory<CustomerPayToEditor> {
		public PayToDialog(Control parentControl) {
			super(parentControl, "支払先", new CustomerPayToEditor());
			skipBounds = true;
			// Sizes the dialog to at least 500 wide.
			packWithMinWidth(500);
			
		}
		
		public Long edit(Session session, Long id, Customer customer) {
			// The customer must be set before showDialog, because showing and saving the record
			// both read it.
			panel.customer = customer;
			return super.edit(session, id);			
		}
	 
	}

}
