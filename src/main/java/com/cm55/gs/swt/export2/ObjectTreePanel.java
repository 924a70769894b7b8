/*
 * Shows a ColumnSet's tree of TreeNodeWrapper nodes in a CustomTree and lets the selected nodes be
 * dragged. initialize wires up the viewer, the content and label providers and the drag source. It
 * must therefore run before setObjectTree, which sets the input, expands every level and selects
 * the first top-level node. Labels come from the stored ColumnSet. A drag records the selected
 * nodes in DragContext for the receiver instead of putting them in the transferred data.
 */
package com.cm55.gs.swt.export2;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.swt.drag.DragContext;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CustomTree;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Tree;

public class ObjectTreePanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ObjectTreePanel.class);

  @Bound
  public CustomTree customTree;

  // ******************** Tree ********************

  
  /** このツリーのビューワー */
  protected TreeViewer treeViewer;

  /** このツリーのオリジナル（SWT)ツリー */
  protected Tree tree;

  /** ツリーのオブジェクト構造 */
  private ColumnSet objectTree;

  /**
   * コンストラクタ
   */
  public ObjectTreePanel() {
    // The form binds the name "customTree" to the @Bound field of the same name.
    panelItem = new FormItem(this, new FieldItem("customTree", CustomTree.class));
  }

  // ******************** セットアップ ********************

  private static final Transfer transfers[] = new Transfer[] {TextTransfer.getInstance()};

  @Override
  protected void initialize() {
    treeViewer = customTree.getTreeViewer();

    // オブジェクトツリー設定
    tree = treeViewer.getTree();

    // ダブルクリック時は何もしない
    tree.addMouseListener(new MouseAdapter() {
      public void mouseDoubleClick(MouseEvent e) {
      }
    });


    // ******************** コンテントプロバイダ ********************
    customTree.setContentProvider(new ITreeContentProvider() {
      public boolean hasChildren(Object element) {
        if (logger.isTraceEnabled()) logger.trace("ContentProvider.hasChildren");
        TreeNodeWrapper node = (TreeNodeWrapper) element;
        // A node counts as expandable only when it has at least one child.
        if (node.getChildCount() > 0) return true;
        return false;
      }

      public Object getParent(Object element) {
        TreeNodeWrapper node = (TreeNodeWrapper) element;
        return node.getParent();
      }

      public Object[] getChildren(Object parentElement) {
        TreeNodeWrapper node = (TreeNodeWrapper) parentElement;
        return node.getChildArray();
      }

      public Object[] getElements(Object o) {
        if (logger.isTraceEnabled()) logger.trace("ContentProvider.getElements");
        // The input is the root wrapper, so its children become the top-level rows and the root
        // itself is not shown.
        return getChildren(o);
      }

      public void dispose() {}

      public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
    });

    // ******************** ラベルは対象オブジェクトから得る ********************

    customTree.setLabelProvider(new LabelProvider() {

      public String getText(Object element) {
        if (element == null) return "";
        TreeNodeWrapper node = (TreeNodeWrapper) element;
        // Reads objectTree, so labels work only after setObjectTree has stored a ColumnSet.
        return objectTree.label(node.getObject());
      }
    });


    // ******************** ドラッグ ********************/

    DragSource source = new DragSource(treeViewer.getTree(), DND.DROP_MOVE);

    source.setTransfer(transfers);
    source.addDragListener(new DragSourceListener() {
      public void dragStart(DragSourceEvent e) {
        // Taken from the current viewer selection; with an empty selection nothing is stored in
        // DragContext.
        Object[] objects = getSelectedNodes();
        
        if (logger.isTraceEnabled()) logger.trace("dragStart " + objects);
        
        e.doit = true;
        if (objects.length == 0) {
          return;
        }
        // The receiving side reads this panel and the nodes from DragContext, since the
        // transferred text carries no node data.
        DragContext.store(ObjectTreePanel.this, objects);
      }

      public void dragSetData(DragSourceEvent event) {
        // Every drag carries the same constant text, and the nodes themselves travel through
        // DragContext.
        if (logger.isTraceEnabled()) logger.trace("dragSetData");
        // data／rawData識別子の付け方のコンベンションがわからんけど、これTEXTだったか、STRINGだったか････      
        event.data = "TEXT";
      }

      public void dragFinished(DragSourceEvent event) {
        if (logger.isTraceEnabled()) logger.trace("dragFinished");
        // Runs after every drag, whether dropped or cancelled, so nodes from one drag are not left
        // in DragContext for the next.
        DragContext.clear();
      }
    });
  }

  public void setObjectTree(ColumnSet objectTree) {
    this.objectTree = objectTree;
    // objectTree is stored first because the label provider reads it while setInput builds the
    // rows.
    TreeNodeWrapper root = objectTree.getRoot();
    treeViewer.setInput(root);
    // Expands every level, then selects and reveals the first child of the root when there is one;
    // an empty root leaves no selection.
    treeViewer.expandToLevel(root, TreeViewer.ALL_LEVELS);
    if (root.getChildCount() > 0) {
      treeViewer.setSelection(new StructuredSelection(new Object[] {root.getChild(0)}), true);
    }
  }


  public ColumnSet getObjectTree() {
    return objectTree;
  }

  public void updateNode(TreeNodeWrapper target) {
    // Passing null properties re-renders this element's label without touching its children.
    treeViewer.update(target, null);
  }

  public void refreshNode(TreeNodeWrapper node) {
    // Rebuilds the children of node from the content provider; false leaves the labels of elements
    // already shown unchanged.
    treeViewer.refresh(node, false);
  }

  // ******************** 公開ロジック ********************

  public void setSelectedNodes(TreeNodeWrapper ... nodes) {
    // Replaces the selection and scrolls so that it is visible.
    treeViewer.setSelection(new StructuredSelection(nodes), true);
  }

  public TreeNodeWrapper getRootNode() {
    // The root handed to setInput, or null before setObjectTree has run.
    return (TreeNodeWrapper) treeViewer.getInput();
  }

  public TreeNodeWrapper[] getSelectedNodes() {
    // An empty selection yields a zero-length array rather than null, so callers can test its
    // length.
    IStructuredSelection selection = (IStructuredSelection) customTree.getSelection();
    if (selection.isEmpty()) {
      return new TreeNodeWrapper[0];
    }

    // Converter casts each selected element into a typed TreeNodeWrapper array.
    return new Converter<Object, TreeNodeWrapper>(TreeNodeWrapper.class) {
      @Override
      public TreeNodeWrapper convert(Object t) {
        return (TreeNodeWrapper) t;
      }
    }.toTypedArray(selection.toArray());
  }
}
