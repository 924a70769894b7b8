/*
 * Shows people and groups as a class tree, and hosts a dialog for editing that tree. The panel
 * picks a tree-node delegate and an item-table delegate for each panel, depending on whether the
 * node is a group or a person. It caches them so each panel and kind pair reuses one instance. The
 * dialog places a person-and-group viewer beside a group-only editor. It opens a save point before
 * the trees load and commits it on close. It also follows group and person selection events to
 * move the trees and select the linked customer.
 */
package com.cm55.gs.swt.person;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.classtree.ItemTablePanel;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.SplitPane;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.group.GroupItemDelegate;
import com.cm55.gs.swt.group.GroupTreeDelegate;
import com.cm55.gs.swt.group.GroupSearchPanel.GroupSearchDialog;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 個人・グループのクラスツリー
 */
public class PersonClassTreePanel extends ListView
{
  private final static Logger LOG = LoggerFactory.getLogger(PersonClassTreePanel.class);
  
  @Override
  protected void create(boolean editMode)
  {
    // The base setup must run first, because the delegate provider and factory are installed on
    // the panels it builds.
    super.create(editMode);
    setDelegateProvider(new ClassTreePanel.DelegateProvider() {
      
      protected Map<Object, NodeDelegate> delegates = new HashMap<Object, NodeDelegate>();
      
      @Override
      public NodeDelegate selectDelegate(ClassTreePanel panel, ClassTree classTree)
      {
        // Trace output is built only when tracing is on, so the string concatenation costs nothing
        // otherwise.
        if (LOG.isTraceEnabled()) LOG.trace("getDelegate " + panel + "," + classTree);
        // A node counts as a group only when its handler is a group handler; every other node,
        // including a null handler, gets the person delegate.
        boolean nodeIsGroup = (classTree.getHandler() instanceof Group2.GroupHandler);
        // The cache key combines the panel with the node kind, so the viewer and the editor each
        // get their own delegates.
        Pair<ClassTreePanel, Boolean> pair = new Pair<>(panel, nodeIsGroup);
        NodeDelegate delegate = delegates.get(pair);
        // A delegate is created and stored only when the lookup misses; later nodes of the same
        // kind on the same panel reuse it.
        if (delegate == null) {
          if (nodeIsGroup) {
            delegate = new GroupTreeDelegate();
          } else {
            delegate = new PersonNodeDelegate();
          }
          delegates.put(pair, delegate);
        }
        if (LOG.isTraceEnabled()) LOG.trace(" return "+ delegate);
        return delegate;
      }
    });

    setDelegateFactory(new ItemTablePanel.DelegateFactory() {
      
      protected Map<Object, ItemTablePanel.ItemDelegate> delegates = new HashMap<>();


      @Override
      public ItemTablePanel.ItemDelegate createDelegate(ItemTablePanel panel, ClassTree.Node node) {
        // Here a node with a non-null id is treated as a group, and a node with a null id falls to
        // the person table delegate.
        boolean nodeIsGroup = (node.id != null);
        Pair<ItemTablePanel, Boolean> pair = new Pair<>(panel, nodeIsGroup);
        ItemTablePanel.ItemDelegate delegate = delegates.get(pair); 
        if (delegate == null) {
          if (nodeIsGroup) {
            delegate = new GroupItemDelegate();
          } else {
            delegate = new PersonTableDelegate();
          }
          delegates.put(pair, delegate);
        }
        return delegate;
      }
    });
  }
  
  /** 編集可能なClassTreePanel */
  public static class PersonClassTreeEditor extends PersonClassTreePanel {
    /**
     * Builds the shared panel in edit mode.
     */
    public PersonClassTreeEditor() { create(true); }
  }
  
  public void selectGroup(Long groupid)
  {
    // Asks the tree panel for its current delegate; the call does nothing unless that delegate is
    // the group tree delegate.
    NodeDelegate nodeDelegate = classTreePanel.getDelegate();
    if (nodeDelegate instanceof GroupTreeDelegate) {
      if (LOG.isTraceEnabled()) LOG.trace("" + session.getById(groupid));
      ( (GroupTreeDelegate) nodeDelegate).showGroupNode(groupid);
    }
  }
  
  /** 表示専用のClassTreePanel */
  public static class PersonClassTreeViewer extends PersonClassTreePanel {
    /**
     * Builds the shared panel in read-only mode.
     */
    public PersonClassTreeViewer() { create(false); }
  }

  /**
   * Tree definition set that shows both the personal and the group trees of Person records.
   */
  private final static ClassTree.TreeDefSet personTreeFilter = 
    new ClassTree.TreeDefSet(new ClassTree.TreeDef[]{ClassTree.personalDef, ClassTree.groupDef}, Person.class);
  
  /**
   * Tree definition set restricted to the group tree.
   */
  private final static ClassTree.TreeDefSet groupTreeFilter = 
    new ClassTree.TreeDefSet(new ClassTree.TreeDef[]{ClassTree.groupDef}, Person.class);

  /** グループ・個人編集ダイアログ */
  public static class PersonClassTreeDialog extends BaseDialog
  {
    
    private SplitPane classTreeView;
    
    /**
     * Keeps the editor half of the split pane so group selection events can move it with
     * selectGroup.
     */
    private PersonClassTreeEditor groupDelegate;

    @Bound public Button groupSearchButton;
    @Bound public Button personSearchButton;
    private CustomerTabSet customerPanel;
    
