/*
 * Lets the user maintain depots and the storage locations filed under each depot's class tree.
 * initialize loads every depot, sorted, into depots and builds a popup menu of their labels in the
 * same order. Choosing an entry calls selectDepot, which enables editing and deleting and shows
 * that depot's ClassTree in a ListView. The new, edit and delete handlers open dialogs or delete
 * the record, then reload the list and select again. Tree nodes get their menu from
 * ClassTreeMenuProvider, and the item table under a node is drawn and edited by
 * DepotLocationTable, which fetches each DepotLocation by the item's id.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.db.server.DepotLocation;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.ActionList;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.gs.swt.classtree.ClassTreePanel.NodeDelegateProvider;
import com.cm55.gs.swt.classtree.ItemTablePanel.CachingDelegateFactory;
import com.cm55.gs.swt.classtree.ItemTablePanel.ItemDelegate;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * デポ設定を行う。
 */
public class DepotMasterPanel extends BasePanel {

  private final static Logger log = LoggerFactory.getLogger(DepotMasterPanel.class);
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/DepotMaster.html");
  }

  @Bound public Button depotSelectionButton;
  /**
   * Rebuilt on every loadDepots; entry i of this menu stands for depots.get(i), because the
   * callback's index goes straight into that list.
   */
  private PopupMenu depotSelector;
  @Bound public Label2 currentDepotLabel;
  @Bound public Button editDepotButton;
  @Bound public Button deleteDepotButton;
  /**
   * selectDepot matches entries by reference (==), so a depot passed to it must be the very object
   * held here, or the selection is cleared.
   */
  private List<Depot> depots;

  /**
   * Null whenever nothing is selected; editDepot and deleteDepot return early on null, and
   * addLocation reads its f_id as the new location's depot.
   */
  private Depot selectedDepot;

  @Bound public Group classTreeGroup;
  private ListView classTreeView;

  public DepotMasterPanel() {

    // Depot row: selector button, a label for the current depot, and new/edit/delete buttons; each
    // ButtonItem's third argument matches the @EventHandler method of that name below.
    Item depotItem = new LabeledItem(null,"デポ",new Layouts.CompositeItemBuilder(
      new ButtonItem("depotSelectionButton", "選択", "depotSelection"),
      new LabelItem("currentDepotLabel", ""),
      new ItemGroup(new Item[] {
        new ButtonItem(null,"新規","newDepot"),
        new ButtonItem("editDepotButton","編集","editDepot"),
        new ButtonItem("deleteDepotButton","削除", "deleteDepot")
      })));

    classTreeView = new ListView(true);
    addChildren(classTreeView);

    // Whatever tree is given, a fresh ClassTreeMenuProvider supplies its node icon and context
    // menu.
    classTreeView.setDelegateProvider(new NodeDelegateProvider() {
      @Override
      public NodeDelegate createDelegate(ClassTree classTree) {
        return new ClassTreeMenuProvider();
      }
    });

    // Items under a node are shown through DepotLocationTable delegates made by this factory.
    classTreeView.setDelegateFactory(new CachingDelegateFactory() {
      @Override
      public ItemDelegate createNewDelegate() {
        return new DepotLocationTable();
      }
    });

    // The depot row sits above the class tree group, whose title selectDepot sets to the current
    // depot's label.
    panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
            depotItem, 
            new LabeledItem("classTreeGroup", "",new Layouts.CompositeItemBuilder(null,classTreeView.getPanelItem(),null)),
            null
        )
    );
  }

  @Override
  protected void initialize() {
    // Ends with no depot selected, because loadDepots always finishes with selectDepot(null).
    loadDepots();
  }

  private void loadDepots() {

    Depot.DepotStore depotStore = (Depot.DepotStore) session.getStore(Depot.class);
    depots = new ArrayList<Depot>(Arrays.asList(depotStore.findAllSorted()));

    // Labels are built from depots in list order, so the popup's positions line up with depots
    // indices.
    String [] names = new Converter<Depot, String>(String.class) {
      @Override
      public String convert(Depot depot) {
        return depotLabel(depot);
      }
    }.convertArray(depots);
    depotSelector = new PopupMenu(getShell(), names);

    // Every reload clears the selection; newDepot and editDepot select again afterwards,
    // deleteDepot does not.
    selectDepot(null);
  }

  @EventHandler
  public void depotSelection(SelectionEvent event) {
    // The callback gets the chosen menu position, which indexes depots directly.
    depotSelector.show(depotSelectionButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      public void accept(Integer index) {
        selectDepot(depots.get(index));
      }
    });
  }

  private void selectDepot(Depot depot) {

    // -1 means no match; it stays -1 for null or for any depot not in the current list.
    int index = -1;
    if (depot != null) {
      for (int i = 0; i < depots.size(); i++) {
        if (depots.get(i) == depot) {
          index = i;
          break;
        }
      }
    }

    // No match: empty state with edit/delete disabled, no tree shown and blank titles.
    if (index < 0) {
      selectedDepot = null;
      editDepotButton.setEnabled(false);
      deleteDepotButton.setEnabled(false);
      classTreeView.setClassTree(null);
      classTreeGroup.setText("");
      currentDepotLabel.setText("");
      return;
    }

    selectedDepot = depot;

    editDepotButton.setEnabled(true);
    deleteDepotButton.setEnabled(true);

    classTreeGroup.setText(depotLabel(selectedDepot));
    currentDepotLabel.setText(depotLabel(selectedDepot));
    
    
    // The view is given the tree only when it is a different object, so choosing the already shown
    // depot leaves the view untouched.
    ClassTree newClassTree = selectedDepot.getClassTree();
    ClassTree oldClassTree = classTreeView.getClassTree();
    if (oldClassTree != newClassTree) {
      classTreeView.setClassTree(newClassTree);
    }
  }

  protected void updateClassTreeLabel(Depot depot) {
    StringBuilder buf = new StringBuilder();
    buf.append(depot.dpt_number + "：" + depot.dpt_name);
    if (depot.dpt_display) {
      buf.append("　（展示）");
    } else {
      buf.append("　（非展示）");
    }
    classTreeGroup.setText(buf.toString());
  }

  @EventHandler
  public void newDepot(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("newDepot");
    // A null record asks the edit holder for a new depot; a null result leaves the panel
    // unchanged.
    Depot depot = new DepotEditPanel.DepotEditHolder(getShell()).edit(session, null);
    if (depot == null) return;
    // Reload first so the new depot is in depots and the popup; selectDepot then finds it only if
    // the returned object is that same instance.
    loadDepots();
    selectDepot(depot);

  }

  @EventHandler
  public void editDepot(SelectionEvent e) {
    if (selectedDepot == null) return;
    // If the record lock cannot be taken, nothing is edited.
    if (!AccessChecker.lockRecord(getShell(), selectedDepot)) return;

    Depot depot = new DepotEditPanel.DepotEditHolder(getShell()).edit(session, selectedDepot);
    if (depot == null) return;

    depot.getClassTree().getRoot().setName("");
    loadDepots();
    selectDepot(depot);
  }

  @EventHandler
  public void deleteDepot(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("deleteDepot");
    if (selectedDepot == null) return;
    if (!AccessChecker.lockRecord(getShell(), selectedDepot)) return;

    // Deletion needs both the record lock and this confirmation.
    boolean yes = MessageDialogs.askConfirm(
            getShell(), "このデポを削除しますか？\n※既に使用されている場合は削除できません");
    if (!yes) return;
    try {
      // On DbException an error is shown and the list is not reloaded, so the depot stays
      // selected.
      selectedDepot.delete(this);
    } catch (DbException ex) {
      MessageDialogs.showError(getShell(),"削除できませんでした");
      return;
    }    
    // The reload drops the deleted depot and clears the selection.
    loadDepots();
  }

  /**
   * Called from DepotMasterDialog.onClose to detach the tree from the view.
   */
  protected void clearClassTree() {
    classTreeView.setClassTree(null);
  }


  // ITEM TABLE

  public class DepotLocationTable extends ItemDelegate {

    /**
     * Two columns: a right-aligned number and the location name.
     */
    @Override
    public void attachTable(Table table) {

      if (log.isTraceEnabled()) log.trace("createTableColumns " + table);
      TableColumn column = new TableColumn(table, SWT.RIGHT);
      column.setText("番号");
      column.setWidth(80);

      column = new TableColumn(table, SWT.LEFT);
      column.setText("ロケーション名称");
      column.setWidth(250);
    }

    @Override
    public String getCellText(
        int rowIndex,int columnIndex,boolean selected) {
      // Each cell looks up the row's DepotLocation by item id; a missing record shows "???" in
      // every column.
      Session session = panel.getSession();
      DepotLocation.DepotLocationStore locStore= (DepotLocation.DepotLocationStore) session.getStore(DepotLocation.class);
      DepotLocation loc = locStore.getRecord(items[rowIndex].id);
      if (loc == null) return "???";
      if (columnIndex == 0) {
        Depot depot = loc.getDepot();
        // Depot number, hyphen, location number; e.g. depot 3, location 12 gives "3-12".
        return depot.dpt_number + "-" + loc.dpl_number;
      } else {
        return loc.dpl_name;
      }
    }

    @Override
    public Image getCellImage(int rowIndex,int columnIndex,boolean selected) {
      // The shelf icon appears only in the number column.
      if (columnIndex == 0) return Icons.shelfIcon;
      else return null;
    }

    @Override
    public ActionList createTableBinder() {
      // Row menu order: edit, delete, a separator, then sort.
      return new ActionList(new Object [] {
          new EditLocationAction(),
          new DeleteLocationAction(),
          new Separator(),
          new SortByNumberAction()
      });
    }

    protected class SortByNumberAction extends RowMenuItem {

      protected SortByNumberAction() {
        super("番号順にソート");
      }

      @Override
      public void run() {
        // Sorts the items of the node the table currently shows.
        ClassTree.Node node = panel.getCurrentNode();

        ClassTree classTree = node.getClassTree();
        final Store<? extends Record> targetStore = classTree.getTargetStore();

        WaitCursor cursor = new WaitCursor(panel.getShell());
        try {
          // ソート根拠のデータを予めプリフェッチしておく
          targetStore.getRecordsByIds((ProgressInfo) null, (Collection) ClassTree.toIdSetOf(node.getItems()));        

          // Items are ordered by location number ascending; e.g. numbers 12 and 5 give 7, so the
          // item with 5 comes first.
          classTree.sortItems(node,new Comparator<ClassTree.Item>() {
            @Override
            public int compare(final ClassTree.Item item1, final ClassTree.Item item2) {
              final DepotLocation loc1 = (DepotLocation)targetStore.getRecord(item1.id);
              final DepotLocation loc2 = (DepotLocation)targetStore.getRecord(item2.id);
              return loc1.dpl_number - loc2.dpl_number;
            }
          });

        } finally {
          // In finally, so the wait cursor is released even if fetching or sorting throws.
          cursor.dispose();
        }
      }
    };

    protected class EditLocationAction extends EditItemAction<DepotLocation> {

      @Override
      protected String getEditText(DepotLocation rightClicked) {
        // Without a right-clicked row the plain label is used; otherwise the location name is
        // appended.
        if (rightClicked == null) return "編集";
        return "編集："+rightClicked.dpl_name;
      }

      @Override
      public void run() {
        // The table is refreshed only when the edit dialog returned a record.
        if (editLocation(editTarget.f_id)) {
          panel.refresh();
        }
      }
    }

    protected class DeleteLocationAction extends EditItemAction<DepotLocation> {

      @Override
      protected String getEditText(DepotLocation rightClicked) {
        if (rightClicked == null) return "削除";
        return "削除："+rightClicked.dpl_name;
      }

      @Override
      public void run() {
        Shell shell = panel.getShell();
        boolean yes = MessageDialogs.askConfirm(shell,
                "ロケ「"+editTarget.toString()+"」を削除しますか？\n"+
                "※既に使用中の場合は削除できません");
        if (!yes) return;

        // The record is deleted first; only after that succeeds is the class tree store told, so
        // on DbException the tree keeps the item.
        DepotLocation.DepotLocationStore store = (DepotLocation.DepotLocationStore) panel.getSession().getStore(DepotLocation.class);
        DepotLocation loc = store.getRecord(editTarget.f_id);
        try {
          loc.delete(null);
        } catch (DbException e) {
          MessageDialogs.showError(shell, "削除できません");
          return;
        }
        ClassTree.ClassTreeStore classStore = (ClassTree.ClassTreeStore) panel.getSession().getStore(ClassTree.class);
        // Lets the class tree store react to the removal of this record before the table refresh.
        classStore.onRecordWillBeDeleted(editTarget);

        panel.refresh();
      }
    }
  };  

  public class ClassTreeMenuProvider extends NodeDelegate {

    @Override
    public Image getImage(Object element) {
      return Icons.depotIcon;
    }

    @Override
    public NodeMenu createMenu() {
      // Standard node actions first, then the action that creates a location under the selected
      // node.
      return new NodeMenu(new Object[] {
          new NodeCopyAction(),
          new NodeDeleteAction(),
          new NodeRenameAction(),
          new Separator(),
          new NodeMoveAction(),
          new EditClassTreeAction(),

          new NodeRefreshAction(),
          new Separator(),
          new NewLocationAction(),
      });
    }

    protected class NewLocationAction extends ActionBase {

      public NewLocationAction() {
        super ("新規ロケ");
      }

      @Override
      protected void updateState() {
        // Enabled only while a node is selected.
        setEnabled(selectedNode != null);
      }

      public void run() {
        addLocation(selectedNode);
      }

    }

    protected class EditClassTreeAction extends NodeEditAction {

      @Override
      protected void updateState() {
        ClassTree.Node node = selectedNode;
        // Disabled for the root and with no selection; any other node runs the inherited update
        // and is then enabled regardless of it.
        if (node == null || node.isRoot()) {
          setEnabled(false);
          return;
        }
        super.updateState();
        setEnabled(true);
      }

    }

  }

  public static class DepotMasterDialog extends AbstractPanelDialog<DepotMasterPanel> {

    public DepotMasterDialog(Control control) {
      super(control,"デポ管理",new DepotMasterPanel());
    }

    @Override
    protected void onClose() {
      // Detaches the class tree from the view when the dialog closes.
      panel.clearClassTree();
    }

  }
  protected void addLocation(ClassTree.Node node) {
    // The new location is bound to selectedDepot and, once saved, added as one item of node's tree
    // with the record's id.
    if (node == null) return;

    DepotLocation.DepotLocationStore store = (DepotLocation.DepotLocationStore) session.getStore(DepotLocation.class);
    DepotLocation loc = store.create();
    loc.dpl_depot_id = selectedDepot.f_id;

    loc = new LocationEditPanel.LocationEditDialog(getShell()).edit(session, loc);
    // A null result from the dialog means nothing is added to the tree.
    if (loc == null) return;

    ClassTree classTree = node.getClassTree();
    ClassTree.Item item = new ClassTree.Item(classTree);
    item.id = loc.f_id;
    classTree.insertItems(new ClassTree.Item [] { item },node,-1,true);
  }


  /**
   * Returns true only when the dialog returns a record, which tells EditLocationAction to refresh
   * the table.
   */
  protected boolean editLocation(Long locId) {
    DepotLocation.DepotLocationStore locStore = (DepotLocation.DepotLocationStore) session.getStore(DepotLocation.class);
    DepotLocation loc = locStore.getRecord(locId);
    loc = new LocationEditPanel.LocationEditDialog(getShell()).edit(session, loc);
    if (loc == null) return false;
    return true;
  }

  private String depotLabel(Depot depot) {
    StringBuilder buf = new StringBuilder();
    buf.append(depot.dpt_number + "："+ depot.dpt_name);
    if (depot.dpt_display) {
      buf.append("　（展示）");
    } else {
      buf.append("　（非展示）");
    }
    return buf.toString();
  }
}
