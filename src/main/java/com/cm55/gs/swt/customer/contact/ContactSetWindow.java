/*
 * Builds a bulk contact set in a panel: the user gathers customers into a ContactSetBuilder by
 * picking one, running an extract or reading the clip list, and the grid and the count label
 * mirror that builder. The nested Launcher hosts the panel in an editor dialog, feeding the input
 * to setContactSet and taking the result from buildContactSet. The builder field stays null until
 * setContactSet runs, so the grid columns and every button handler depend on that call having
 * happened first. buildContactSet checks the inputs, asks for a staff member and creates the set
 * under a progress dialog.
 */
package com.cm55.gs.swt.customer.contact;

import com.cm55.gs.bl.contact.ContactSetBuilder;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.CustomerContactKind;
import com.cm55.gs.db.customer.ContactSet;
import com.cm55.gs.db.export.CustomerExporter;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.clip.CustomerClipList;
import com.cm55.gs.swt.customer.CustomerPicker;
import com.cm55.gs.swt.customer.CustomerListPanel;
import com.cm55.gs.swt.customer.counting.CustomerExtractPage;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export2.ExportPanel.CustomerExportPanel;
import com.cm55.gs.swt.export2.ExportPanel.ExportDialog;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.Invoker.Callback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;
import com.cm55.util.StringUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class ContactSetWindow extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(ContactSetWindow.class);
  
  /**
   * Dialog wrapper that passes the incoming ContactSet (possibly null) to setContactSet and asks
   * buildContactSet for the result, so a failed check there yields a null output.
   */
  public static class Launcher extends BaseEditorDialog<ContactSetWindow, ContactSet> {

    public Launcher(Control parent) {
      super(parent, "一括コンタクト編集", new ContactSetWindow());      
    }

    @Override
    protected void setInput(ContactSet input) {
      panel.setContactSet(input);
    }

    @Override
    protected ContactSet getOutput() {
      return panel.buildContactSet();
    }    
  }
  
  /**
   * Single source of the customer list: grid rows, the count label, clip export and the final
   * create all read this builder by row index.
   */
  private ContactSetBuilder customers;
  private ContactKindSelector contactKindPanel;
  @Bound public CategoryNameInput titleEdit;
  @Bound public Grid customerGrid;
  private CustomerListPanel customerSearchPanel;
  @Bound public Label statusLabel;
  @Bound public Button removeButton;

  public ContactSetWindow() {
    super();
    
    addChildren(contactKindPanel = new ContactKindSelector(false));
    addChildren(customerSearchPanel = new CustomerListPanel());
    
    Item buttons = 
      new Layouts.CompositeItemBuilder(
        new ItemGroup(new Item[] {
          customerSearchPanel.getPanelItem(),
          new ButtonItem(null, "検索", "search")        
        }),
        null,
        new ItemGroup(new Item[] {
          new ButtonItem(null, "抽出", "extract"),
          new ButtonItem("removeButton", "除去", "remove"),
          new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip"),
          new ButtonItem(null, "ｸﾘｯﾌﾟヘ", "toClip"),
          new ButtonItem(null, "クリア", "clear"),  
          new ButtonItem(null, "ｴｸｽﾎﾟｰﾄ", "export")        
        })
      );

      panelItem = new FormItem(this, new Layouts.ColumnLayout(
        new ItemGroup(new Item[] {
          contactKindPanel.getPanelItem(),
          new LabeledItem(null,"名称", new FieldItem("titleEdit",CategoryNameInput.class))
        }),
        new LabeledItem(null,"顧客一覧", new Layouts.ColumnLayout(null,                                   
          new FieldItem("customerGrid",Grid.class),
          new SpacerItem("statusLabel","")
        )),
        new LabeledItem(null,"", buttons)
      ));
            
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/CustContactSet.html");
  }

  @Override
  protected void initialize() {
    customerGrid.setRowSelect(true);
    
    // Both columns read the builder by row index, so the grid row count must be reset after every
    // add, remove or clear to stay in range.
    customerGrid.setColumns(new Column[] {
      new NumberColumn("コード","12345678") {
        @Override
        protected Number getNumber(int row) {
          return customers.getEntry(row).getCustomer().cst_code;
        }
      },
      new Column("名称",null) {
        @Override
        protected String getText(int row) {
          return customers.getEntry(row).getCustomer().getName();
        }
      }
    });        
    customerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "customerSelection");    
    statusLabel.setAlignment(SWT.RIGHT);
    
    removeButton.setEnabled(false);
  }
    
  /**
   * Enables the remove button only while a row is selected, and passes the selected customer to
   * the session's customer store through select with this panel as the source.
   */
  @EventHandler public void customerSelection(GridEvents.GridSelectionEvent e) {
    removeButton.setEnabled(e.row >= 0);    
    if (e.row >= 0) {
      Customer customer = customers.getEntry(e.row).getCustomer();
      Customer.CustomerStore custStore = session.getStore(Customer.class);
      custStore.select(this, customer);
    }
  }
  @EventHandler public void search(SelectionEvent e) {
    Customer customer = (new CustomerPicker.CustomerPickerDialog(getShell())).execute(session);
    if (customer == null) return;
    // A single chosen customer goes through the same add path as bulk sources, so duplicate
    // counting and the info message apply to it as well.
    addCustomers(new Long[] {customer.f_id} );
  }
  
  @EventHandler public void extract(SelectionEvent e) {
    CustomerExtractPage.ExtractDialog dialog = new CustomerExtractPage.ExtractDialog(getShell());
    Long[] customerIds = dialog.execute(session);
    addCustomers(customerIds);
  }
  
  @EventHandler public void remove(SelectionEvent e) {
    int row = customerGrid.getSelectedRow();
    if (row < 0) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "この顧客を除去しますか？");    
    if (yes == false) return;    
    customers.remove(row);
    customerGrid.setRowCount(customers.size());
    // Keeps a selection after removing the last row: with 3 entries and row 2 removed, the size
    // drops to 2 and the selection moves to row 1.
    if (row >= customers.size()) row--;
    customerGrid.setSelection(row, 0);
    statusLabel.setText(customers.size() + " 件");
  }
  
  @EventHandler public void getClip(SelectionEvent e)  {
    Long[] customerIds = CustomerClipList.getCustomerIds(session);    
    addCustomers(customerIds);
  }
  
  /**
   * Shared by search, extract and getClip. A negative row in the builder's result means the grid,
   * label and message are all skipped. Otherwise the grid grows, the first added row is selected
   * and a summary is shown: requested 5 with 2 duplicated reports 5 requested, 2 already
   * registered and a net 3 added.
   */
  private void addCustomers(Long[] customerIds) {    
    ContactSetBuilder.AddStatus added = customers.add(customerIds);
    if (added.row < 0) return;    
    customerGrid.setRowCount(customers.size());
    statusLabel.setText(customers.size() + " 件");
    customerGrid.setSelection(added.row, 0);
    
    String message;
    if (added.duplicated == 0) {
      message = added.requested + " 件を追加しました";
    } else {
      message = added.requested + " 件を追加しました\n\n"
          + "うち " + added.duplicated + " 件は既に登録済みです。\n"
          + "正味 " + (added.requested-added.duplicated) + " 件を追加しました。";
    }    
    MessageDialogs.showInfo((Control) getShell(), message);
    
  }
  @EventHandler public void toClip(SelectionEvent e) {
    CustomerClipList.getInstance().addRecords(session, customers.getCustomerIds());    
  }
  
  @EventHandler public void clear(SelectionEvent e) {
    // An empty list returns at once without a confirmation prompt.
    if (customers.size() == 0) return;
    boolean yes = MessageDialogs.askConfirm(getShell(), "クリアしますか？");
    if (yes == false) return;
    customers.clear();
    customerGrid.setRowCount(0);
    statusLabel.setText(customers.size() + " 件");    
  }  
  
  @EventHandler public void export(SelectionEvent e) {
    Long[] ids = customers.getCustomerIds();
    // Nothing is exported from an empty list; the user gets a warning instead of an empty export
    // dialog.
    if (ids.length == 0) {
      MessageDialogs.showWarning(getShell(), "データがありません");
      return;
    }
    new ExportDialog<CustomerExporter.General, Long[]>(getShell(), new CustomerExportPanel<>()).exportData(session, CustomerExporter.General.class, ids);
  }  
  
  /**
   * A null set starts a fresh builder from the session and leaves the kind and title widgets
   * unchanged. A given set is wrapped and its kind and title are copied into the widgets. Both
   * paths refresh the grid row count and the count label.
   */
  public void setContactSet(ContactSet set) {
    if (set == null) {
      customers = new ContactSetBuilder(session);
    } else {
      customers = new ContactSetBuilder(set);
      contactKindPanel.setValue(customers.getContactKind());
      titleEdit.setText(customers.getTitle());
    }
    customerGrid.setRowCount(customers.size());
    statusLabel.setText(customers.size() + " 件");
  }
  
  /**
   * Checks run in this order and each failure shows a warning and returns null: at least one
   * customer, a contact kind, and a title that is not blank once trimmed. The kind and title are
   * written into the builder before the staff prompt, so they stay set even if creation does not
   * follow.
   */
  public ContactSet buildContactSet() {
    
    if (customers.size() == 0) {
      MessageDialogs.showWarning(getShell(), "顧客が一人も指定されていません");
      return null;
    }
    
    CustomerContactKind contactKind = contactKindPanel.getValue();    
    if (contactKind == null) {
      MessageDialogs.showWarning(getShell(), "顧客コンタクト区分を指定してください");
      return null;
    }
    
    String title = StringUtil.trimToNull(titleEdit.getText());
    if (title == null) {
      MessageDialogs.showWarning(getShell(), "名称を設定してください");
      return null;
    }    
    customers.setContactKind(contactKind);
    customers.setTitle(title);
    
    // ターミナル
    Terminal terminal = Terminal.getCurrent();
    
    // 担当スタッフを選択してもらう
    Staff staff = StaffManager.chooseStaff(
      getShell(), session
    );
    
    // Creation runs inside a progress dialog; the callback hands the progress info, the current
    // terminal and the chosen staff to the builder, and the set it returns becomes this method's
    // result.
    return new ProgressDialog(getShell(), "作成中").run(new Callback<ContactSet>() {
      @Override
      public ContactSet execute(ProgressInfo pi) {
        return customers.create(pi, terminal, staff);
      } 
    });
  }

}
