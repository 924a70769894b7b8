/*
 * Shows the contact history of one customer in a multi-select grid. refresh takes the customer
 * shown (record), fetches its contacts through the CustomerContact store into records, and sets the row
 * count. Each column's getText indexes that array by grid row. ContactHistoryDialog puts the
 * panel in a CustomerPicker2 window titled for contact history.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.customer.CustomerPicker2;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.widgets.Control;

public class ContactHistoryPanel extends AbstractEditor<Customer> {

  private static final Logger log = LoggerFactory.getLogger(ContactHistoryPanel.class);
    
  @Bound
  public Grid histGrid;
  
  /**
   * Grid row i shows records[i]. It is not cleared when obj is null; the zero row count keeps it
   * from being read.
   */
  private CustomerContact[] records;
  
  public ContactHistoryPanel() {
    super(Customer.class, false);
    panelItem = new FormItem(this, new FieldItem("histGrid", Grid.class));
  }
  
  @Override
  protected void initialize() {
    
    histGrid.setColumns(new Column[] {
        new Column("日時", "1111/11/11 11:11:11 ") {
          @Override
          protected String getText(int row) {
            return records[row].getTrace().toDateTimeString();
          }
        },
        new Column("区分", "＊＊＊＊＊＊＊＊") {
          @Override
          protected String getText(int row) {
            return records[row].getContactKind().cck_name;
          }
        },
        new TextColumn("一括", "＊＊＊") {
          @Override
          protected String getText(int row) {
            // Contacts that carry a contact set id are marked with a circle.
            if (records[row].cct_contact_set_id != null) return "○";
            return "";
          }
        },
        new Column("メモ", null) {

          @Override
          protected String getText(int row) {
            CustomerContact rec = records[row];
            if(rec.cct_memo == null) return "";
            // Newlines are replaced with "|" so a multi-line memo fits one cell.
            return StringUtil.replaceNewlines(rec.cct_memo, "|");
          }
        }
    
    });
    histGrid.setRowSelect(true);
  }
  
  @Override
  protected void refresh() {
	      
    // With no customer, the grid is emptied and the store is not queried.
    if (record == null) {
      histGrid.setRowCount(0);
      return;
    }
    
    CustomerContact.Store contactStore = (CustomerContact.Store)session.getStore(CustomerContact.class);
    records = contactStore.findByCustomer(record);
    histGrid.setRowCount(records.length);    
  }

  
  public static class ContactHistoryDialog 
    extends CustomerPicker2
    implements BaseDialog.ParamDialog  {
    
    public ContactHistoryDialog(Control control) {
      super(control, "コンタクト履歴", new ContactHistoryPanel());
    }
      
  }
  
}
