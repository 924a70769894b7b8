/*
 * Shows a ClassTree in a JFace tree viewer and lets the user select, create, rename, delete,
 * expand and collapse its nodes, and reorder nodes or move and copy items by drag and drop.
 * create(mode) builds the form, and initialize wires the viewer, the content and label providers,
 * a drag source and, only when editable, a drop target. setClassTree swaps the tree shown, moves
 * the Event2 listener and lock to the new tree, picks a NodeDelegate through the DelegateProvider
 * and makes a fresh DirtyChecker that gates every edit. Tree events flow back through
 * classTreeEvent into viewer refreshes, and selection changes are dispatched as
 * NodeSelectionEvent; the selectingNode flag marks those caused by code rather than by the user.
 * Drops go through DropHandler, which hands each step to NodeDropTarget or ItemDropTarget
 * depending on what DragContext reports as the drag source.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.InputDialogs;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ChildAddedEvent;
import com.cm55.gs.db.br.ClassTree.Event2;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.br.ClassTree.NodeChangedEvent;
import com.cm55.gs.db.br.ClassTree.NodeParentEvent;
import com.cm55.gs.db.br.ClassTree.NodesMovedEvent;
import com.cm55.gs.db.br.TreeNode;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Store;
import com.cm55.gs.swt.drag.DragContext;
import com.cm55.gs.swt.viewer.CustomTree;
import com.cm55.gs.swt.viewer.TreeViewerPanel.TreeSelectionChanged;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.DirtyChecker;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 
 * <p>
 * このClassTreePanelでは、各次の処理を行えなければならない。
 * 
 * <ul>
 * <li>ClassTreeを表示する。
 * 
 * <li>ClassTreeを構造的に変更する。
 * 
 * <li>Mainパネルから、特定のノードを選択する。
 * 
 * <li>選択中のノードを変更したことを、Mainパネルへ伝えなければならない。
 * 
 * </ul>
 * 
 * </p>
 * <p>
 * このクラスとしては、ClassTreeの「構造」の変更についてをメインとする。
 * 実名称など「内容」の変更や表示は一切やらない。それはNodeDelegateが行う。
 *</p> 
 *
 */
