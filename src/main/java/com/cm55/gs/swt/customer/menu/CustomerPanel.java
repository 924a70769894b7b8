/*
 * Builds the customer class-tree screen. It is a window split into an upper non-edit list view and
 * a lower edit list view. CustomerPanel gives each list view a context-menu provider for tree
 * nodes and a factory for per-table customer row delegates. CustomerTreePanel lays out the tab
 * set, the sort panel and the action buttons, and its load method connects them through named
 * event listeners before the split pane loads. A unique customer selection moves the split pane to
 * that customer, and a sort request reorders the items of the editor's current node.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Dialog;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Layouts;
import com.cm55.grid.WaitCursor;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.SorterButton;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.classtree.ItemTablePanel;
import com.cm55.gs.swt.classtree.ListView;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.SplitPane;
import com.cm55.gs.swt.customer.CustomerPicker;
import com.cm55.gs.swt.customer.CustomerTabSet;
import com.cm55.gs.swt.customer.sort.SortOrderPanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 顧客用クラスツリーパネル。
 * 
 */
public class CustomerPanel extends ListView {

    private static final Logger log = LoggerFactory.getLogger(CustomerPanel.class);

    @Override
    protected void create(boolean editMode) {
        // The edit flag is passed only to the base class, and both factories below are installed
        // the same way in either mode.
        super.create(editMode);
        setDelegateProvider(createTreeHandler());
        setDelegateFactory(createDelegateProvider());
    }
  
    /**
     * Returns a provider that builds a new CustomerContextMenu each time it is asked for a tree's
     * delegate. The tree argument is not inspected, so every customer tree gets the same kind of
     * menu.
     */
    public static ClassTreePanel.ItemDelegateProvider createTreeHandler() {
        return new ClassTreePanel.ItemDelegateProvider() {
            @Override
            protected NodeDelegate createDelegate(ClassTree ct) {
                return new CustomerContextMenu();
            }
        };
    }
    
    /**
     * Returns a factory that hands out one CustomerItemDelegate per ItemTablePanel. The first call
     * for a panel creates the delegate and stores it, and later calls for that panel return the
     * same instance. Each factory returned here has its own map, so two factories never share
     * delegates.
     */
    public static ItemTablePanel.DelegateFactory createDelegateProvider() {
        return new ItemTablePanel.DelegateFactory() {

            protected Map<Object, ItemTablePanel.ItemDelegate> delegateMap = new HashMap<Object, ItemTablePanel.ItemDelegate>();
            
            @Override
            public ItemTablePanel.ItemDelegate createDelegate(ItemTablePanel panel, ClassTree.Node node) {
                // The lookup is keyed by panel identity only, so the node argument plays no part
                // in which delegate is returned.
                ItemTablePanel.ItemDelegate delegate = delegateMap.get(panel);
                if (delegate == null) {
                    delegate = new CustomerItemDelegate();
                    delegateMap.put(panel, delegate);
                }
                return delegate;
            }

        };
    }

    /**
     * 非編集モードのパネル
     */
    public static class CreateMode extends CustomerPanel {
        /**
         * Calls create(false) in the constructor, so both factories are in place as soon as the
         * object exists. CustomerTreePanel uses this panel as the upper half.
         */
        public CreateMode() {
            create(false);
        }
    }

    /**
     * 編集モードのパネル
     */
    public static class EditMode extends CustomerPanel {
        /**
         * Same as CreateMode but with editing turned on. CustomerTreePanel uses this panel as the
         * lower half, and sorting and selectAll act on it.
         */
        public EditMode() {
            create(true);
        }

    }

    /**
     * 顧客ツリー画面を開く
     */
    static public void open(Control parentControl, Session session) {
        // Builds the window and loads it straight away with the given session. The caller keeps no
        // reference to the panel.
        new CustomerTreePanel(parentControl).load(session);
    }

    /**
     * 分割窓を用いた、上下二段の顧客ツリー画面
     * 
     *
     */
    static public class CustomerTreePanel extends SplitPane.Window {

        /** 上段パネル */
        private CreateMode createPanel = new CreateMode();

        /** エディタ */
        private EditMode editPanel = new EditMode();

        /** 上下に分割 */
        private SplitPane splitPane;

        /** 顧客検索ボタン */
        @Bound
        public Button searchCustomerButton;

        /** 顧客検索ダイアログ */
        private CustomerPicker.CustomerSearchWindow searchDialog;
        /**
         * Created in buildLayout and set up in load. Load dereferences it, so buildLayout must
         * have run before load is called.
         */
        private CustomerTabSet customerTreeGroup;

