package com.cm55.gs.swt.person;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.ItemContainer.MiddleCenterAlign;
import com.cm55.gs.bl.person.PersonModel;
import com.cm55.gs.bl.person.PersonModel.Slot;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Person.PersonStore;
import com.cm55.gs.db.person.GroupSplitter;
import com.cm55.gs.gui.varcol.PersonColumnSource;
import com.cm55.gs.gui.varcol.PersonVarColumn;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.customer.CustomerPicker;
import com.cm55.gs.swt.customer.CustomerSelector;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.classtree.ColumnConfig;
import com.cm55.gs.swt.viewer.TablePanel.FillItemEvent;
import com.cm55.gs.swt.viewer.TablePanel.SingleSelectTablePanel;
import com.cm55.gs.swt.viewer.TablePanel.TableSelectionEvent;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * The screen for personal operations
 */
public class PersonList extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(PersonList.class);

  // The panel that handles personal hierarchical data on the left side
  private ColumnConfig personPanel;

  // Person table
  @Bound public SingleSelectTablePanel personTable;

  @Bound public Button editButton;
  @Bound public Button delButton;
  @Bound public Button toGroupButton;  

  // personal model
  private PersonModel personModel;

  // Customer panel. Display customer information and allow customer operations.
  private CustomerTabSet customerPanel;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/customer/PersonList.html");
  }

  // Individual search tabs
  private PersonSearchTab personSearchTab;

  public PersonList() {
    super();

    addChildren(personPanel = new ColumnConfig(true)); // left hand side class / person selection panel
    addChildren(customerPanel = new CustomerTabSet()); // Customer panel. Displays customer information of the customer being processed.
    addChildren(personSearchTab = new PersonSearchTab()); // center search field composite

    // Panel item generation.
    ItemList buttonsItem = new ItemList(new Item[] {
      new ButtonItem(null, "新規", "newPerson"), 
      new ButtonItem("editButton", "編集", "editPerson"), 
      new ButtonItem("delButton", "削除", "delPerson")
    });

    MiddleCenterAlign centered = new MiddleCenterAlign(new ItemList(new Item[] {
      new ButtonItem("toGroupButton", "ｸﾞﾙｰﾌﾟ変換", "toGroup"),
      personSearchTab.getPanelItem()}));

    ItemList customerPanelItem = new ItemList(new Item[] {
      customerPanel.getPanelItem()
    });

    panelItem = new FormItem(this,
      new Layouts.CompositeItemBuilder(null, 
        new LabeledItem(null, "", new Layouts.ColumnLayout(
          personPanel.getPanelItem(), new FieldItem("personTable", SingleSelectTablePanel.class), null
        ))
        , new Layouts.ColumnLayout(buttonsItem, new MiddleCenterAlign(centered), customerPanelItem))
    );

  }
  
  @SuppressWarnings("unchecked")
  private static final Class<VarColumn<?, ?>>[] columnClasses = (Class<VarColumn<?, ?>>[]) new Class<?>[] {
    PersonVarColumn.Name.class,
    PersonVarColumn.Phone.class,
    PersonVarColumn.ZipCode.class,
    PersonVarColumn.Address1.class,
    PersonVarColumn.Address2.class
  };
  
  private VarColumnBase columnProvider
    = new PersonColumnSource() {

    @Override
    public VarColumn<?, ?>[] getColumns() {
      return VarColumn.createColumns(columnClasses);
    }

    private String columnArrayKey = PersonList.class.getName() + "varColArray";
    @Override
    public Long getId() {
      Object o  = SettingsStore.getByKey(session, columnArrayKey);
      if (o instanceof Long) {
        return (Long)o;
      }
      return null;
    }

    @Override
    public void setId(Long value) {
      SettingsStore.putByKey(session, columnArrayKey, value);
    }

    @Override
    public boolean isSortable(ProgressInfo progRoot, VarColumn<?, ?>[] column) {
      if (progRoot == null) progRoot = new ProgressInfo();

      Long[] idArray = personModel.getIds();
      sortIds(progRoot, column, idArray);

      MessageDialogs.invokeLater(new Runnable() {
        @Override
        public void run() {
          personModel.setIds(idArray);
          personTable.redraw();
        }
      });

      progRoot.done();
      return true;
    }
  };

  private VarColArray columnArray;

  @EventHandler
  public void columnArraySelection(ColumnConfig.ColumnSelectionEvent selection) {
    if (log.isTraceEnabled()) {
      log.trace("columnArraySelection");
    }
    personTable.removeAllColumns();
    personTable.setHeaderVisible(true);
    // 保存された配置が無ければ既定の列で表示する
    columnArray = selection.columns != null? selection.columns : new VarColArray(columnProvider.getColumns());
    columnArray.setSession(session);
    for (int i = 0; i < columnArray.size(); i++) {
      VarColumn<?, ?> column = columnArray.get(i);
      personTable.addColumn(column.getTitle(), column.getWidth(), column.getAlignment().ordinal());
    }
    personTable.redraw();
  }

  @EventHandler
  public void fillTable(FillItemEvent event) {
    if (log.isTraceEnabled()) {
      log.trace("fillTable " + event);
    }
    columnArray.setSession(session);
    event.item.setText(columnArray.getRowStrings(personModel.getSlot(event.index).id));
  }

  @Override
  protected void initialize() {

    // create personal model
    this.personModel = new PersonModel(session);

    // Add a listener to the store so that panels receive personal record selection events.
    PersonStore personStore = (PersonStore) session.getStore(Person.class);
    personStore.addListener(SelectionChange.class, this, "personRecordSelection");

    // Remove all table columns
    personTable.removeAllColumns();

    // Listener that manages column arrays
    personPanel.addListener(ColumnConfig.ColumnSelectionEvent.class, this, "columnArraySelection");
    columnProvider.setSession(session);
    personPanel.setDelegate(columnProvider);

    // listener for filling the table; columns widen to the names they show
    personTable.addListener(FillItemEvent.class, this, "fillTable");
    personTable.setFitMode(true);

    // Listener that catches table selection events and sends customer selection events
    personTable.addListener(TableSelectionEvent.class, this, "selectionChanged");

    // initialize
    reset();
  }

  /** update list with current model and set mask state */
  private void reset() {
    personModel.reset();
    personTable.setItemCount(personModel.getCount());
    personTable.redraw();
    editButton.setEnabled(false);
    delButton.setEnabled(false);
    toGroupButton.setEnabled(false);
  }

  /**
   * When the table selection state changes
   * Set the button mask state.
   * If a row is selected, send a customer selection event.
   */
  @EventHandler
  public void selectionChanged(TableSelectionEvent event) {

    // Current selection. Negative if nothing is selected.
    int row = personTable.getSingleSelectionIndex();

    // Edit and delete buttons are valid if one has been selected
    editButton.setEnabled(row >= 0);
    delButton.setEnabled(row >= 0);
    toGroupButton.setEnabled(row >= 0);

    // Stop if nothing is selected.
    if (row < 0) {
      return;
    }
    CustomerStore customerStore = (CustomerStore) session.getStore(Customer.class);
    Customer customer = personModel.getSlot(row).findCustomer();
    customerStore.select(this, customer);
  }

  /**
   * "New Person" button
   * Select a customer and show the individual of the customer in the list.
   */
  @EventHandler
  public void newPerson(SelectionEvent event) {

    // Select customer
    Customer customer = new CustomerPicker.CustomerPickerDialog(getShell()).execute(session);
    if (customer == null) return;

    // Get personal records related to customers
    Person person = customer.getPerson();

    // Select the person's row, adding it only when the list does not hold it yet
    int row = personModel.indexOf(person.f_id);
    if (row < 0) row = personModel.add(person.f_id);
    personTable.setItemCount(personModel.getCount());
    personTable.setSelection(row);
  }

  /**
   * "Edit" button
   */
  @EventHandler
  public void editPerson(SelectionEvent event) {

    // Selected row
    int row = personTable.getSingleSelectionIndex();
    if (row < 0) return;

    // Selected person
    Person person = personModel.getSlot(row).getPerson();

    // The customer who is associated with the selected individual
    Customer customer = person.findCustomer();
    if (customer == null) return;

    // Check rights
    if (!AccessChecker.lockRecord(getShell(), customer)) return;

    // Display customer edit dialog
    CustomerSelector.openCustomerEditor(getShell(), session, customer, true);

    // Refresh table
    personTable.redraw();
  }

  /**
   * "Delete" button.
   * Delete the selected individual.
   */
  @EventHandler
  public void delPerson(SelectionEvent event) {

    // Selected row
    int row = personTable.getSingleSelectionIndex();
    if (row < 0) return;

    // Selected person
    Person person = personModel.getSlot(row).getPerson();
    Customer customer = person.findCustomer();

    // Check rights (a person made without a customer has no customer record to lock)
    if (customer != null && !AccessChecker.lockRecord(getShell(), customer)) return;

    // request confirmation
    boolean yes = MessageDialogs.askConfirm(getShell(), person.psn_name + " さんを削除して良いですか？\n"
      + "※既に使用されている場合は削除できません。");
    if (!yes) return;

    // delete personal models
    if (!personModel.deleteAt(row)) {
      MessageDialogs.showInfo(getShell(), "削除できませんでした");
      return;
    }

    // Update table item count and select new row
    personTable.setItemCount(personModel.getCount());
    personTable.redraw();
    if (row >= personModel.getCount()) row--;
    personTable.setSelection(row);
  }

  /**
   * "Convert to group" button
   */
  @EventHandler
  public void toGroup(SelectionEvent event) {

    // Selected row
    int row = personTable.getSingleSelectionIndex();
    if (row < 0) return;

    if (log.isTraceEnabled()) {
      log.trace("toGroup " + row);
    }

    // Selected person
    Person person = personModel.getSlot(row).getPerson();

    // Household
    Household household = person.getHousehold();

    // Group separation object created by dialog
    GroupSplitter ptg = new GroupSplitterDialog(getShell()).open(session, household);
    if (ptg == null) return;

    // Request confirmation to user
    boolean yes = MessageDialogs.askConfirm(getShell(), ptg.buildMessage());
    if (!yes) return;

    // perform group separation
    WaitCursor cursor = new WaitCursor(getShell());
    try {
      ptg.createGroup();
    } finally {
      cursor.dispose();
    }

    // switch again
    reset();
  }

  /**
   * Individual record selection acceptance
   */
  @EventHandler
  public void personRecordSelection(SelectionChange<Person> event) {

    // Ignore unless exactly one record is selected
    if (!event.isUnique()) return;

    if (log.isTraceEnabled()) {
      log.trace("personRecordSelection " + event);
    }

    // Do nothing if a new person is not found
    int row = personModel.indexOf(event.loadUnique().f_id);
    if (row < 0) return;

    // Update the table to indicate the location of the new person
    personTable.setSelection(row);
    personTable.setTopIndex(row);

    // Since the individual has been updated, the associated customer has also changed
    // Get a new customer and update the customer panel.
    Slot slot = personModel.getSlot(row);
    Person person = (Person) session.getRecord(slot.id);
    Customer customer = person.findCustomer();
    CustomerStore customerStore = (CustomerStore) session.getStore(Customer.class);
    customerStore.select(this, customer);

    // Allow editing and deleting buttons
    editButton.setEnabled(true);
    delButton.setEnabled(true);
    toGroupButton.setEnabled(true);
  }

  public static class PersonListItem extends AbstractPanelDialog<PersonList> {

    public PersonListItem(Control parentControl) {
      super(parentControl, "個人一覧", new PersonList());
    }
  }
}