public abstract class ClassTreePanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ClassTreePanel.class);
  
  /**
   * Set once by create(mode). It decides whether a drop target is installed, and it is the first
   * check in canEditNodes, canEditItems and getSubDropTarget.
   */
  protected boolean editable;
  
  /**
   * Filled in initialize from the session's related object for ClassTree, cast to ClassTreeStore.
   */
  protected ClassTree.ClassTreeStore nodeFactory;
  
  //////////////////////////////////////////////////////////////////////
  //
  // Clsasのツリーから特定のノードを選択する
  //
  
  protected ClassTree classTree;
  
  /** クイックで選択ボタン */
  @Bound
  public Button quickButton;
  
  /** クイック選択ダイアログ */
  protected QuickSelector quickSelector;
  
  //////////////////////////////////////////////////////////////////////
  //
  // ツリー表示・ツリー上の各種操作
  //
  
  /** 各種操作を統括するオブジェクト */
  @Bound
  public CustomTree customTree;
  
  /** ツリービューア */
  @Bound
  public TreeViewer treeViewer;
  
  /** ツリー */
  @Bound
  public Tree tree;
  
  /** ツリー編集オブジェクト */
  protected DirtyChecker treeEditor;
  
  /** ノードが選択されプログラム的に変更された事を含意する */
  protected boolean selectingNode;
  
  /** NodeDelegate */
  protected NodeDelegate delegate;
  
  /** TreeDecorator */
  protected NodeMenu treeDecorator;
  
  /**
   * Must be set before setClassTree is called with a non-null tree, because updateDelegate calls
   * selectDelegate on it without a null check.
   */
  protected DelegateProvider delegateProvider;
  
  /////////////////////////////////////////////////////////////////////////////
  
  public ClassTreePanel() {
  }
  
  public boolean isEditable() { return editable; }
 
  protected void create(boolean mode) {
    this.editable = mode;
    panelItem = 
      new FormItem(this, 
        new ColumnLayout(
          new ButtonItem("quickButton", "クイック選択", "quickSelect"),
          new FieldItem("customTree", CustomTree.class),
          null
    ));
  }
  
  /** ルート以下のノードを展開する */
  public void expandRootToLevel(int expansion){
    // Requires a current classTree. It selects through selectNodeInTree rather than selectNode, so
    // selectingNode stays false while the root becomes selected.
    if (logger.isTraceEnabled()) logger.trace("selectRoot "+expansion);
    ClassTree.Node root = classTree.getRoot();
    selectNodeInTree(root);
    treeViewer.expandToLevel(root, expansion);
  }
  
  public Tree getTree() { return tree; }
  
  public DirtyChecker getTreeEditor() { return treeEditor; }
  
  public ClassTree getClassTree() { return classTree; }
  
  @Override
  protected void initialize() {
    
    //////////////////////////////////////////////////////////////////////
    //
    // TreeViewer
    //
     
    treeViewer = customTree.getTreeViewer();
    // treeViewer and tree are taken from the bound CustomTree here, so they are null until
    // initialize has run.
    tree = treeViewer.getTree();
    // A double-click expands the single selected node by one level; with several or no nodes
    // selected it does nothing.
    tree.addMouseListener(new MouseAdapter(){
      public void mouseDoubleClick(MouseEvent e) {
        expandSelectedNodes();
      }
    });
    
    //////////////////////////////////////////////////////////////////////
    
    this.nodeFactory = (ClassTree.ClassTreeStore) session.getRelated(ClassTree.class);
    
    // Both providers go through overridable factory methods, so subclasses can replace how nodes
    // are listed or drawn.
    customTree.setContentProvider(getContentProvider());
    customTree.setLabelProvider(createLabelProvider());
    // The handler is found by its method name, so renaming treeSelectionChanged would silently
    // break selection notification.
    customTree.addListener(TreeSelectionChanged.class, this, "treeSelectionChanged");
    
    // A drag source is installed even on view-only panels, so they can still act as a drag source;
    // only editable panels accept drops.
    setupDragSource();
    if (editable) setupDropTarget();
    
    //////////////////////////////////////////////////////////////////////

    quickSelector = new QuickSelector(quickButton.getShell());
    // Stays disabled until setClassTree supplies a non-null tree.
    quickButton.setEnabled(false);
    
  }
  
  @EventHandler
  public void treeSelectionChanged() {
    // The dispatched event carries manual = !selectingNode. Example: selectNode sets the flag, so
    // its event has manual false and the target store is left alone.
    if (logger.isTraceEnabled()) logger.trace("treeSelectionChanged");
    Node[] nodes =  getSelectedNodes();
    dispatch(new NodeSelectionEvent(nodes,!selectingNode));
    
    if (!selectingNode) {
      // Only a user-made selection of at least one node, with a tree present, is pushed to the
      // tree's target store as the IDs of the selected nodes.
      if (classTree != null) {
        if (nodes.length > 0) {
          Store<? extends Record> store = classTree.getTargetStore();
          if (logger.isTraceEnabled()) {
            logger.trace("selection "+ nodes.length + ", " + store);
          }
          store.select(null, ClassTree.collectIds(nodes));          
        }
      }
    }
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // グローバルな選択情報と
  // このパネルが内部で持っている「現在のClassTree」との設定
  //
  
  public void setClassTree(ClassTree ct) {
    // Undoes the listener and lock taken for the previous tree. This must happen before classTree
    // is overwritten, or the old tree would stay locked and keep notifying this panel.
    if (classTree != null) {
      classTree.removeListener(ClassTree.Event2.class, this);
      classTree.unlock();
     }
    
    classTree = ct;
    // With no tree, the viewer input is cleared, the quick button is disabled and treeEditor
    // becomes null. Edit methods such as createNode and renameNode call treeEditor.checkDirty, so
    // they need a tree to be set.
    if (classTree == null) {
      customTree.setInput(null);
      
      quickButton.setEnabled(false);
      treeEditor = null;
      return;
    }
    
    // The delegate is chosen before setInput, because rendering the new input calls the label
    // provider, which asks delegate for images.
    updateDelegate(classTree);
    customTree.setInput(ct);
    
    // ClassTree変更通知を受け取るようにする
    if (classTree != null) {
      treeViewer.setAutoExpandLevel(2);
      // The listener is matched to classTreeEvent by name. The lock is held for as long as this
      // tree is shown and is released on the next setClassTree.
      classTree.addListener(Event2.class, this, "classTreeEvent"); 
      classTree.lock();
    }

    quickButton.setEnabled(classTree != null);
    quickSelector.setClassTree(classTree);
    quickButton.setEnabled(classTree != null);
    
    // Each tree gets its own DirtyChecker; its checkDirty(null) must pass before any create,
    // rename, delete or drop goes ahead.
    treeEditor = new DirtyChecker(getShell(), classTree);
  }

  /** ノードの変更が出来るかのチェック */
  public boolean canEditNodes() {
    // Node editing needs all three: an editable panel, a current tree, and a handler that reports
    // canEdit. getSubDropTarget uses this to refuse node drops.
    if (!editable) return false;    
    if (classTree == null) return false;
    if (!classTree.getHandler().canEdit()) return false;
    return true;
  }

  /**
   * Checks the same three conditions for items; ItemDropTarget.adjustDropType uses it to turn
   * every item drop into DROP_NONE.
   */
  public boolean canEditItems() {
    if (!editable) return false;    
    if (classTree == null) return false;
    if (!classTree.getHandler().canEdit()) return false;
    return true;    
  }
  
  /**
   * このパネルが内部で持っている「現在のClassTree」の取得
   */
  public ClassTree getCurrentClassTree() { return classTree; }
  
  //////////////////////////////////////////////////////////////////////
  //
  // クラスツリーの変更の直接の処理・・・されたノードの再表示、選択処理等
  //
  
  @EventHandler
  public void classTreeEvent(Event2 e) {
    
    // ノード変更イベントは、TreeViewer上にも変更を反映させるのみである
    if (e instanceof NodeParentEvent) {
      // The parent's child list changed. refresh(parent, false) rebuilds its children without
      // updating the labels of existing items.
      NodeParentEvent event = (NodeParentEvent)e;
      treeViewer.refresh(event.parent, false);
      
      // 追加ノードを選択
      if (event instanceof ClassTree.ChildAddedEvent) {
        // Uses selectNode, so selecting the new child is reported with manual false and does not
        // push a selection to the store.
        selectNode(((ChildAddedEvent)event).child);
      }
    } else
    
    if (e instanceof NodeChangedEvent) {
      NodeChangedEvent event = (NodeChangedEvent)e;
      // The node's own content changed, so labels are updated too (second argument true).
      treeViewer.refresh(event.node, true);
      
    } else
      
    if (e instanceof NodesMovedEvent) {
      // Both old and new parents are refreshed so the node leaves one list and appears in the
      // other; when they are the same parent it is simply refreshed twice.
      NodesMovedEvent event = (NodesMovedEvent)e;
      treeViewer.refresh(event.srcParent, false);
      treeViewer.refresh(event.dstParent, false);
    }
  }; private final void doNothing() {}

  ///////////////////////////////////////////////////////////////////////////
  //
  // ノードの選択
  //
  
  /** 選択したクラス配列を取得する */
  public ClassTree.Node [] getSelectedNodes() {    
    // Never returns null: an empty selection gives a zero-length array.
    IStructuredSelection selection = (IStructuredSelection)customTree.getSelection();
    if (selection.isEmpty()) return new ClassTree.Node[0];
    Object [] elements = selection.toArray();
    ClassTree.Node [] nodes = new ClassTree.Node[elements.length];
    // arraycopy into a Node[] throws ArrayStoreException if any selected element is not a
    // ClassTree.Node.
    System.arraycopy(elements, 0, nodes, 0, elements.length);
    return nodes;
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // ツリー構築まわり
  //
  
  protected IContentProvider getContentProvider() {
    return new TreeContentProvider();
  }
  
  protected LabelProvider createLabelProvider() {

    // Only the image is customized; the text comes from LabelProvider's default, the element's
    // toString.
    return new LabelProvider() {
      
      /**
       * イメージを返す
       */
      @Override
      public Image getImage(Object element) {
        // The delegate's image wins, and null falls back to the default. delegate must already be
        // set by updateDelegate, or this throws NullPointerException.
        Image image = delegate.getImage(element);
        if (image != null) return image;
        return super.getImage(element);
      }
    };
  }
  

  @Override
  public Shell getShell() {
    return customTree.getTree().getShell();
  }
 
  /**
   * クイック選択
   */
  @EventHandler
  public void quickSelect(SelectionEvent e) {
    // The popup is anchored below the button. The chosen node is selected through selectNodeInTree
    // without setting selectingNode, so the change counts as manual.
    quickSelector.show(quickButton, SWT.DOWN, new SelectionCallback<Node>() {
      @Override
      public void accept(Node node) {
        selectNodeInTree(node);
      }
    });
  }

  /**
   * 指定したノードを、ツリー上において選択状態にする。
   * これは外部からの呼び出しであり、プログラムによるツリーの変更の結果である。
   * そうであることが、選択情報を他に通知しないという形で表される。
   * @param node
   */
  public void selectNode(Node node) {
    if (logger.isTraceEnabled()) logger.trace("selectNode "+node);
    // The try/finally resets the flag even if setSelection throws; otherwise every later user
    // selection would be reported as non-manual and never reach the store.
    selectingNode = true;
    try {
      selectNodeInTree(node);
    } finally {
      selectingNode = false;
    }
  }
  
  /**
   * 指定したノードを選択状態（ハイライト）にする
   * @param node
   */
  protected void selectNodeInTree(Node node) {
    // The second argument true asks the viewer to reveal the node, expanding ancestors and
    // scrolling as needed.
    treeViewer.setSelection(new StructuredSelection(new Object[]{node}), true);
  }
  
  /////////////////////////////////////////////////////////////////////////////
  //
  // Delegate
  //

  public NodeDelegate getDelegate() { return delegate; }
  
  public void setDelegateProvider(DelegateProvider value) {
    delegateProvider = value;
  }
  
  /**
   * Returns false and changes nothing when the provider returns the current delegate or null.
   * Otherwise it closes the old delegate, links the new one to this panel, opens it and replaces
   * the node menu. The result is true only when the delegate actually changed.
   */
  public boolean updateDelegate(ClassTree classTree) {
    NodeDelegate got = null;
    NodeDelegate newDelegate = null;
    got = delegateProvider.selectDelegate(this, classTree);
    if (got != delegate) newDelegate = got;
    
    if (newDelegate == null) return false;
    // The old delegate is closed before it is replaced, so only one delegate is open per panel at
    // a time.
    if (delegate != null) delegate.close();
    delegate = newDelegate;
    delegate.panel = delegate.treePanel = this;
    delegate.open();

    // デコレータを表示する
    if (treeDecorator != null) treeDecorator.setControl(null);
    treeDecorator = delegate.createMenu();
    treeDecorator.setDelegate(delegate);
    treeDecorator.setTree(tree);
    return true;
  }
  
  /**
   * Strategy for picking the NodeDelegate that setClassTree installs for a given panel and tree.
   */
  public static abstract class DelegateProvider {
    protected abstract NodeDelegate selectDelegate(ClassTreePanel panel, ClassTree classTree);
  }
  
  public static abstract class NodeDelegateProvider extends DelegateProvider {
    /**
     * Caches one delegate per ClassTree, so every panel sharing this provider gets the same
     * delegate instance for the same tree.
     */
    protected Map<ClassTree, NodeDelegate> map = new HashMap<>();
    
    @Override
    protected NodeDelegate selectDelegate(ClassTreePanel panel, ClassTree classTree) {
      // The first request for a tree creates the delegate and stores it; later requests return the
      // stored one.
      NodeDelegate delegate = map.get(classTree);
      if (delegate == null) {
        delegate = createDelegate(classTree);
        map.put(classTree, delegate);
      }
      return delegate;
    }

    public abstract NodeDelegate createDelegate(ClassTree classTree);
  }
  
  public static abstract class ItemDelegateProvider extends DelegateProvider {
    /**
     * Keyed by the pair of panel and tree, so each panel keeps its own delegate even when several
     * panels show the same tree.
     */
    protected Map<Pair<ClassTreePanel, ClassTree>, NodeDelegate> delegateMap = new HashMap<>();
    
    @Override
    public NodeDelegate selectDelegate(ClassTreePanel panel, ClassTree classTree) {
      Pair<ClassTreePanel, ClassTree> key = new Pair<>(panel, classTree);
      NodeDelegate delegate = 
        delegateMap.get(key);
      
      if (delegate == null) {
        delegate = createDelegate(classTree);   
        delegateMap.put(key, delegate);
      }
      
      return delegate;
    }

    protected abstract NodeDelegate createDelegate(ClassTree classTree);
  }
  
  
 
  //////////////////////////////////////////////////////////////////////
  //
  // ツリー内容を取得するクラス
  //
  
  public class TreeContentProvider implements ITreeContentProvider {
    /**
     * The ClassTree input always has children (its root). Any other element is cast to TreeNode
     * and has children only when its child count is above zero.
     */
    public boolean hasChildren(Object element) {
      if (logger.isTraceEnabled())
        logger.trace("ContentProvider.hasChildren");
      // Compared by identity with the current tree. A different ClassTree object would fall
      // through to the TreeNode cast.
      if (element == classTree) return true;
      
      TreeNode<?> node = (TreeNode<?>)element;
      if (node.getChildCount() > 0) return true;
      
      return false;
    }
    
    /**
     * The parent chain ends at the viewer input: the root node, whose parent is null, reports the
     * ClassTree as its parent, and the ClassTree reports none.
     */
    public Object getParent(Object element) {
      
      if (logger.isTraceEnabled()) logger.trace("ContentProvider.getParent");
      
      // ClassTreeがそのまま渡された場合
      if (element == classTree) return null;
      
      TreeNode<?> node = (TreeNode<?>)element;
      TreeNode<?> parent = node.getParent();
      if (parent == null) return classTree;
      return parent;
    }
    
    /**
     * 子供の配列を取得する。
     */
    public Object[] getChildren(Object parentElement) {
      if (logger.isTraceEnabled()) logger.trace("ContentProvider.getChildren");
      
      // For the input, the only child is the root node, so the root is shown as a single visible
      // top-level item.
      if (parentElement instanceof ClassTree) {
        if (logger.isTraceEnabled())
          logger.trace("returning root "+classTree.getRoot());
        
        return new Object[]{classTree.getRoot()};   
      }
      
      TreeNode<?> node = (TreeNode<?>)parentElement;
      Object [] result =  node.getChildArray();
      
      if (logger.isTraceEnabled()) {
        logger.trace("returning "+result.length);
        for (Object r:result) {
          logger.trace("  "+r);
        }
      }
      
      return result;
    }
    
    /**
     * Top-level elements are the input's children, so with a ClassTree input the viewer starts
     * from [root].
     */
    public Object[] getElements(Object o) {
      if (logger.isTraceEnabled()) logger.trace("ContentProvider.getElements");
      return getChildren(o);
    }
    
    public void dispose() {
    }
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }
  }
  
  
  //////////////////////////////////////////////////////////////////////
  //
  // ツリー上での各種操作動作
  //
  
  /**
   * 新しい項目を作成する
   * 
   * @param parent ノードの親。この下に作成される。
   */
  public void createNode(Node parent) {
    // A null parent is ignored. If the dirty check fails or the dialog is cancelled, nothing is
    // created. Otherwise the handler makes a node, which is named and then attached under parent.
    if (logger.isTraceEnabled()) logger.trace("newNode");
    if (parent == null) return;
    
    // まだ変更してない事を確認する
    if (!treeEditor.checkDirty(null)) return;
    
    String msg;
    // The root gets a generic prompt, and any other parent is named in the prompt.
    if (parent.isRoot()) {
      msg = "新規作成する項目の名称を入力してください";
    } else {
      msg = "「"+parent.getName()+"」の下に新規作成する項目の名称を入力してください";
    }

    // ダイアログ表示
    String name = InputDialogs.showInputWithIme(getShell(), "新規項目", msg, null, 42);
    if (name == null) return; // キャンセル
    
    // 作成して名称変更して子供にする
    Node node = classTree.getHandler().createNode();
    
    // Naming happens before addChild, so the node already has its name when it is attached under
    // parent.
    classTree.renameNode(node, name);
    classTree.addChild(parent, node);
    
  }

  /**
   * 名前変更を行う。
   * @param node 変更対象ノード
   */
  public void renameNode(Node node) {
    if (logger.isTraceEnabled()) logger.trace("editNode");
    if (node == null) return;            
    
    // When the handler forbids edits, the user sees an info dialog instead of the prompt.
    if (!classTree.getHandler().canEdit()) {
      MessageDialogs.showInfo(getShell(), "名称変更はできません");
      return;
    }
   
    // 変更の必要が無いことを確認
    if (!treeEditor.checkDirty(null)) return;
    
    String title;
    if (node.isRoot())  {
      title = "分類名称変更";
    } else {
      title = "項目名称変更";
    }
    
    // 名前を入力させる
    String message = "「"+node+"」の名称を変更します。";
    // The dialog starts with the node's current text, taken from its toString.
    String newName = InputDialogs.showInputWithIme(getShell(), title, message, node + "", 42);
    if (newName == null) return; // キャンセル
    
    // Renaming the root renames the whole tree through setName; any other node is renamed through
    // renameNode.
    if (node.isRoot()) {
      classTree.setName(newName);
    } else {
      classTree.renameNode(node, newName);
    }
   
  }  
  
  /** renameNodeと同じ */
  public void editNode(Node node) {
    renameNode(node);
  }

  /**
   * 選択中のノードを削除する（ルートは除く）
   */
  protected void deleteSelectedNodes() {
    
    // Returns when nothing is selected or when the first selected node has no parent, which makes
    // it the root.
    Node [] nodes = getSelectedNodes();
    if (nodes.length < 1) return;
    if (nodes[0].getParent() == null) return;

    if (!classTree.getHandler().canEdit()) {
      MessageDialogs.showInfo(getShell(), "削除できません");
      return;
    }
    
    // まだ何か変更されていないことをチェックする
    if (!treeEditor.checkDirty(null)) return;
    
    // 削除してよいかを求める      
    StringBuilder msg = new StringBuilder();
    
    // With one node the prompt names it; with more it gives the count.
    if (nodes.length == 1) {
      msg.append("項目「"+nodes[0].getName()+"」を削除しますか？"); 
    } else {
      msg.append("選択中の "+nodes.length+" 個の項目を削除しますか?");
    }
    
    // このノードを親とするノード・アイテムの総数を求める
    int itemCount = 0;
    // Item counts are summed across every selected node. Example: nodes with 3 and 4 items give 7
    // in the prompt.
    for (Node node:nodes) {
      itemCount += node.countAllItems();
    }
    if (itemCount > 0) {
      if (nodes.length == 1) {
        msg.append("\nこの"); 
      } else {
        msg.append("\nこれらの"); 
      }
      // The warning wording depends on ctr_duplicatable: with it, the items are said to be
      // deleted; without it, they are said to move to the root.
      if (classTree.ctr_duplicatable) {
        msg.append("項目以下の "+itemCount+" 個のアイテムも同時に削除されます。");
      } else {
        msg.append("項目以下の "+itemCount+" 個のアイテムはルートに移動します。");
      }
    }
   
    boolean yes = MessageDialogs.askConfirm(getShell(), msg.toString());
    if (!yes) return;
    
    // Deletion happens only after the user confirms, through the first node's ClassTree, for all
    // selected nodes at once.
    nodes[0].getClassTree().deleteNodes(nodes);
    
  }

  /** 選択ノード以下を展開する */
  public void expandSelectedNodes() {
    // Works only with exactly one selected node and opens just its direct children.
    Node [] nodes = getSelectedNodes();
    if (nodes.length != 1) return;
    Node node = nodes[0];
    if (node == null) return;
    
    treeViewer.expandToLevel(node, 1);
  }

  /** 選択したノードを末端まで展開する */
  public void expandAllSelected() {
    // Redraw is turned off so that expanding many subtrees repaints once; the finally block turns
    // it back on even if an expansion throws.
    tree.setRedraw(false);
    try {
      Node [] nodes = getSelectedNodes();
      for (Node node:nodes) {
        treeViewer.expandToLevel(node, TreeViewer.ALL_LEVELS);
      }
    } finally {
      tree.setRedraw(true);
    }
  }

  /** 選択したノードを折りたたむ */
  public void collapseSelectedNodes() {
    // Each selected node is collapsed with all its descendants; an empty selection does nothing.
    Node [] nodes = getSelectedNodes();
    for (Node node:nodes) {
      treeViewer.collapseToLevel(node, TreeViewer.ALL_LEVELS);
    }
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // ドラッグ＆ドロップ処理
  //
  
  /** ドラッグ＆ドロップで扱う転送種別 */
  private static final Transfer[] textTransfers = new Transfer[] {TextTransfer.getInstance()};

  /** ロガー */
  private static final Logger dragLogger = LoggerFactory.getLogger(ClassTreePanel.class);
  
  /** 初期化 */
  private void setupDragSource() {
    // The drag source offers only the move operation, on the viewer's tree widget.
    DragSource source = new DragSource(treeViewer.getTree(), DND.DROP_MOVE);
    source.setTransfer(textTransfers);
    source.addDragListener(new DragSourceHandler());
  }
  
  /** 初期化 */
  private void setupDropTarget() {
    if (logger.isTraceEnabled()) logger.trace("setupDropTarget");
    // All three operations are accepted here; the sub target's adjustDropType then narrows the
    // operation to the one actually allowed.
    DropTarget dropTarget = new DropTarget(treeViewer.getTree(), DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
    dropTarget.setTransfer(textTransfers);
    dropTarget.addDropListener(new DropHandler());
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // ドラッグ元用処理実装
  //
  
  /**
   * ドラッグ中のノードをセットする
   */
  protected class DragSourceHandler implements DragSourceListener {
    
    /**
     * The drop side never reads the transfer data. It learns the source panel and dragged nodes
     * from DragContext, which is filled in here.
     */
    public void dragStart(DragSourceEvent e) {
      
      if (dragLogger.isTraceEnabled()) dragLogger.trace("dragStart "+getSelectedNodes());
      e.doit = true;
      DragContext.start(ClassTreePanel.this, getSelectedNodes());
    }

    /**
     * Dataをセットする。
     */
    public void dragSetData(DragSourceEvent event) {
      if (dragLogger.isTraceEnabled()) dragLogger.trace("dragSetData");
      // TextTransfer needs a string, so a fixed placeholder is sent while the real payload stays
      // in DragContext.
      event.data = "TEXT";
    }

    public void dragFinished(DragSourceEvent event) {
      if (dragLogger.isTraceEnabled()) dragLogger.trace("dragFinished");
      
      // Clearing when the drag ends keeps a stale source or stale items from affecting later
      // drops.
      DragContext.clear();
    }

  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // ドロップ先の処理
  //
  
  /** ドロップができるノードの場所の種類 */
  private enum DropLocationMode {
    
    /** すべての場所に対してドロップが可能 */
    ALL,
          
    /** 項目そのものに対してドロップが可能 */
    ON,
    
    /** ドロップ対象はノード表示の間隔としてよい */
    BEFORE_AFTER        
  };
  
  /**
   * These copy ViewerDropAdapter's constants into fields of this class, so switch statements here
   * can use them as case labels.
   */
  protected static final int LOCATION_BEFORE = ViewerDropAdapter.LOCATION_BEFORE;
  protected static final int LOCATION_AFTER = ViewerDropAdapter.LOCATION_AFTER;
  protected static final int LOCATION_ON = ViewerDropAdapter.LOCATION_ON;
  protected static final int LOCATION_NONE = ViewerDropAdapter.LOCATION_NONE;
  
  /**
   * Gives trace-friendly names for location codes; any other value maps to "LOCATION_UNKNOWN".
   */
  private static String dropLocationName(int loc) {
    switch (loc) {
    case LOCATION_BEFORE : return "LOCATION_BEFORE";
    case LOCATION_AFTER : return "LOCATION_AFTER";
    case LOCATION_ON : return "LOCATION_ON";
    case LOCATION_NONE : return "LOCATION_NONE";
    }
    return "LOCATION_UNKNOWN";
  }

  /**
   * Strategy for one kind of drop: adjustDropType narrows the operation, getLocationMode says how
   * the cursor position is read, canDrop vets a target, and performDrop applies the change.
   */
  public interface DropTargetDelegate {
    public DropLocationMode getLocationMode();
    public int adjustDropType(int type);
    public boolean canDrop(Node targetNode, int location, int operation);
    public boolean performDrop(Node dropTargetNode, int dropTargetLoc,
      int operation);
  }

  /**
   * ターゲットノードの下に新しいノードを作成する
   */
  protected class DropHandler extends ViewerDropAdapter {

    /**
     * Both targets are created once per DropHandler and picked per event by getSubDropTarget.
     */
    protected DropTargetDelegate nodeDropTarget;
    
    protected DropTargetDelegate itemDropTarget;

    protected DropHandler() {
      
      super(ClassTreePanel.this.treeViewer);

      nodeDropTarget = new NodeDropTarget();
      itemDropTarget = new ItemDropTarget();
     
      // ドラッグ中のexpand処理
      setScrollExpandEnabled(false);
    }

    @Override
    public void dragEnter(DropTargetEvent e) {

      // Without a suitable sub target the operation becomes DROP_NONE, so the cursor shows that no
      // drop is possible.
      if (logger.isTraceEnabled()) {
        logger.trace("NodeDropTargetListener.dragEnter " + e);
      }
      // 対象ドロップエリアでなければ効果無し
      DropTargetDelegate subDropTarget = getSubDropTarget();
      if (subDropTarget != null) {
        e.detail = subDropTarget.adjustDropType(e.detail);
      } else {
        e.detail = DND.DROP_NONE;
      }

    }

    @Override
    public void dragOperationChanged(DropTargetEvent e) {
      // Runs when the user changes modifier keys during the drag, re-narrowing the requested
      // operation in the same way as dragEnter.
      DropTargetDelegate subDropTarget = getSubDropTarget();
      if (subDropTarget != null) {
        e.detail = subDropTarget.adjustDropType(e.detail);
      } else {
        e.detail = DND.DROP_NONE;
      }

    }

    /** 場所判定 */
    protected DropLocationMode dropLocationMode;

    /** ドロップ先ノード */
    protected Node dropNode;

    /** ドロップ先ノードの指定位置 */
    protected int currentLocation;

    /** ドロップ操作種別 */
    protected int dropOperation;

    /**
     * The target, location and operation are stored in fields because performDrop receives only
     * the data. A null target, such as empty space below the items, is rejected.
     */
    @Override
    public boolean validateDrop(Object target, int operation,
      TransferData transferType) {

      // ターゲット、位置、操作種別
      dropNode = (Node) target;
      currentLocation = getCurrentLocation();
      dropOperation = operation;

      if (dropNode == null) return false;

      // dropLocationMode is updated from the sub target here, and determineLocation reads it for
      // later cursor positions.
      DropTargetDelegate subDropTarget = getSubDropTarget();
      if (subDropTarget == null) return false;

      // ドロップ可能場所種別の判定
      dropLocationMode = subDropTarget.getLocationMode();

      // ドロップ可否判定
      if (!subDropTarget.canDrop(dropNode, currentLocation, dropOperation)) {
        // The stored node is cleared when canDrop refuses.
        dropNode = null;
        return false;
      }
      return true;
    }

    /**
     * ドロップ実行
     */
    @Override
    public boolean performDrop(Object data) {

      // Re-resolves the sub target and applies the drop using the node, location and operation
      // saved by validateDrop.
      DropTargetDelegate subDropTarget = getSubDropTarget();
      if (subDropTarget == null) return false;

      return subDropTarget.performDrop(dropNode, currentLocation, dropOperation);

    }

    /**
     * ドロップ動作を委譲する相手を返す
     */
    protected DropTargetDelegate getSubDropTarget() {

      // Chooses by the drag source type. A ClassTreePanel source gives node moves, only if
      // canEditNodes passes. An ItemTablePanel source gives item drops. Any other source, or a
      // non-editable panel, gives null, which refuses the drop.
      if (!editable) return null;

      Object source = DragContext.source();

      if (source instanceof ClassTreePanel) {
        if (!canEditNodes()) return null;
        return nodeDropTarget;
      }

      if (source instanceof ItemTablePanel) return itemDropTarget;
      return null;
    }

    @Override
    protected int determineLocation(DropTargetEvent event) {
      // ALL uses the adapter's own before/on/after logic. Before validateDrop has run, the mode is
      // null, which is neither ALL nor ON, so the half-height rule below applies.
      if (dropLocationMode == DropLocationMode.ALL) 
        return super.determineLocation(event);
      
      if (!(event.item instanceof TreeItem)) 
        return ViewerDropAdapter.LOCATION_NONE;
      
      TreeItem item = (TreeItem) event.item;
      
      if (logger.isTraceEnabled()) logger.trace("item:"+item.getParentItem());
      
      Rectangle bounds = getBounds(item);

      if (bounds == null) return ViewerDropAdapter.LOCATION_NONE;
      Point coordinates = new Point(event.x, event.y);

      if (dropLocationMode == DropLocationMode.ALL) {
        if ((coordinates.y - bounds.y) < 5) {
          return ViewerDropAdapter.LOCATION_BEFORE;
        }
        if (((bounds.y + bounds.height) - coordinates.y) < 5) {
          return ViewerDropAdapter.LOCATION_AFTER;
        }
        return ViewerDropAdapter.LOCATION_ON;
      }

      // Item drops are always treated as landing on the node, wherever inside its row the cursor
      // is.
      if (dropLocationMode == DropLocationMode.ON) {
        return ViewerDropAdapter.LOCATION_ON;
      }

      // Event coordinates are display-relative while the item bounds are control-relative, so the
      // point is converted before comparing.
      coordinates = getViewer().getControl().toControl(coordinates);
      
      // 項目の上半分なら直前、そうでなければ直後
      if ((coordinates.y - bounds.y) <= bounds.height / 2) {
        return ViewerDropAdapter.LOCATION_BEFORE;
      }

      return ViewerDropAdapter.LOCATION_AFTER;
    }
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // ノードのドロップ先の処理
  //
  
  /**
   * ノードのドロップ先の処理
   */
  protected class NodeDropTarget implements DropTargetDelegate {

    /** ドロップ種別の変更（この場合は限定） */
    public int adjustDropType(int type) {
      // Node drops are moves only: DEFAULT becomes MOVE, and any other operation, such as COPY,
      // becomes NONE.
      if (type == DND.DROP_DEFAULT) type = DND.DROP_MOVE;
      if (type != DND.DROP_MOVE) type = DND.DROP_NONE;
      return type;
    }

    /** ドロップ位置種別 */
    public DropLocationMode getLocationMode() { return DropLocationMode.ALL; }

    /** ドロップ可能判定 */
    public boolean canDrop(Node targetNode, int location, int operation) {
      
        // A node drop is refused when the source panel shows a different ClassTree instance, when
        // it is before or after the root, when the dragged nodes have different parents, or when
        // the target is a dragged node or lies under one.
        if (dragLogger.isTraceEnabled()) 
          dragLogger.trace("canDropTo " + targetNode.getName() + " " + location);

        //ドラッグ中のClassTreePanelのClassTreeが自分自身と異なる場合は無効
        Object source = DragContext.source();
        if (!(source instanceof ClassTreePanel)) return false;
        ClassTreePanel sourcePanel = (ClassTreePanel)source;
        if (sourcePanel.classTree != classTree) return false;
        
        // 親がnullなのはルートしかない
        // そこへの上下へのドロップはできない。
        if (targetNode.getParent() == null) {
          if (location != LOCATION_ON) return false;
        }

        // ドラッグ中の項目はすべて同じ親の下にあること。そうでなければ移動不可。
        Node [] draggingNodes = (Node [])DragContext.getDragItems();
        
        // ドロップ先がドラッグ中のノード自身またはその子孫なら移動不可
        {
          // The dragged nodes go into a set so the ancestor walk below can test each node in
          // constant time.
          Set<Node> draggingSet = new HashSet<>(draggingNodes.length);
          Node draggingParent = draggingNodes[0].getParent();
          for (Node node:draggingNodes) {
            draggingSet.add(node);
            if (draggingParent != node.getParent()) return false;
          }
          
          // Walks from the target up to the root. Example: dragging A onto A/B/C visits C, B, then
          // A, finds A in the set and refuses.
          for (Node node = targetNode; node != null; node = node.getParent()) {
            if (draggingSet.contains(node)) return false;
          }
        }
        
        return true;
      }

    public boolean performDrop(Node dropTargetNode, int dropTargetLoc,
      int operation) {
      
      // Nothing moves unless the dirty check passes.
      if (!treeEditor.checkDirty(null)) return false;

      Node [] draggingNodes = (Node [])DragContext.getDragItems();
      if (dragLogger.isTraceEnabled()) {
        dragLogger.trace("performDrop " + draggingNodes + " to " + dropTargetNode);
      }

      int loc;
      // The location becomes the offset moveNodes takes: -1 before the target, 1 after it, and 0
      // for a drop on it.
      switch (dropTargetLoc) {
      case LOCATION_BEFORE: loc = -1; break;
      case LOCATION_AFTER: loc = 1; break;
      default: loc = 0;
      }
      
      draggingNodes[0].getClassTree().moveNodes(draggingNodes, dropTargetNode, loc);
      
      return false;
    }
  }
  
  //////////////////////////////////////////////////////////////////////
  //
  // アイテムのドロップ先の処理
  //
  
  /**
   * アイテムのドロップ先の処理
   */
  protected class ItemDropTarget implements DropTargetDelegate {

    /**
     * 種別を変更する。
     * ドロップできないなら0を返すようにする。
     * これはClassTreePanel内に閉じるのでOK！
     */
    public int adjustDropType(int type) {
      if (logger.isTraceEnabled())
        logger.trace("ItemAcceptTarget.getDropType " + type);

      // Item drops follow these rules. Within the same tree, DEFAULT or MOVE gives MOVE, and COPY
      // stays COPY only if ctr_duplicatable allows it. From another tree with the same
      // ctr_target_table, only DEFAULT or COPY give COPY. Everything else gives NONE. Example:
      // MOVE from a different tree is refused.
      if (!canEditItems()) return DND.DROP_NONE;

      int inputType = type;
      {
        ClassTree draggingClassTree = getDraggingClassTree();
        
        // 自身のコンテナ内でのドラッグアンドドロップ
        if (draggingClassTree == classTree) {
          if (type == DND.DROP_DEFAULT || type == DND.DROP_MOVE) type = DND.DROP_MOVE;
          else if (type == DND.DROP_COPY && classTree.ctr_duplicatable) type = DND.DROP_COPY;
          else type = DND.DROP_NONE;
        } else
        // 同じテーブルを持つ異種コンテナ間でのムーブコピー
        if (draggingClassTree.ctr_target_table == classTree.ctr_target_table) {
          if (type == DND.DROP_DEFAULT || type == DND.DROP_COPY) type = DND.DROP_COPY;
          else type = DND.DROP_NONE;
        } else {
          type = DND.DROP_NONE;
        }
      }

      if (logger.isTraceEnabled()) logger
        .trace("ItemAcceptTarget.getDropType " + inputType + " -> " + type);
      
      return type;
    }

    /**
     * ドロップ位置の種別を返す。
     */
    public DropLocationMode getLocationMode() {
      // Items can only be dropped onto a node, never between nodes.
      if (logger.isTraceEnabled())
        logger.trace("ItemAcceptTarget.getDropLocationType");

      // アイテムに対してのみドロップ可能である
      return DropLocationMode.ON;
    }

    /**
     * ドラッグ元のノード以外にドロップ可能とする。
     */
    public boolean canDrop(Node node, int location, int operation) {
      if (logger.isTraceEnabled())
        logger.trace("ItemAcceptTarget.canDropTo");
      // The node that the source table is currently showing is refused, because its items are
      // already there.
      if (getSourcePanel().getCurrentNode() == node) return false;
      return true;
    }

    public boolean performDrop(Node dstNode, int location, int operation) {
      if (!treeEditor.checkDirty(null)) return false;

      // The assertions restate what getLocationMode and adjustDropType already guarantee: location
      // is ON and the operation is MOVE or COPY.
      assert location == LOCATION_ON;
      assert operation == DND.DROP_MOVE || operation == DND.DROP_COPY;

      Item [] targetItems = (Item [])DragContext.getDragItems();

      if (logger.isTraceEnabled()) {
        logger.trace("performDrop node:" + dstNode.getName() + " operation:" + operation);
        for (Item item:targetItems) {
          logger.trace("  item:" + item);
        }
      }

      // The source node is the one the item table is showing, since dragged items carry no node of
      // their own here.
      ItemTablePanel panel = getSourcePanel();
      Node srcNode = panel.getCurrentNode();
      
      // This local copy shadows the field with the same value, the tree of this panel, which is
      // the drop destination.
      ClassTree classTree = ClassTreePanel.this.classTree;
      // A move is only offered within one tree, so the source panel's tree must be this one. A
      // copy may come from another tree that shares the target table.
      if (operation == DND.DROP_MOVE) {
        assert classTree == panel.getClassTree();
        classTree.moveItems(srcNode, targetItems, dstNode, -1);
      } else {
        classTree.copyItems(srcNode, targetItems, dstNode, -1, false);
      }
      
      return false;
    }

    /**
     * The cast holds only while the drag source is an ItemTablePanel, which is the case whenever
     * getSubDropTarget picked itemDropTarget.
     */
    protected ItemTablePanel getSourcePanel() {
      return (ItemTablePanel) DragContext.source();
    }
    
    protected ClassTree getDraggingClassTree() {
      return getSourcePanel().getClassTree();
    }
  }
  
  public static class ViewOnlyPanel extends ClassTreePanel {
    /**
     * A panel that can be a drag source but accepts no drops and refuses edits.
     */
    public ViewOnlyPanel() { create(false); }
  }
  
  public static class EditablePanel extends ClassTreePanel {
    /**
     * A panel with a drop target installed, so its nodes and items can be changed when the tree's
     * handler allows it.
     */
    public EditablePanel() {create(true);}
  }

  /**
   * ノードが選択された
   */
  public static class NodeSelectionEvent {
    
    /**
     * The nodes selected when the event was dispatched, possibly an empty array but never null.
     */
    public ClassTree.Node [] nodes;
    
    /** ユーザーが意識的に選択したのならtrue */
    public boolean manual;
    
    protected NodeSelectionEvent(ClassTree.Node [] nodes, boolean manual) {
      this.nodes = nodes;
      this.manual = manual;
    }
    
    @Override
    public String toString() { return "NodeSelectionEvent nodes:"+nodes.length+", manual:"+manual; }
  }
  
}