        /**
         * Taken from the session in load. Its SelectionChange events are what drive
         * customerSelected.
         */
        private Customer.CustomerStore customerStore;
        @Override
        protected HelpLauncher getHelp() {
          return new HelpLauncher("window/customer/CustClassTree.html");
        }
        
        /** 操作セット */
        private CustomerActionSet actionSet;

        /** 並び順設定 */
        private SortOrderPanel customerFilter;

        /**
         * createPanel and editPanel are field initializers, so they already exist when this body
         * runs after super(control). The upper tree provider is paired with the non-edit panel and
         * the lower one with the editor.
         */
        public CustomerTreePanel(Control control) {
            super(control);

            // 上下のツリー定義を作成する
            ClassTree.TreeDefProvider upperTrees = createUpperTreeObtainer();
            ClassTree.TreeDefProvider lowerTrees = createLowerTreeObtainer();

            // スプリットペインを作成し、
            splitPane = new SplitPane(createPanel, upperTrees, editPanel, lowerTrees);
            // The split pane is also kept in a field because customerSelected both queries it and
            // drives it.
            setSplitPane(splitPane);
        }

        /**
         * The upper set holds the single regionCustomerCategory definition, with Customer as the
         * record class.
         */
        private static final ClassTree.TreeDefSet upperTreeKinds
        = new ClassTree.TreeDefSet(new ClassTree.TreeDef[] {RootIds.regionCustomerCategory}, Customer.class);
        /**
         * The lower set holds the same customer tree, so the editor offers it and its selection
         * reaches the action set.
         */
        private static final ClassTree.TreeDefSet lowerTreeKinds = new ClassTree.TreeDefSet(new ClassTree.TreeDef[] {RootIds.regionCustomerCategory}, Customer.class);


        /**
         * 上のパネルに関するツリーセットを獲得する。
         */
        protected ClassTree.TreeDefProvider createUpperTreeObtainer() {

            ClassTree.TreeDefProvider obtainer = new ClassTree.TreeDefProvider() {
                public ClassTree[] getTrees(Session session) {
                    // Copies the set's trees into a list and back again, so every call returns a
                    // newly allocated array holding the same trees.
                    ArrayList<ClassTree> list = new ArrayList<>(Arrays.asList(upperTreeKinds.getTrees(session)));
                    return list.toArray(new ClassTree[0]);
                }

                public Class<? extends Record> getDefaultTarget() {
                    return Customer.class;
                }
            };
            return obtainer;
        }

        /**
         * 下のパネルに関するツリーセットを獲得する。
         */
        protected ClassTree.TreeDefProvider createLowerTreeObtainer() {

            ClassTree.TreeDefProvider obtainer = new ClassTree.TreeDefProvider() {
                public ClassTree[] getTrees(Session session) {
                    // Same copy as the upper provider, but over the lower set.
                    ArrayList<ClassTree> list = new ArrayList<>(Arrays.asList(lowerTreeKinds.getTrees(session)));
                    return list.toArray(new ClassTree[0]);
                }

                public Class<? extends Record> getDefaultTarget() {
                    return Customer.class;
                }
            };
            return obtainer;
        }


        /**
         * メインウィンドウレイアウト
         */
        @Override
        protected Item buildLayout() {
          
            // These three components are created here rather than in the constructor. The load
            // method relies on them being non-null.
            customerTreeGroup = new CustomerTabSet();
            customerFilter = new SortOrderPanel();
            actionSet = new CustomerActionSet();

            // 左右に項目グループを配置する
            return new FormItem(this,
                new Layouts.CompositeItemBuilder(
                    // タブセットとフィルター
                    new ItemGroup(new Item[] {customerTreeGroup.getPanelItem(), customerFilter.getPanelItem()}),
                                    
                    // 左右余白
                    null,

                    // 右端はボタン
                    new ItemGroup(new Item[] {
                        new ButtonItem(null, "全選択", "selectAll"),
                        actionSet.getPanelItem(),
                        // 顧客検索ボタン
                        new ButtonItem("searchCustomerButton", "顧客検索(&S)", "searchCustomer")                        
                    })));

        }

