/*
 * Finds a customer from a phone number or code and lets the user pick one from the matches. When
 * no input is given, the user is asked to type one first. The matches from the customer store are
 * sorted and shown in a selection dialog, whose column getters index the same sorted array. The
 * result is the chosen Customer, or null if the user cancels a prompt. When nothing matches, a
 * RuntimeException carries the message shown to the user.
 */
package com.cm55.gs.swt.register.customer;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.register2.SelectionTable;
import com.cm55.gs.swt.register2.TextInputPanel;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class CustomerSelector {
  private static final Logger logger = LoggerFactory.getLogger(CustomerSelector.class);

  public static Customer selectCustomer(Control control, Font font, Session session, String input) {    
    // A null input opens the text prompt. If the user cancels it, null is returned before any
    // search runs.
    if (input == null) {
      input = TextInputPanel.askText(control, "顧客電話番号・コード入力", "顧客の電話番号あるいはコードを入力してください", font, session, false);
      if (input == null) return null;
    }
    CustomerStore customerStore = (CustomerStore) session.getRelated(Customer.class);
    Customer[] customers = customerStore.searchByInput(input);
    // An empty result is reported by throwing, not by returning null, so callers must handle the
    // exception separately from a cancel.
    if (customers.length == 0) {
      throw new RuntimeException("顧客が見つかりません");
    }
    // Active customers sort before deleted ones, and each group is ordered by ascending cst_code.
    // For example, codes 30 (deleted), 12 and 25 are ordered 12, 25, 30.
    Arrays.sort(customers, new Comparator<Customer>() {
      @Override
      public int compare(Customer a, Customer b) {
        int aIsDeleted = a.getDeletedDate() != null ? 1 : 0;
        int bIsDeleted = b.getDeletedDate() != null ? 1 : 0;
        int r = aIsDeleted - bIsDeleted;
        if (r != 0) return r;
        return a.cst_code - b.cst_code;
      }
    });

    
    // Every column reads customers[row] from the sorted array, so the rows appear in the sorted
    // order, with the ☆ and ★ marks matching those used on the customer info panel.
    Customer customer = SelectionTable.showDialog(control, "顧客選択", customers, font, session, new Column[] {
        
        new TextColumn("ポ", "ポ  ") {

          @Override
          protected String getText(int row) {
            return customers[row].cst_rewards_register ? "☆" : "";
          }
        }, 
        new TextColumn("消", "消し") {
          @Override
          protected String getText(int row) {
            return customers[row].getDeletedDate() != null ?  "★" : "";
          }          
        },
        new Column("名称", null) {
          @Override
          protected String getText(int row) {
            return customers[row].getName();
          }
        },
                
        
        new NumberColumn("コード", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            return customers[row].cst_code;
          }
        },
    }
    
    );    
    
    return customer;
  }
}
