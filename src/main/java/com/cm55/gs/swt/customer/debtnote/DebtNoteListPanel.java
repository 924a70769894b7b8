/*
 * Shows the customer debit notes of one binder in a grid and keeps the grid in step with customer
 * selection. setBinder stores the binder and calls loadNotes, which fetches the binder's notes,
 * sorts them by customer code and fills the shared notes array. The grid columns, the list
 * printout and the button handlers all read that array by row index. Picking a row loads the
 * customer view and publishes the customer on the customer store. Picks made elsewhere are
 * mirrored back by selecting the matching row. Preview and print hand the selected note to
 * DebtNotePrinter once it is known to have print data.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.db.customer.DeliveryNoteBinder;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.CustomerPanel;
import com.cm55.gs.swt.customer.CustomerListPanel;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.Arrays;
import java.util.Comparator;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public class DebtNoteListPanel extends BasePanel {

  @Bound public Grid noteGrid;
  @Bound public Label2 statusLabel;
  /**
   * Null until a non-null binder is loaded, and set back to null when the binder is cleared. Entry
   * i is grid row i, in ascending customer-code order.
   */
  protected CustomerDebitNote[]notes;
  protected CustomerPanel customerPanel;
  protected CustomerListPanel searchPanel;

  @Bound public Button printListButton;
  @Bound public Button previewButton; 
  @Bound public Button printButton;

  /**
   * Set only through setBinder. printList reads it without a null check, while loadNotes enables
   * the list-print button only when a binder is present.
   */
  private DeliveryNoteBinder binder;
  
  public DebtNoteListPanel() {
    addChildren(customerPanel = new CustomerPanel.CustomerViewPanel());
    addChildren(searchPanel = new CustomerListPanel("顧客検索"));
        
    // Stacks the status label and the grid above a row that holds the customer view, the search
    // panel and three buttons. Each button's third argument matches the name of an @EventHandler
    // method below.
    this.panelItem = new FormItem(this,
        new ColumnLayout(new LabelItem("statusLabel", ""),
            new FieldItem("noteGrid", Grid.class),
            new CompositeItemBuilder(
              customerPanel.getPanelItem(),
              searchPanel.getPanelItem(),
              new ItemGroup(new Item[] {
                  new ButtonItem("printListButton", "一覧印刷", "printList"),      
                  new ButtonItem("previewButton", "選択分ﾌﾟﾚﾋﾞｭｰ", "previewNote"),      
                  new ButtonItem("printButton", "選択分印刷", "printNote")
              }))
        )
     );
   
  }
  
  /**
   * Builds one table with the binder's closing date in its title and a header line of totals. It
   * then adds one row per note in grid order and passes the table to the print dialog.
   */
  @EventHandler public void printList(SelectionEvent e) {
    
    Table2 t = new Table2();
    t.setTitle(binder.cdb_closed_date.toString() + "締　請求書リスト");
    
    StringBuilder desc = new StringBuilder();
    // The customer count is the sum of the binder's two counters, so 12 customers with a balance
    // plus 3 without prints 15.
    desc.append("顧客数：" + (binder.cdb_chargeables + binder.cdb_non_chargeables));
    desc.append("　売掛有：" + binder.cdb_chargeables);
    desc.append("　売掛無：" + binder.cdb_non_chargeables);
    desc.append("　売掛額：" + binder.cdb_charged_total.toString());
    
    t.addHeader(desc.toString(), 3.0F, 2);
    // One shared width for the eight amount columns.
    int w = 5;
    t.setColumns(new Column[] {
        new Column("コード", 4, 2),
        new Column("顧客名", -100, 0),
        new Column("前回請求額", w, 2),
        new Column("訂正額", w, 2),
        new Column("入金額", w, 2),
        new Column("繰越額", w, 2),
        new Column("購入額", w, 2),
        new Column("返品額", w, 2),
        new Column("返金額", w, 2),
        new Column("今回請求額", w, 2)
    });
    
    // The cell order must match the column order above. The correction-amount cell is always an
    // empty string, the same as in the grid.
    for (CustomerDebitNote dn: notes) {
      Row r = t.addRow();
      Customer c = dn.getCustomer();
      r.addCell().setObject(c.cst_code + "");
      r.addCell().setObject(c.getName());
      r.addCell().setObject(dn.cdn_old_charge.toString());
      r.addCell().setObject("");
      r.addCell().setObject(dn.getReceived().toString());
      r.addCell().setObject(dn.getBalance().toString());
      r.addCell().setObject(dn.cdn_new_purchase.toString());
      r.addCell().setObject(dn.getReturned().toString());
      r.addCell().setObject(dn.getRefunded().toString());
      r.addCell().setObject(dn.cdn_new_charge.toString());
    }
    
    PrintDialogs.printTables(getShell(), "請求書リスト", new Table2[] { t });
    
  }
  
  @Override
  protected void initialize() {
    
    noteGrid.setRowSelect(true);
    // Every column reads notes[row], so the row count set in loadNotes must never exceed the
    // length of notes.
    noteGrid.setColumns(new GridControl.Column[] {
    new NumberColumn("コード", "12345678") {
      @Override
      protected Number getNumber(int row) {
        return notes[row].getCustomer().cst_code;
      }
    },
    new GridControl.Column("顧客", null) {
      @Override
      protected String getText(int row) {
        return notes[row].getCustomer().getName();
      }
    },
    new RightTextColumn("前回請求額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return notes[row].cdn_old_charge.toString();
      }
    },
    new RightTextColumn("訂正額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return "";
      }
    },
    new RightTextColumn("入金額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return notes[row].getReceived().toString();
      }
    },
    new RightTextColumn("繰越額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return notes[row].getBalance().toString();
      }
    },
    new RightTextColumn("購入額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return notes[row].cdn_new_purchase.toString();
      }
    },    
    new RightTextColumn("返品額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return notes[row].getReturned().toString();
      }
    },
    new RightTextColumn("返金額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return notes[row].getRefunded().toString();
      }
    },
    new RightTextColumn("今回請求額", "0123456789012") {
      @Override
      protected String getText(int row) {
        return notes[row].cdn_new_charge.toString();
      }   
    }
  });
    // Grid selection events go to noteSelection by method name.
    noteGrid.addListener(GridEvents.GridSelectionEvent.class, this, "noteSelection");
    
    {    
      // Preview and print stay disabled until noteSelection sees a row index of 0 or more.
      previewButton.setEnabled(false);
      printButton.setEnabled(false);
    }
    
    // The listener also receives selections this panel publishes itself; customerSelection drops
    // those by checking the event source.
    CustomerStore customerStore = (CustomerStore) session.getStore(Customer.class);
    customerStore.addListener(SelectionChange.class, this, "customerSelection");    
  }
  
  /**
   * A null binder empties the grid and the status label instead of loading notes.
   */
  public void setBinder(DeliveryNoteBinder binder) {
    this.binder = binder;
    loadNotes();
  }
  
  private void loadNotes() {
    if (binder != null) {
      CustomerDebitNote.Store debtNoteStore = (CustomerDebitNote.Store) session.getStore(CustomerDebitNote.class);
      // Only notes whose binder id equals this binder's id are fetched.
      notes = debtNoteStore.getWhere(null, "cdn_binder_id=" + binder.f_id);
      // Sorting by customer code fixes the row order that the grid, printList and the index search
      // in customerSelection all depend on.
      Arrays.sort(notes, new Comparator<CustomerDebitNote> () {
        @Override
        public int compare(CustomerDebitNote c1, CustomerDebitNote c2) {
          return c1.getCustomer().cst_code-c2.getCustomer().cst_code;
        }        
      });
      noteGrid.setRowCount(notes.length);
      // A note counts as having a balance when its new charge is nonzero. For example, 10 notes
      // with 7 nonzero charges show 10, 7 and 3.
      int chargeable = 0;
      for (CustomerDebitNote n: notes) {
        if (n.cdn_new_charge.isNonZero()) ++chargeable;
      }
      statusLabel.setText("総数：" + notes.length + "　売掛有：" + chargeable + "　売掛無：" + (notes.length-chargeable));    
    } else {
      notes = null;
      noteGrid.setRowCount(0);
      statusLabel.setText("");
    }
    // The selection is cleared after every reload so that no old row index points into the
    // replaced array.
    noteGrid.setSelection(-1, -1);
    // This is the only place the list-print button is enabled or disabled, so printList can run
    // only after a non-null binder has been loaded.
    printListButton.setEnabled(binder != null);
  }
  
  protected void reset() {
  }
  
  /**
   * 請求書選択イベント
   */
  @EventHandler protected void noteSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means nothing is selected, and both single-note buttons are disabled in that
    // case.
    previewButton.setEnabled(e.row >= 0);
    printButton.setEnabled(e.row >= 0);
    if (e.row < 0) return;
    CustomerDebitNote note = notes[e.row];
    customerPanel.load(note.getCustomer());
        
    // 顧客選択イベントを発行
    CustomerStore customerStore = (CustomerStore) session.getStore(Customer.class);
    // The event is published with this panel as its source, so customerSelection ignores the echo
    // and no selection loop forms.
    customerStore.select(this, note.getCustomer());
  }
  
  /**
   * 顧客選択イベント
   */
  @EventHandler public void customerSelection(SelectionChange<Customer> e) {
    // このクラスによる選択の場合はなにもしない
    if (e.source == this) return;
  
    // 単一選択でない場合にはこの画面での構造からいって受け付けられない
    if (!e.isUnique()) return;
    
    // The customer view is loaded before the null check, so it is passed null as well when no
    // customer comes back.
    Customer customer = e.loadUnique();
    customerPanel.load(customer);
    if (customer == null) return;
    if (notes == null) return;
    // A linear search by customer id selects the first matching row at column 0. If no note
    // belongs to the customer, the grid selection is left unchanged.
    for (int i = 0; i < notes.length; i++) {
      CustomerDebitNote note = notes[i];
      if (note.cdn_customer_id.equals(customer.f_id)) {
        noteGrid.setSelection(i, 0);
        return;
      }
    }
  }
  
  
  /**
   * 選択した顧客の請求書をプレビュー印刷する。
   */
  @EventHandler public void previewNote(SelectionEvent e) {
    // The selected row indexes notes directly, and a negative value means nothing is selected.
    int row = noteGrid.getSelectedRow();
    if (row < 0) return;
    CustomerDebitNote note = notes[row];
    
    // 印刷データがない場合にはエラーになる。
    CustomerDebitNote.Data data = note.getData();
    if (data.reportPrint == null) {
      MessageDialogs.showError(getShell(), "印刷対象がありません");
      return;
    }       
    
    // Any exception from the preview is shown to the user with its message rather than propagated.
    try {        
      DebtNotePrinter.previewNote(getShell(), note);
    } catch (Exception ex) {
      MessageDialogs.showError(getShell(), "プレビューできません：" + ex.getMessage());
    }    
  }

  /**
   * 選択した顧客の請求書を印刷する。
   */
  @EventHandler public void printNote(SelectionEvent e) {
    // Runs the same checks as previewNote but prints the note instead of showing it.
    int row = noteGrid.getSelectedRow();
    if (row < 0) return;
    CustomerDebitNote note = notes[row];
    
    // 印刷データがない場合にはエラーになる。
    CustomerDebitNote.Data data = note.getData();
    if (data.reportPrint == null) {
      MessageDialogs.showError(getShell(), "印刷対象がありません");
      return;
    }       
    
    try {        
      DebtNotePrinter.printNote(getShell(), note);      
    } catch (Exception ex) {
      MessageDialogs.showError(getShell(), "印刷できません：" + ex.getMessage());
    }    
  }
}