        /**
         * ロードする
         */
        @Override
        public void load(Session session) {
            // ツリーセットをロードする
            customerTreeGroup.init(session, getShell());
            // All three components receive the session and this window's shell before any listener
            // is attached to them.
            customerFilter.init(session, getShell());
            actionSet.init(session, getShell());

            // 並び替え要求を受ける
            customerFilter.addListener(SorterButton.SortRequest.class, this, "sortSelection");

            // 顧客選択変更を受ける
            customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
            // Listeners are registered by method-name strings. Renaming customerSelected,
            // sortSelection or editorItemSelectionEvent means changing these strings as well.
            customerStore.addListener(SelectionChange.class, this, "customerSelected");

            // エディターパネルの選択を操作セットに伝える
            editPanel.itemTable.addListener(ItemTablePanel.ItemSelectionEvent.class, this, "editorItemSelectionEvent");

            // The base load runs only after every component is set up and every listener is
            // attached.
            super.load(session);
        }

        @EventHandler
        public void selectAll(SelectionEvent e) {
            // Selects every row of the lower editor table, never the upper one.
            editPanel.itemTable.selectAll();
        }

        @EventHandler
        protected void editorItemSelectionEvent(ItemTablePanel.ItemSelectionEvent e) {
            // Forwards the editor table's node, its selected items and the manual flag to the
            // action set. The customer actions therefore follow the selection in the lower panel.
            actionSet.itemsSelected(e.node, e.items, e.manual);
        }


        /**
         * 顧客検索ボタン
         */
        @EventHandler
        public void searchCustomer(SelectionEvent e1) {
            // Only one search dialog may be open at a time: while searchDialog is set, further
            // clicks do nothing. Only searchDialogClosing clears it, so the dialog's ClosedEvent
            // is what re-enables this button.
            if (searchDialog != null) return;

            // 顧客検索ダイアログを表示させる
            searchDialog = new CustomerPicker.CustomerSearchWindow(searchCustomerButton);
            searchDialog.addListener(Dialog.ClosedEvent.class, this, "searchDialogClosing");
            searchDialog.open(session);

        }


        @EventHandler
        public void searchDialogClosing() {
            // Dropping the reference lets the next click open a new dialog.
            searchDialog = null;
        }

        /**
         * 顧客が選択変更された
         * 
         * @param e
         */
        @EventHandler
        public void customerSelected(SelectionChange<Customer> e) {
            if (log.isTraceEnabled()) log.trace("goodsSelected");
            
            // 単一選択でなければ何もしない
            if (!e.isUnique()) return;

            // Both guards must pass, so a selection that is not unique, or one flagged multiple,
            // is ignored.
            if (e.multiple) return;

            // 自らの発行したエディターパネルからのイベントである場合、下段のツリーが表示されていなければアクションは不要
            if (e.source instanceof ItemTablePanel && !splitPane.isLowerTreeVisible()) return;

            // A selection coming from any source other than an ItemTablePanel always reaches this
            // line. One from the editor table gets here only while the lower tree is shown.
            // Example: a unique selection of the customer whose f_id is 42 calls
            // splitPane.selectItem(42).
            splitPane.selectItem(e.loadUnique().f_id);
        }

        /**
         * 顧客の並び替え要求を処理する
         */
        @EventHandler
        public void sortSelection(SorterButton.SortRequest e) {
          if (log.isTraceEnabled()) log.trace("sortSelection " + e);
          
            // ノードが選択されていなければ処理しない

            WaitCursor cursor = new WaitCursor(editPanel.getShell());
            // Everything after the wait cursor sits inside try. The finally block therefore
            // disposes it even on the early return when no node is selected, or when sorting
            // throws.
            try {
                Session session = editPanel.classTreePanel.getSession();

                // The node comes from the editor table, so sorting always acts on the lower
                // panel's current node.
                ClassTree.Node node = editPanel.itemTable.getCurrentNode();
                if (node == null) return;

                Long[] ids = node.getItemIds();

                // 顧客は必要です
                Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
                // Fetches all of the node's customers in one call, with no progress object, before
                // the comparator starts looking them up one at a time with get.
                Customer[] vs = customerStore.getRecords((ProgressInfo)null, ids);

                // セッションを設定
                e.value.bindSession(session);

                // ２つの顧客を比較し、その前後関係を確定する
                node.getClassTree().sortItems(node, new Comparator<ClassTree.Item>() {
                    // Each comparison resolves both items to customers by id and defers to the
                    // requested sort. For example, a negative result places i1 before i2. The
                    // class tree applies the resulting order to the node, not this method.
                    public int compare(ClassTree.Item i1, ClassTree.Item i2) {

                        // 顧客を獲得する
                        Customer g1 = customerStore.getRecord(i1.id);
                        Customer g2 = customerStore.getRecord(i2.id);

                        return e.value.compare(g1, g2);
                    }
                });
            } finally {
                // Runs on every exit, so the wait cursor never outlives this call.
                cursor.dispose();
            }
        }

    }

}
