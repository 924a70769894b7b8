/*
 * Edits a tree of area nodes whose items are locations, each held by a household or a group, in a
 * split view: the tree on the left, the item table on the right, and a location panel below the
 * table. Node menu actions create households and groups, set a zip code on a node's items, or
 * print addresses. Row popup actions edit, delete, convert or sort the rows. AreaDialog wraps the
 * editor with a customer panel and keeps the two in step through selection events. Dialog-level
 * edits run under one savepoint that init opens and onClose commits.
 */
package com.cm55.gs.swt.area;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.WaitCursor;
import com.cm55.grid.DialogMode;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Household;
import com.cm55.gs.db.br.Household.HouseholdStore;
import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.LocationNames;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.br.Person.PersonStore;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.customer.Customer.CustomerStore;
import com.cm55.gs.db.person.GroupSplitter;
import com.cm55.gs.gui.varcol.LocationVarColumn;
import com.cm55.gs.gui.varcol.LocationVarColumnBase;
import com.cm55.gs.gui.varcol.VarColArray;
import com.cm55.gs.gui.varcol.VarColumn;
import com.cm55.gs.gui.varcol.VarColumnBase;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.customer.CustomerSelector;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.menu.ControlAction;
import com.cm55.gs.swt.menu.TableBinder;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.gs.swt.classtree.ItemTablePanel.CachingDelegateFactory;
import com.cm55.gs.swt.classtree.ItemTablePanel.EditableItemPanel;
import com.cm55.gs.swt.classtree.ItemTablePanel.ItemDelegate;
import com.cm55.gs.swt.classtree.ItemTablePanel.ItemSelectionEvent;
import com.cm55.gs.swt.classtree.ItemTablePanel.ReadOnlyItemPanel;
import com.cm55.gs.swt.classtree.ClassTreePanel.EditablePanel;
import com.cm55.gs.swt.classtree.ClassTreePanel.NodeDelegateProvider;
import com.cm55.gs.swt.classtree.ClassTreePanel.ViewOnlyPanel;
import com.cm55.gs.swt.household.member.HouseholdEditor;
import com.cm55.gs.swt.person.GroupSplitterDialog;
import com.cm55.util.ArrayUtil;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class AreaEditor extends ListView {

  private static final Logger LOG = LoggerFactory.getLogger(AreaEditor.class);

  public AreaEditor() {
    // editable must be set before createLayout runs, because createLayout picks the editable or
    // view-only tree and item panels from this flag.
    this.editable = true;
    panelItem = new FormItem(this, createLayout(editable));

    // Every tree node gets a fresh AreaMenu, whatever ClassTree is passed in.
    setNodeDelegateProvider(new NodeDelegateProvider() {
      @Override
      public NodeDelegate createDelegate( ClassTree ct ) {
        return new AreaMenu();
      }
    });

    // The caching factory creates AreaItemDelegate instances; its base class decides how they are
    // reused.
    setItemDelegateFactory(new CachingDelegateFactory() {
      @Override
      protected ItemDelegate createNewDelegate() {
        return new AreaItemDelegate();
      }
    });

  }

  /**
   * Supplies the area icon and the context menu for tree nodes; its actions act on selectedNode
   * and on the panel's session.
   */
  public static class AreaMenu extends NodeDelegate {

    @Override
    public Image getImage( Object element ) {
      return Icons.areaIcon;
    }

    @Override
    public NodeMenu getMenu() {
      // The menu is built on the first call and the same instance is returned after that.
      if (menu != null) return menu;

      menu = new NodeMenu(
        new NodeCopyAction(),
        new NodeDeleteAction(),
        new NodeRenameAction(),
        new Separator(),
        new NodeMoveAction(),
        createMoveAction(),
        new NodeRefreshAction(),
        new Separator(),
        new NewHouseholdAction(),
        new NewGroupAction(),
        new Separator(),
        new SetZipCodeAction(),
        new Separator(),
        new PrintAddressAction());

      return menu;
    }

    protected class NewHouseholdAction extends ActionBase {
      protected NewHouseholdAction() {
        super("新規世帯作成");
      }

      @Override
      public void run() {
        // Creates an empty household with its location, then asks the user to add a person to it.
        // The tree gets the household's location only if both steps succeed.
        Session session = panel.getSession();

        // Create the new Household at once.
        Household household;
        // The commit is reached only when a person was created. If the selector returns null, the
        // early return still runs the finally rollback, which undoes the household created under
        // this savepoint.
        Transaction savePt = session.setSavePoint();
        try {
          HouseholdStore householdStore = session.getStore(Household.class);
          household = householdStore.createWithLocation();

          // And select into the household.
          Long resultValue = CustomerSelector.createPerson(panel.getShell(), panel.getSession(), household.f_id);
          if (resultValue == null) return;

          savePt.commit();
        } finally {
          savePt.rollback();
        }
        if (LOG.isTraceEnabled()) LOG.trace("new Household " + household);

        // Addition to the tree
        Location location = household.getLocation();
        // Appends the new location to the selected node; -1 is passed as the insertion position.
        ClassTree ct = selectedNode.getClassTree();
        ct.insertItems(new ClassTree.Item[] {new ClassTree.Item(ct, location.f_id)}, selectedNode, -1, true);
      }
    }

    protected class NewGroupAction extends ActionBase {
      protected NewGroupAction() {
        super("新規グループ作成");
      }

      @Override
      public void run() {
        Session session = panel.getSession();

        // The selector creates the customer and returns its id, or null on cancel. The customer's
        // group location is what goes into the tree.
        Long resultValue = CustomerSelector.createHousehold(panel.getShell(), session);
        if (resultValue == null) return;
        Customer customer = session.getById(resultValue);

        Location location = customer.getGroup().getLocation();
        ClassTree ct = selectedNode.getClassTree();
        ct.insertItems(new ClassTree.Item[] {new ClassTree.Item(ct, location.f_id)}, selectedNode, -1, true);
      }

    }

    protected class SetZipCodeAction extends ActionBase {
      protected SetZipCodeAction() {
        super("郵便番号設定");
      }

      @Override
      public void run() {
        Shell shell = panel.getShell();

        String zipCodeStr = InputDialogs.showInput(shell, "郵便番号設定", "設定する郵便番号を入力", null);
        // A null input means the dialog was cancelled, so nothing is written.
        if (zipCodeStr == null) return;

        boolean yes = MessageDialogs.askConfirm(shell, "「" + zipCodeStr + "」をすべてのアイテムに設定します");
        if (!yes) return;

        // The wait cursor and the savepoint are both released in the finally block, even if
        // writing a record throws.
        WaitCursor cursor = new WaitCursor(shell);

        Transaction savePt = panel.getSession().setSavePoint();
        try {

          ClassTree.Node node = selectedNode;
          {
            Location.LocationStore locStore = panel.getSession().getStore(Location.class);
            // Loads every location whose id is an item of the selected node in one call, then
            // overwrites each zip code and writes it.
            Location[] cs = locStore.getRecords((ProgressInfo)null, node.getItemIds());
            for (Location loc : cs) { // 郵便番号を設定
              loc.loc_zip_code = zipCodeStr;
              loc.write(null);
            }
          }
          savePt.commit();
        } finally {
          savePt.rollback();
          cursor.dispose();
        }
      }
    }

    public static class PrintAddressAction extends ActionBase {

      public PrintAddressAction() {
        super("住所を印刷");
      }

      @Override
      protected void updateEnabled() {
        // Enabled only while a tree node is selected, since run reads selectedNode straight away.
        setEnabled(selectedNode != null);
      }

      @Override
      public void run() {
        // The confirmation shows the total item count of the selected node, the same subtree that
        // is printed below.
        boolean ok = MessageDialogs.askConfirm(getPanel().getShell(), "対象住所数は " + selectedNode.getTotalItemCount() + " 件です。\n印刷しますか？");
        if (!ok) return;

        Session session = getPanel().getSession();
        Location.LocationStore locationStore = session.getStore(Location.class);
        Group2.GroupStore groupStore = session.getStore(Group2.class);
        HouseholdStore householdStore = session.getStore(Household.class);

        Table2 table = new Table2();
        table.setTitle(selectedNode.getFullPath("＞") + " 以下住所リスト");
        // Four columns: zip code, address 1, address 2, and the household or group description.
        table.setColumns(new Column("〒", 5, 0),
          new Column("住所1", -50, 0),
          new Column("住所2", 10, 0),
          new Column("世帯・ｸﾞﾙｰﾌﾟ", -50, 0)
          );

        WaitCursor cursor = new WaitCursor(getPanel().getShell());
        try {
          // The anonymous object exists only so that addNodeRows can call itself. It walks the
          // selected node and then each child, depth first.
          new Object() {
            void addNodeRows(ClassTree.Node node) {

              // Each node starts with a separator row that carries its full path in the second
              // column, so the printout is split by area.
              Row row = table.addRow();
              row.addTextCell("--------");
              row.addTextCell(node.getFullPath("＞"));
              row.addTextCell("--------");
              row.addTextCell("--------");

              for (ClassTree.Item item : node.getItems()) {
                Location location = locationStore.getRecord(item.id);
                row = table.addRow();
                row.addTextCell(location.loc_zip_code);
                row.addTextCell(location.loc_address1);
                row.addTextCell(location.loc_address2);
                // A group on the location wins over a household. A location with neither gets an
                // empty fourth cell, which keeps the row at four cells.
                Group2 group = groupStore.findByLocation(location.f_id);
                if (group != null) {
                  row.addTextCell("[ｸﾞﾙｰﾌﾟ] " + group.grp_name);
                }
                else {
                  Household household = householdStore.findByLocationId(location.f_id);
                  if (household != null) {
                    row.addTextCell("[世帯] " + household.getMemberNames());
                  } else {
                    row.addTextCell("");
                  }
                }
              }
              for (ClassTree.Node child : node.children()) {
                addNodeRows(child);
              }
            }}.addNodeRows(selectedNode);
        } finally {
          cursor.dispose();
        }

        // Printing starts only after the whole table is built and the wait cursor has been
        // disposed.
        PrintDialogs.printTables(getPanel().getShell(), "", new Table2[] {table});
      }
    }

  }

  /**
   * Drives the item table for locations. It maps each row index to a location id held in itemIds,
   * renders cells through the VarColArray columns, and builds the row popup menu.
   */
  public static class AreaItemDelegate extends ItemDelegate {

    /**
     * The column classes are listed in display order. Both the column source and the default
     * column array are built from this list.
     */
    private static final Class<VarColumn<?, ?>>[] columnClasses =
        new Class[] {
      LocationVarColumn.ZipCode.class,
      LocationVarColumn.Address1.class,
      LocationVarColumn.Address2.class,
      LocationVarColumn.Name.class
    };

    /**
     * The panel's current session is pushed into the shared column source on each call before it
     * is returned.
     */
    @Override
    public VarColumnBase getColumnSet() {
      columnSource.setSession(panel.getSession());
      return columnSource;
    }

    private VarColumnBase columnSource = new LocationVarColumnBase() {

      @Override
      public VarColumn<?, ?>[] getColumns() {
        return VarColumn.createColumns(
          columnClasses);
      }

      // The settings key is the delegate's class name with a fixed suffix, so every
      // AreaItemDelegate instance shares one stored value.
      private String varColArrayKey = AreaItemDelegate.class.getName() + "varColArray";

      @Override
      public Long getId() {
        // Anything stored under the key that is not a Long is reported as no id.
        Object o = SettingsStore.getByKey(session, varColArrayKey);
        if (o instanceof Long) return (Long)o;
        return null;
      }

      @Override
      public void setId( Long value ) {
        SettingsStore.putByKey(session, varColArrayKey, value);
      }

      @Override
      public boolean isSortable( ProgressInfo progRoot, VarColumn<?, ?>[] sortedColumns ) {
        // A null progress object is replaced so that done() can always be called.
        if (progRoot == null) progRoot = new ProgressInfo();

        // 編集モードでなければ何をしていても無視
        if (!panel.isEditorMode()) {
          progRoot.done();
          return false;
        }

        // Sorts a copy of the current row ids with the chosen columns. The reorder of the tree
        // node is handed to MessageDialogs.invokeLater instead of being applied here. Returning
        // true tells the caller the sort was handled; outside editor mode, false is returned and
        // nothing is changed.
        Long[] sorted = ArrayUtil.copyArray(itemIds);
        sortIds(progRoot, sortedColumns, sorted);
        final ClassTree.Node node = panel.getCurrentNode();
        MessageDialogs.invokeLater(new Runnable() {
          public void run() {
            node.getClassTree().reorderItems(node, sorted);
          }
        });
        progRoot.done();
        return true;
      }

    };

    @Override
    public void setColumns( VarColArray value ) {
      this.columnArray = value;
    }

    private VarColArray columnArray;

    private VarColArray getColumnArray() {
      // Without columns set through setColumns, a default array is built lazily from
      // columnClasses.
      if (columnArray == null) columnArray = new VarColArray(VarColumn.createColumns(columnClasses));
      return columnArray;
    }

    @Override
    protected void resetColumns() {
      if (LOG.isTraceEnabled()) LOG.trace("createTableColumns");
      VarColArray goodsCols = getColumnArray();
      // The column alignment enum's ordinal is passed as the alignment code, so the enum order
      // must match what addColumn expects.
      for (VarColumn<?, ?> column : goodsCols)
        addColumn(column.getTitle(), column.getWidth(), column.getAlignment().ordinal());
    }

    protected PersonStore personStore;
    protected HouseholdStore householdStore;

    protected void ensureStores() {
      // Only householdStore is checked, because both stores are always assigned together below.
      if (householdStore != null) return;
      if (LOG.isTraceEnabled()) LOG.trace("ItemDelegate.ensureStores");
      Session session = panel.getSession();
      householdStore = session.getStore(Household.class);
      personStore = session.getStore(Person.class);
    }

    /**
     * Rows index this array directly. setItemArray must run before any cell, location or menu
     * lookup, and its length bounds the valid row numbers.
     */
    private Long[] itemIds; // 全アイテムIDを保持する

    @Override
    public void setItemArray( ClassTree.Item[] items ) {
      if (LOG.isTraceEnabled()) LOG.trace("ItemDelegate.setItemArray");
      super.setItemArray(items);

      // Copies each item's id in order, so itemIds[i] is the id of row i.
      itemIds = new Converter<ClassTree.Item, Long>(Long.class) {
        @Override
        public Long convert( ClassTree.Item e ) {
          return e.id;
        }
      }.toTypedArray(items);
    }

    /** 指定行番号に対応する{@link Location}を取得する。 */
    protected Location getLocation( int row ) {
      return panel.getSession().getById(itemIds[row]);
    }

    protected LocationNames getLocationUser( int row ) {
      // Wraps the row's location in a LocationNames view. Menu labels and the household checks
      // below use its concrete subtype and toString.
      return LocationNames.create(getLocation(row));
    }

    @Override
    public String getCellText( int row, int column, boolean duplicated ) {
      VarColArray array = getColumnArray();
      if (LOG.isTraceEnabled()) LOG.trace("getColumnText " + array + "," + array.getSession());
      // The column array may have been created without a session, so one is attached the first
      // time a cell is drawn.
      if (array.getSession() == null) array.setSession(panel.getSession());
      return array.getString(itemIds[row], column);
    }

    @Override
    public Image getCellImage( int row, int column, boolean duplicated ) {
      // Only the first column shows an icon: the mailbox image on every row.
      if (column == 0) return Icons.mailboxIcon;
      return null;
    }

    /** 右クリックされた行に応じたメニューを表示のたびに作り直す */
    @Override
    public TableBinder createTableBinder() {
      if (LOG.isTraceEnabled()) LOG.trace("ItemDelegate.getPopupMenu");
      return new TableBinder() {
        // dynamic stops the menu listener from being registered more than once if place is called
        // again with a control.
        private boolean dynamic;
        @Override
        public void place( Control control ) {
          super.place(control);
          if (control == null || dynamic) return;
          dynamic = true;
          // Clearing the menu on every show, plus the listener below, rebuilds the entries for
          // whichever row is under the cursor at that moment.
          menuManager.setRemoveAllWhenShown(true);
          menuManager.addMenuListener(manager -> {
            groupedActions.clear();
            // The cursor's screen location is turned into table coordinates. The same point picks
            // the row and is later reported to the actions.
            Point p = this.control.toControl(this.control.getDisplay().getCursorLocation());
            Object[] items = createMenuItems((Table)this.control, p);
            // A null result leaves the menu empty, for example when the click is below the last
            // row.
            if (items == null) return;
            for (Object item : items) {
              if (item instanceof IContributionItem) {
                manager.add((IContributionItem)item);
                continue;
              }
              manager.add((IAction)item);
              // ControlAction entries also get the table control and are tracked in
              // groupedActions, which is cleared at the start of each showing.
              if (item instanceof ControlAction) {
                ((ControlAction)item).control = this.control;
                groupedActions.add((ControlAction)item);
              }
            }
            // 各アクションにクリック位置を知らせる
            Event event = new Event();
            event.widget = this.control;
            event.x = p.x;
            event.y = p.y;
            // Button 3 is the right mouse button in SWT. The synthetic mouse-down goes through the
            // binder's mouse listener like a real right click.
            event.button = 3;
            mouseListener.mouseDown(new MouseEvent(event));
          });
        }
      };
    }

    protected Object[] createMenuItems( Table table, Point p ) {
      if (LOG.isTraceEnabled()) LOG.trace("createMenuItems " + p);
      TableItem item = table.getItem(p);
      if (item == null) return null;
      // Each table item stores its row number as Integer data, which is used to index itemIds.
      int row = (Integer)item.getData();

      Location location = getLocation(row);
      ArrayList<Object> items = new ArrayList<>();
      Household household = location.getHousehold();
      Group2 group = location.getGroup();

      // A household row gets one edit entry for the household and one for each member's customer.
      // A group row gets one for its customer. A location with neither yields no menu.
      if (household != null) {
        items.add(new EditHouseholdAction(row));
        items.add(new Separator());
        for (Person person : household.getMembers()) {
          items.add(new EditCustomerAction(person.findCustomer()));
        }
      } else if (group != null) {
        items.add(new EditCustomerAction(group.getCustomer()));
      } else
        return null;

      // The convert and sort entries come between the edit block and the delete block for every
      // row that reaches this point.
      items.addAll(Arrays.asList(new Separator(), new ChangeToGroupAction(), new Separator(),
        new SortByAddressAction(), new SortByYomiAction()));

      items.add(new Separator());

      // The delete block follows the same household and group split as the edit block, so a
      // household with three members gets four delete entries.
      if (household != null) {
        items.add(new DeleteHouseholdAction(row));
        items.add(new Separator());
        for (Person person : household.getMembers()) {
          items.add(new DeleteCustomerAction(person.findCustomer()));
        }
      } else if (group != null) {
        items.add(new DeleteCustomerAction(group.getCustomer()));
      } else
        return null;

      return items.toArray();
    }

    protected class EditCustomerAction extends RowMenuItem {

      private Customer customer;

      protected EditCustomerAction( Customer customer ) {
        // The label is built before super runs, hence the anonymous helper. Example: a customer
        // with a person, name N and code C gives "編集 ： [個人] N(C)"; without a person it gets the
        // group marker instead.
        super(new Object() {

          protected String buildLabel( Customer customer ) {
            StringBuilder buf = new StringBuilder();
            buf.append("編集 ： ");
            buf.append(customer.getPerson() != null ? "[個人] " : "[ｸﾞﾙｰﾌﾟ] ");
            buf.append(customer.getName() + "(" + customer.cst_code + ")");
            return buf.toString();
          }
        }.buildLabel(customer));

        this.customer = customer;
      }

      @Override
      public void run() {
        if (LOG.isTraceEnabled()) LOG.trace("EditCustomerAction.run");
        Shell shell = panel.getShell();
        Session session = panel.getSession();
        CustomerSelector.openCustomerEditor(shell, session, customer, false);
        // The editor is opened with false as its last argument, and the clicked row is then
        // redrawn to show any changes.
        panel.refresh(clickedRow);
      }
    }

    protected class EditHouseholdAction extends RowMenuItem {

      protected EditHouseholdAction( int row ) {
        // The label is taken from the row's LocationNames text when the menu is built.
        super("編集 ： " + getLocationUser(row).toString());
      }

      @Override
      public void run() {
        if (LOG.isTraceEnabled()) LOG.trace("EditHouseholdAction.run");
        // A negative clickedRow means no row was recorded, so nothing is edited.
        if (clickedRow < 0) return;

        Shell shell = panel.getShell();
        Session session = panel.getSession();
        LocationNames locUser = getLocationUser(clickedRow);
        // The cast relies on the menu offering this action only for household rows, which
        // createMenuItems ensures.
        LocationNames.HouseholdLocationUser householdUser =
            (LocationNames.HouseholdLocationUser)locUser;
        HouseholdEditor.edit(shell, session, householdUser.getHouseholdId());
        // The cached names are refreshed before the row is redrawn, so the new member names show
        // up.
        locUser.refresh();
        panel.refresh(clickedRow);
      }
    }

    protected class DeleteCustomerAction extends RowMenuItem {

      private Customer customer;

      protected DeleteCustomerAction( Customer customer ) {
        super(new Object() {

          protected String buildLabel( Customer customer ) {
            StringBuilder buf = new StringBuilder();
            buf.append("削除 ： ");
            buf.append(customer.getPerson() != null ? "[個人] " : "[ｸﾞﾙｰﾌﾟ] ");
            buf.append(customer.getName() + "(" + customer.cst_code + ")");
            return buf.toString();
          }
        }.buildLabel(customer));

        this.customer = customer;
      }

      @Override
      public void run() {
        if (LOG.isTraceEnabled()) LOG.trace("DeleteCustomerAction.run");
        Shell shell = panel.getShell();
        Session session = panel.getSession();

        // A non-null description from checkDeletable explains why deletion is blocked and is shown
        // to the user.
        String describe = customer.checkDeletable();
        if (describe != null) {
          MessageDialogs.showError(shell, "この顧客は削除できません\n※" + describe);
          return;
        }

        boolean yes = MessageDialogs.askConfirm(shell, "「" + customer.cst_code + " " + customer.getName() + "」を削除して良いのですね？");
        if (!yes) return;

        try {
          // The customer is deleted with this action passed in. A DbException reports failure and
          // leaves the tree unchanged.
          customer.deleteWith(this);
        } catch (DbException q) {
          MessageDialogs.showError(shell, "削除できません");
          return;
        }

        ClassTree ct = panel.getClassTree();
        ClassTree.Item item = panel.getCurrentNode().getItemArray()[clickedRow];
        // If the location is gone after the delete, its tree item is removed. Otherwise, for
        // example when a household still has other members, only the row is redrawn.
        Location checkLocation = session.getById(item.id);
        if (checkLocation == null) ct.onItemDeleted(item.id);
        else
          panel.refresh(clickedRow);
      }
    }

    protected class DeleteHouseholdAction extends RowMenuItem {

      protected DeleteHouseholdAction( int row ) {
        super("削除 ： " + getLocationUser(row).toString());
      }

      @Override
      public void run() {
        if (LOG.isTraceEnabled()) LOG.trace("DeleteHouseholdAction.run");
        if (clickedRow < 0) return;

        Shell shell = panel.getShell();
        Session session = panel.getSession();
        Location location = getLocation(clickedRow);
        if (location == null) return;
        Household household = location.getHousehold();
        if (household == null) return;

        // 削除対象のCustomer
        Person[] members = household.getMembers();
        // Every member is checked before anything is deleted. One blocked member stops the whole
        // action with its name in the message, so nothing is partly deleted at this stage.
        for (Person member : members) {
          Customer customer = member.findCustomer();
          String describe = customer.checkDeletable();
          if (describe != null) {
            MessageDialogs.showError(shell, "世帯のうち " + member.psn_name + " さんが削除できません\n※" + describe);
            return;
          }
        }

        StringBuilder message = null;
        // The prompt depends on the member count: an empty household asks about the household
        // alone, while three members gives a prompt that names 3.
        if (members.length == 0)
          message = new StringBuilder("この世帯を削除しますか？");
        else
          message =
              new StringBuilder("世帯と、そこに含まれる " + members.length + " 人の構成員をすべて削除しますか？");
        boolean yes = MessageDialogs.askConfirm(shell, message.toString());
        if (!yes) return;

        // All deletes run under one savepoint. Both the inner and outer error paths return before
        // commit, and the finally rollback runs on every path.
        Transaction txn = session.setSavePoint();
        try {
          if (members.length > 0) {
            for (Person member : members) {
              Customer customer = member.findCustomer();
              try {
                customer.deleteWith(this);
              } catch (DbException q) {
                MessageDialogs.showError(shell, "削除できません");
                return;
              }
            }
          } else {
            // A household with no members has no customer to delete through, so it is removed
            // directly with deleteCascade.
            household.deleteCascade(null);
          }
          txn.commit();
        } catch (DbException q) {
          MessageDialogs.showError(shell, "削除できません：" + q.getMessage());
          return;
        } finally {
          txn.rollback();
        }

        ClassTree ct = panel.getClassTree();
        ClassTree.Item item = panel.getCurrentNode().getItemArray()[clickedRow];
        // The item is removed from the tree by id without re-reading the location.
        ct.onItemDeleted(item.id);
      }
    }

    protected class ChangeToGroupAction extends RowMenuItem {

      protected ChangeToGroupAction() {
        super("グループに変換");
      }

      @Override
      protected void refreshForClickedRow() {
        // Enabled only when a row was clicked and it holds a household. The label then names that
        // household; otherwise the plain label is shown and the action is disabled.
        if (clickedRow >= 0 && getLocationUser(clickedRow) instanceof LocationNames.HouseholdLocationUser) {
          setText("グループに変換 ： " + getLocationUser(clickedRow).toString());
          setEnabled(true);
        } else {
          setText("グループに変換");
          setEnabled(false);
        }
      }

      @Override
      public void run() {
        Shell shell = panel.getShell();
        Session session = panel.getSession();
        WaitCursor cursor = new WaitCursor(shell);
        try {
          LocationNames locUser = getLocationUser(clickedRow);
          // The row is checked again at run time, since only a household can be split into a
          // group.
          if (!(locUser instanceof LocationNames.HouseholdLocationUser)) return;
          Household household = ((LocationNames.HouseholdLocationUser)locUser).getHousehold();
          Location location = household.getLocation();
          GroupSplitterDialog dialog = new GroupSplitterDialog(shell);
          // A null splitter from the dialog means it was cancelled. A non-null one supplies the
          // confirmation text and creates the group.
          GroupSplitter ptg = dialog.open(session, household);

          if (ptg == null) return;
          boolean yes = MessageDialogs.askConfirm(shell, ptg.buildMessage());
          if (!yes) return;
          Group2 newGroup;
          // The group is created under a savepoint. If createGroup throws, the finally rollback
          // runs and the tree is left unchanged.
          Transaction savepoint = session.setSavePoint();
          try {
            newGroup = ptg.createGroup();
            savepoint.commit();
          } finally {
            savepoint.rollback();
          }
          // ツリー上の項目をグループに置き換える
          ClassTree classTree = panel.getClassTree();
          ClassTree.Node node = panel.getCurrentNode();
          // The old location's tree item is removed only if the household record has become
          // DELETED. The new group's location is always inserted at the clicked row's position.
          if (household.getEntityState() == Record.EntityStateKind.DELETED) classTree.onItemDeleted(location.f_id);
          ClassTree.Item item = classTree.createItem();
          item.id = newGroup.getLocation().f_id;
          classTree.insertItems(new ClassTree.Item[] {item}, node, clickedRow, true);
        } finally {
          cursor.dispose();
        }
      }
    }

    protected class SortByAddressAction extends RowMenuItem {

      protected SortByAddressAction() {
        super("住所順ソート");
      }

      @Override
      protected void updateEnabled() {
        ClassTree.Node node = panel.getCurrentNode();
        // Sorting needs at least two items, so the action is disabled for a node with zero or one.
        setEnabled(node.getItemCount() > 1);
      }

      @Override
      public void run() {
        WaitCursor cursor = new WaitCursor(panel.getShell());
        try {
          ClassTree.Node node = panel.getCurrentNode();
          ClassTree classTree = node.getClassTree();
          // 比較の前に対象レコードをまとめて読み込む
          Store<? extends Record> targetStore = classTree.getTargetStore();
          // Loads all of the node's records in one call before sorting, so the comparator's
          // getRecord lookups during sortItems use what is already loaded.
          targetStore.getRecords((ProgressInfo)null, node.getItemIds());
          if (LOG.isTraceEnabled()) LOG.trace("sort items");
          classTree.sortItems(node, new Comparator<ClassTree.Item>() {
            @Override
            public int compare( ClassTree.Item o1, ClassTree.Item o2 ) {
              Location l1 = (Location)targetStore.getRecord(o1.id);
              Location l2 = (Location)targetStore.getRecord(o2.id);
              // Orders by address 1, then by address 2, with null before any string. For example,
              // null against "A" gives -1 and two nulls give 0.
              int comp = compareNullsFirst(l1.loc_address1, l2.loc_address1);
              if (comp != 0) return comp;
              return compareNullsFirst(l1.loc_address2, l2.loc_address2);
            }

            private int compareNullsFirst( String s1, String s2 ) {
              if (s1 != null) {
                if (s2 == null) return 1;
                return s1.compareTo(s2);
              } else {
                if (s2 == null) return 0;
                return -1;
              }
            };
          });

        } finally {
          cursor.dispose();
        }
      }
    }

    protected class SortByYomiAction extends RowMenuItem {

      protected SortByYomiAction() {
        super("読み順ソート");
      }

      @Override
      protected void updateEnabled() {
        ClassTree.Node node = panel.getCurrentNode();
        setEnabled(node.getItemCount() > 1);
      }

      @Override
      public void run() {
        WaitCursor cursor = new WaitCursor(panel.getShell());
        try {
          ClassTree.Node node = panel.getCurrentNode();
          ClassTree classTree = node.getClassTree();
          if (LOG.isTraceEnabled()) LOG.trace("sort items");
          Session session = panel.getSession();
          Location.LocationStore locStore = session.getStore(Location.class);
          // Reading strings for all of the node's item ids are fetched in one map before sorting.
          // The comparator then orders items by the natural String order of those strings.
          Map<Long, String> yomiMap = locStore.findYomiByIds(new HashSet<Long>(Arrays.asList(node.getItemIds())));
          Comparator<ClassTree.Item> comparator = new Comparator<ClassTree.Item>() {
            @Override
            public int compare( ClassTree.Item a, ClassTree.Item b ) {
              return yomiMap.get(a.id).compareTo(yomiMap.get(b.id));
            }
          };
          classTree.sortItems(node, comparator);
        } finally {
          cursor.dispose();
        }
      }
    }
  }

  /**
   * Builds the panels and the split layout. It also assigns classTreePanel, itemTablePanel and
   * areaMenu, which the listeners and event handlers use later, so it must run before
   * setupListeners.
   */
  protected final Item createLayout( boolean editable ) {
    if (editable) {
      classTreePanel = new EditablePanel();
      itemTablePanel = new EditableItemPanel();
    } else {
      classTreePanel = new ViewOnlyPanel();
      itemTablePanel = new ReadOnlyItemPanel();
    }

    // 構成コンポーネントの分割レイアウト。
    addChildren(classTreePanel);
    addChildren(itemTablePanel);
    addChildren((areaMenu = new LocationPanel()));
    Item itemPane =
        new Layouts.ColumnLayout(null, itemTablePanel.getPanelItem(), new SpacerItem("messageLabel", ""));
    // The outer split gives the tree and the right side the pair 30 and 70. On the right, the item
    // pane with its message label and the location panel get 85 and 15.
    return new HorizontalLayout("sashForm", new Item[] {
      classTreePanel.getPanelItem(),
      new GridItem(new Item[] {itemPane, areaMenu.getPanelItem()}, new int[] {85, 15})
    }, new int[] {30, 70});
  }

  protected LocationPanel areaMenu;
  /**
   * These bound fields share their names with the ids "sashForm" and "messageLabel" given to
   * layout items in createLayout.
   */
  @Bound public SashForm sashForm;
  @Bound public Label messageLabel;

  @Override
  protected void setupListeners() {
    super.setupListeners();

    // Handlers are registered by method name, so renaming itemSelection or memberSelection means
    // changing these strings too.
    itemTablePanel.addListener(ItemSelectionEvent.class, this, "itemSelection");
    areaMenu.addListener(LocationPanel.SelectedCustomer.class, this, "memberSelection");
  }

  @EventHandler
  public void itemSelection( ItemSelectionEvent e ) {
    if (LOG.isTraceEnabled()) LOG.trace("itemSelection " + e);
    Location location = null;
    // Only a single-row selection loads a location. Zero rows or several rows pass null, which
    // clears the location panel.
    if (e.items.length == 1) {
      location = session.getById(e.items[0].id);
    }
    areaMenu.setLocation(location);
  }

  @EventHandler
  public void memberSelection( LocationPanel.SelectedCustomer e ) {
    CustomerStore custStore = session.getStore(Customer.class);
    // Selects the customer chosen in the location panel in the customer store, with this editor as
    // the source.
    custStore.select(this, e.customer);
  }

  /**
   * A modal dialog that hosts the area editor, a customer tab set and the address list panel. Its
   * buttons are wired to handler methods by the name strings given here.
   */
  public static class AreaDialog extends BaseDialog {

    protected AreaEditor editor;
    protected CustomerTabSet customerPanel = new CustomerTabSet();
    public AddressActions areaListPanel = new AddressActions();
    @Bound public Button searchButton;
    protected ClassTree classTree;
    protected Location.LocationStore locationStore;
    protected Transaction transaction;
    protected LocationSearchPage.LocationSearchDialog searchDialog;

    public AreaDialog( Control parentControl ) {
      super(parentControl, "地域編集", DialogMode.PRIMARY_MODAL, true);
      editor = new AreaEditor();
      new DialogBuilder().applyMarginLayout(contentArea, this,
        new MenuBarLayout(new Layouts.ColumnLayout(
          null,
          editor.getPanelItem(),
          new Layouts.CompositeItemBuilder(new ItemGroup(
            new ButtonItem(null, "ヘルプ", "help"),
            customerPanel.getPanelItem()),
            null,
            new ItemGroup(
              new ButtonItem(null, "全選択", "selectAll"),
              areaListPanel.getPanelItem(),
              new ButtonItem("searchButton", "検索(&S)", "search"),
              new ButtonItem(null, "閉じる(&C)", "close"))))));
    }

    /**
     * Order matters: listeners and the savepoint come first, the editor is initialised before its
     * tree is set, and open is called last, once every panel has a session.
     */
    public void init( Session session, ClassTree classTree ) {
      locationStore = session.getStore(Location.class);
      locationStore.addListener(SelectionChange.class, this, "locationSelection");
      editor.itemTablePanel.addListener(ItemSelectionEvent.class, this, "editorItemSelectionEvent");
      // This savepoint spans the whole time the dialog is open and is settled in onClose.
      this.transaction = session.setSavePoint();
      this.classTree = classTree;

      // エディタ初期化
      editor.init(session, getShell());
      editor.setClassTree(classTree);

      // エリアリスト初期化
      areaListPanel.init(session, getShell());

      // 顧客パネル初期化
      customerPanel.init(session, getShell());
      open(session);
    }

    @EventHandler
    public void help( SelectionEvent e ) {
      new HelpLauncher("window/customer/AreaTree.html").show();
    }

    @EventHandler
    public void editorItemSelectionEvent( ItemSelectionEvent e ) {
      // Forwards the editor's table selection to the address list panel with the node, the items
      // and the manual flag.
      areaListPanel.itemsSelected(e.node, e.items, e.manual);
    }

    @Override
    protected void onClose() {
      try {
        // The tree is detached from the editor before the savepoint opened in init is committed.
        // The finally rollback runs whether or not commit succeeds.
        editor.setClassTree(null);
        transaction.commit();
      } finally {
        transaction.rollback();
      }
    }

    @EventHandler
    public void close( SelectionEvent e ) {
      close();
    }

    @EventHandler
    public void selectAll( SelectionEvent e ) {
      editor.itemTablePanel.selectAll();
    }

    @EventHandler
    public void search( SelectionEvent e ) {
      // Only one search dialog is open at a time. The field is cleared when that dialog reports
      // ClosedEvent.
      if (searchDialog != null) return;
      searchDialog = new LocationSearchPage.LocationSearchDialog(searchButton);
      searchDialog.addListener(BaseDialog.ClosedEvent.class, this, "searchDialogClosing");
      searchDialog.open(session);
    }

    @EventHandler
    public void searchDialogClosing() {
      searchDialog = null; // クローズ
    }

    @EventHandler
    public void locationSelection( SelectionChange<Location> e ) {
      // Only a selection of a single location is followed. Selections made by the editor's own
      // item table are skipped, which avoids echoing them back into the editor.
      if (!e.isUnique()) return;
      if (e.source == editor.itemTablePanel) return; // エディタ自身の選択の場合
      Location location = e.loadUnique();
      if (LOG.isTraceEnabled()) LOG.trace("locationSelection:" + location);
      // The location's row is selected in the editor, and then the matching customer is selected
      // in the customer store with a null source.
      editor.selectRecord(location.f_id);

      CustomerStore custStore = location.getSession().getStore(Customer.class);

      Household household = location.getHousehold();
      if (household != null) {
        Person[] person = household.getMembers();
        if (LOG.isTraceEnabled()) {
          LOG.trace("household:" + household + ",person:" + person.length);
          for (Person p : person)
            LOG.trace("  " + p.psn_name);
        }
        // For a household, the first member's customer is selected. A household with no members
        // ends the handler here.
        if (person.length == 0) return;
        Customer customer = custStore.findByPersonId(person[0].f_id);
        if (LOG.isTraceEnabled()) LOG.trace("customer:" + (customer == null ? null : customer.cst_code));
        if (customer != null) custStore.select(null, customer);
        return;
      }

      // A location without a household falls through to its group's customer. With neither,
      // nothing more is selected.
      Group2 group = location.getGroup();
      if (group != null) {
        if (LOG.isTraceEnabled()) LOG.trace("group:" + group);
        Customer customer = custStore.findByGroupId(group.f_id);
        if (customer != null) custStore.select(null, customer);
        return;
      }

    }
  }
}
