/*
 * Lists one customer's individual contacts in a grid and adds, edits or deletes them through
 * IndivContactEditor dialogs. The column getters read rows from a ContactRecords by index.
 * Whenever the customer changes, refreshContacts reloads that store, resets the row count and
 * scrolls to the last row. Choosing a customer or a contact row also passes that customer to the
 * customer store's select with this panel. Edit and delete first check the record's lock and stop
 * with a message if another terminal holds it. The factory feeds its dialog input to showCustomer.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.bl.closing.ContactRecords;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContact;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.customer.ContactTypePanel;
import com.cm55.gs.swt.customer.CustomerPanel2;
import com.cm55.gs.swt.customer.CustomerPanel2.CustomerChange;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;
import com.cm55.util.StringUtil;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 個別コンタクトを編集する。
 */
public class IndivContactList extends BasePanel {

  public static class IndivContactListFactory extends BaseErrorDialog<IndivContactList,Customer> {

    public IndivContactListFactory(Control control) {
      super(control, "個別コンタクトリスト", new IndivContactList());
    }

    @Override
    protected void setInput(Customer input) {
      panel.showCustomer(input);
    }
  }

  private static final Logger logger = LoggerFactory.getLogger(IndivContactList.class);

  public IndivContactList() {
    addChildren(customerPanel = new CustomerPanel2());
    addChildren(contactTypePanel = new ContactTypePanel());
    Item buttonsItem = new ItemGroup(new Item[] {
      new ButtonItem(null, "新規", "newContact"),
      new ButtonItem("editButton", "編集", "editContact"),
      new ButtonItem("deleteButton", "削除", "deleteContact")
    });
    panelItem = new FormItem(this,
      new ColumnLayout(
        new LabeledItem(null, "顧客選択", customerPanel.getPanelItem()),
        new FieldItem("listGrid", Grid.class),
        new LabeledItem(null, "", new CompositeItemBuilder(
          contactTypePanel.getPanelItem(),
          new ActionItem(buttonsItem),
          null
        ))
      )
    );
  }
  @Bound
  public CustomerPanel2 customerPanel;
  @Bound
  public Grid listGrid;
  private ContactTypePanel contactTypePanel;
  @Bound
  public Button editButton;
  @Bound
  public Button deleteButton;

  /**
   * Edit and delete are enabled exactly when a grid row is selected.
   */
  private void updateButtons() {
    int row = listGrid.getSelectedRow();
    editButton.setEnabled(row >= 0);
    deleteButton.setEnabled(row >= 0);
  }

  @Override
  protected void initialize() {
    // A customer picked in the customer panel reloads the list through customerSelection.
    customerPanel.addListener(CustomerPanel2.CustomerChange.class, this, "customerSelection");
    listGrid.setRowSelect(true);
    listGrid.addListener(GridSelectionEvent.class, this, "contactSelection");

    listGrid.setColumns(new Column[]{
      new Column("日時", "1111/11/11 11:11:11 ") {
        @Override
        protected String getText(int row) {
          return contacts.getRecord(row).getTrace().toDateTimeString();
        }
      },

      new Column("スタッフ", "1234567890123456") {
        @Override
        protected String getText(int row) {
          return contacts.getRecord(row).getTrace().getStaff().getName();
        }
      },

      new NumberColumn("番号", "1234567890") {
        @Override
        protected Number getNumber(int row) {
          return contacts.getRecord(row).cct_number;
        }
      },

      new Column("顧客",null) {
        @Override
        protected String getText(int row) {
          Customer customer = contacts.getRecord(row).getCustomer();
          // Shows the customer code and name joined by a full-width colon.
          return customer.cst_code + "：" + customer.getName();
        }
      },

      new Column("区分",  "12345678970123") {
        @Override
        protected String getText(int row) {
          return contacts.getRecord(row).getContactKind().cck_name;
        }
      },

      new Column("メモ",null) {
        @Override
        protected String getText(int row) {
          String memo = contacts.getRecord(row).cct_memo;
          if (memo == null) return "";
          // Line breaks in the memo are replaced with "|" so the memo fits in one cell; for
          // example, "a\nb" becomes "a|b".
          return StringUtil.replaceNewlines(memo, "|");
        }
      }
    });

    // contacts is created after the columns are set. The grid gets rows only through setRowCount,
    // and in this class that is always called after contacts exists.
    contacts = new ContactRecords(session);
  }
  private ContactRecords contacts;