    private Group2.GroupStore groupStore;
    private Person.PersonStore personStore;
    private Customer.CustomerStore linkStore;
    
    protected Transaction transaction;
    
    public PersonClassTreeDialog(Control parentControl)
    {
      super(parentControl, "グループ・個人編集", DialogMode.PRIMARY_MODAL, true);
      
      // The viewer is paired with the person-and-group filter, and the editable tree is paired
      // with the group-only filter.
      classTreeView = new SplitPane(
        new PersonClassTreeViewer(),
        personTreeFilter,
        groupDelegate = new PersonClassTreeEditor(),
        groupTreeFilter
      );
      
      customerPanel = new CustomerTabSet();
      
      new DialogBuilder().applyMarginLayout(contentArea, this,      
        new MenuBarLayout(
          new Layouts.ColumnLayout(
            null,
            classTreeView.getPanelItem(),
            new Layouts.CompositeItemBuilder(
              // ﾍﾙﾌﾟボタン＋関連顧客編集パネル
              new ItemGroup(
                new ButtonItem(null, "ヘルプ", "help"),
                customerPanel.getPanelItem()
              ),
              // グループ検索＋個人検索＋閉じるボタン
              new ActionItem(new ItemGroup(
                new ButtonItem("groupSearchButton", "グループ検索(&G)", "searchGroup"),
                new ButtonItem("personSearchButton", "個人検索(&P)", "searchPerson")
              )), 
              new ButtonItem(null, "閉じる(&C)", "close")
            )
          )
        ));
    }
    
    @EventHandler
    public void help(SelectionEvent e) {
      new HelpLauncher("window/customer/PersonClassTree.html").show();
    }

    public void init(Session session)
    {
      // The customer panel is set up before the stores, so it exists before any selection listener
      // can call into linkStore.
      customerPanel.init(session, getShell());

      groupStore = session.getStore(Group2.class);
      personStore = session.getStore(Person.class);
      linkStore = session.getStore(Customer.class);
      
      // The listeners are registered by handler method name, so renaming groupSelection or
      // personSelection silently breaks them.
      groupStore.addListener(SelectionChange.class, this, "groupSelection");
      personStore.addListener(SelectionChange.class, this, "personSelection");

      // The save point is taken before the trees are initialised, so every tree edit made in the
      // dialog falls inside this transaction.
      this.transaction = session.setSavePoint();
      classTreeView.init(session, getShell());
      open(session);
    }
    
    @Override
    protected void onClose() {
      // Pending tree edits are flushed before the commit; reversing these two lines would leave
      // them out of the commit.
      classTreeView.flush();
      transaction.commit();
    }
    
    @EventHandler
    public void close(SelectionEvent e)
    {
      close();
    }
    
    protected GroupSearchDialog groupSearchDialog;
    
    @EventHandler
    public void searchGroup(SelectionEvent e)
    {
      // Allows only one group search dialog at a time; the field is cleared by the closed-event
      // handler below, which then allows another.
      if (groupSearchDialog != null) return;
      groupSearchDialog = new GroupSearchDialog(groupSearchButton);
      groupSearchDialog.addListener(BaseDialog.ClosedEvent.class, this, "groupSearchDialogClosed");
      groupSearchDialog.open(session);
    }
    
    @EventHandler
    public void groupSearchDialogClosed()
    {
      groupSearchDialog = null;
    }
    
    /** グループ選択イベントに対応 */
    @EventHandler
    public void groupSelection(SelectionChange<Group2> e)
    {
      if (LOG.isTraceEnabled()) LOG.trace("groupSelection " + e);
      // Selections of more than one record are ignored.
      if (!e.isUnique()) return;
      // Events this dialog raised itself, such as the customer selection below, are skipped so
      // selections do not echo back.
      if (e.source == this) return;
      Group2 group = e.loadUnique();
      // Moves the editor tree to the group, which only happens when the editor currently shows the
      // group delegate.
      groupDelegate.selectGroup(group.f_id);
      Customer customer = group.findCustomer();
      // The customer is selected with this dialog as the source, so customer-driven views can
      // follow.
      if (customer != null) linkStore.select(this, customer);
    }
    
    protected BasePanel.AbstractPanelDialog personSearchDialog;
    
    @EventHandler
    public void searchPerson(SelectionEvent e)
    {
      // Same single-instance rule as the group search; personSearchDialogClosed resets the field.
      if (personSearchDialog != null) return;
      personSearchDialog = new PersonSearch.PersonSearchComposite(personSearchButton);
      personSearchDialog.addListener(BaseDialog.ClosedEvent.class, this, "personSearchDialogClosed");
      personSearchDialog.open(session);
    }
    
    @EventHandler
    public void personSearchDialogClosed()
    {
      personSearchDialog = null;
    }
    
    @EventHandler
    public void personSelection(SelectionChange<Person> e)
    {
      if (!e.isUnique()) return;
      if (e.source == this) return;
      Person person = e.loadUnique();
      // Unlike a group, a person is located through the whole split pane rather than through the
      // editor alone.
      classTreeView.selectItem(person.f_id);
      Customer customer = person.findCustomer();
      if (customer != null) linkStore.select(this, customer);
    }
  }
  
  /** ダイアログ表示 */
  public static void openDialog(Control parentControl, Session session)
  {
    // Building and initialising in one step means init opens the dialog at once with the given
    // session.
    new PersonClassTreeDialog(parentControl).init(session);
  }
  
}