  /**
   * Entry point for the factory. It sets the customer in the panel, then loads that customer's
   * contacts.
   */
  public void showCustomer(Customer customer) {
    customerPanel.setSelectedCustomer(customer);
    refreshContacts(customer);
  }

  @EventHandler
  public void customerSelection(CustomerChange e) {
    refreshContacts(e.customer);
  }


  private void refreshContacts(Customer customer) {
    // A null customer skips the store select but is still passed to setCustomer.
    if (customer != null) {
      Customer.CustomerStore custStore = session.getStore(Customer.class);
      custStore.select(this, customer);
    }

    contacts.setCustomer(customer);

    listGrid.setRowCount(contacts.count());
    // 最終行が見えるようにする
    if (contacts.count() > 0) MessageDialogs.invokeLater(new Runnable() {
      @Override
      public void run() {
        listGrid.showRowAtTop(contacts.count() - 1);
      }
    });
    // The selection may have changed with the new rows, so the button states are recomputed.
    updateButtons();;
  }


  @EventHandler
  public void contactSelection(GridSelectionEvent e) {
    // A negative row skips the store select, and updateButtons then disables edit and delete.
    if (e.row >= 0) {
      Customer customer = contacts.getRecord(e.row).getCustomer();
      Customer.CustomerStore custStore = session.getStore(Customer.class);
      custStore.select(this, customer);
    }
    updateButtons();
  }


  @EventHandler
  public void newContact(SelectionEvent e) {
    // A null contact in the pair makes the editor create a new record for the customer currently
    // selected. A null result means nothing was saved.
    CustomerContact record = new IndivContactEditor.IndivContactEditorFactory(getShell()).executeWith(session, new Pair<>(null, customerPanel.getSelectedCustomer()));
    if (record == null) {
      return;
    }
    // addRecord returns the index where the record was placed; that row is then selected.
    int row = contacts.addRecord(record);
    listGrid.setRowCount(contacts.count());
    listGrid.setSelection(row, 0);
  }


  @EventHandler
  public void editContact(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    CustomerContact record = contacts.getRecord(row);
    {
      // synchronize returns the current lock holder, or null when the record is free. A non-null
      // holder is shown to the user and the edit is abandoned.
      Object lock = record.synchronize(null);
      if (lock != null) {
        MessageDialogs.showInfo(getShell(), "他端末にてロックされています：" + lock);
        return;
      }
    }
    record = new IndivContactEditor.IndivContactEditorFactory(getShell()).executeWith(session, new Pair<>(record, customerPanel.getSelectedCustomer()));
    if (record == null) return;
    // The editor changes the same record object it was given, so redrawing the row is enough to
    // show the edits.
    listGrid.invalidateRow(row);
  }

  @EventHandler
  public void deleteContact(SelectionEvent e) {
    int row = listGrid.getSelectedRow();
    if (row < 0) return;

    CustomerContact record = contacts.getRecord(row);

    {
      // Same lock check as in editContact, done before the user is asked to confirm.
      Object lock = record.synchronize(null);
      if (lock != null) {
        MessageDialogs.showInfo(getShell(), "他端末にてロックされています：" + lock);
        return;
      }
    }

    boolean yes = MessageDialogs.askConfirm(getShell(), "このコンタクト履歴を削除してよいですか？");
    if (!yes) {
      return;
    }
    try {
      // deleteRecord returns the row to select afterwards. If it throws a DbException, the error
      // is shown and the grid is left unchanged.
      row = contacts.deleteRecord(row);
    } catch (DbException ex) {
      MessageDialogs.showInfo(getShell(), "削除できません：" + ex.getMessage());
      return;
    }
    listGrid.setRowCount(contacts.count());
    listGrid.setSelection(row, 0);
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/IndivContactList.html");
  }

}
