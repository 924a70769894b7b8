/*
 * What a class tree shows for its nodes beyond their structure: the node images and the context
 * menu. ClassTreePanel sets panel (and treePanel) before open, asks getImage for each node and
 * createMenu (by default getMenu) for the menu, which is built once and kept in menu. The node
 * actions below work on the panel's tree: copy the selected node names, delete, rename or edit,
 * move under a node picked from the tree, reload, add a child or sibling, and the expand
 * submenu. An ActionBase learns the clicked node (targetNode) and the single selected node
 * (selectedNode) when the menu opens, then updates its state, label and enabled flag.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.ControlAction;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * クラスツリーのノードの表示とメニュー
 */
public abstract class NodeDelegate {

  /** このデリゲートを使っているパネル */
  public ClassTreePanel panel;
  public ClassTreePanel treePanel;

  /** 作成済みのメニュー */
  protected NodeMenu menu;

  /** パネルに設定された */
  public void open() {
  }

  /** パネルから外された */
  public void close() {
  }

  /** ノードのイメージ。nullなら無し */
  public Image getImage(Object element) {
    return null;
  }

  /** コンテキストメニューを作成する */
  public NodeMenu createMenu() {
    // Delegates to getMenu, so a subclass that overrides getMenu changes the menu that
    // ClassTreePanel receives, and the menu is still cached in menu.
    return getMenu();
  }

  /** コンテキストメニュー。既定はコピー・削除・名称変更 */
  public NodeMenu getMenu() {
    // The menu is built on the first call only; every later call returns the same NodeMenu and the
    // same action instances.
    if (menu == null) menu = new NodeMenu(new NodeCopyAction(), new NodeDeleteAction(), new NodeRenameAction());
    return menu;
  }

  public Shell getShell() {
    // Needs panel to be set; before ClassTreePanel assigns it, this and getSession throw
    // NullPointerException.
    return panel.getShell();
  }

  public Session getSession() {
    return panel.getSession();
  }

  /** 子項目作成 */
  protected ActionBase getAddChildAction() {
    // NodeAction enables this only when exactly one node is selected, so selectedNode is non-null
    // when run executes.
    return new NodeAction("子項目作成") {
      @Override public void run() { panel.createNode(selectedNode); }
    };
  }

  /** 同じ階層に項目作成 */
  protected ActionBase getAddSiblingAction() {
    return new NodeAction("項目作成") {
      // The root has no parent to create a sibling under, so the action is disabled on the root as
      // well as when there is no single selection.
      @Override protected void updateState() { setEnabled(selectedNode != null && !selectedNode.isRoot()); }
      @Override public void run() { panel.createNode(selectedNode.getParent()); }
    };
  }

  protected ActionBase getMoveAction() {
    // Each call returns a fresh action, and createMoveAction does the same; it gets its delegate
    // only once it is in a NodeMenu on which setDelegate is called.
    return new NodeMoveAction();
  }

  protected ActionBase createMoveAction() {
    return new NodeMoveAction();
  }

  /** 展開・折りたたみのサブメニュー */
  protected MenuManager createSubMenu() {
    // These are plain JFace actions, not ActionBase, so they get no delegate or node state and act
    // on the panel's current selection through panel.
    MenuManager sub = new MenuManager("展開");
    sub.add(new Action("下位を展開") { @Override public void run() { panel.expandSelectedNodes(); } });
    sub.add(new Action("すべて展開") { @Override public void run() { panel.expandAllSelected(); } });
    sub.add(new Action("折りたたむ") { @Override public void run() { panel.collapseSelectedNodes(); } });
    return sub;
  }

  /**
   * ノードに対するアクションの基本
   */
  public static abstract class ActionBase extends ControlAction {

    /** NodeMenuが設定する */
    protected NodeDelegate delegate;

    /** 右クリックされたノード */
    protected Node targetNode;

    /** 選択中のノード（一つだけ選択されている時） */
    protected Node selectedNode;

    protected ActionBase(String text) {
      super(text);
    }

    public NodeDelegate getDelegate() {
      return delegate;
    }

    public ClassTreePanel getTreePanel() {
      return delegate.panel;
    }

    public ClassTreePanel getPanel() {
      return delegate.panel;
    }

    protected Shell getShell() {
      return delegate.getShell();
    }

    @Override
    protected void onMouseEvent(MouseEvent e) {
      // The action sits on a Tree, so the control is cast to it; a click on empty space finds no
      // item and leaves targetNode null.
      TreeItem item = ((Tree)control).getItem(new Point(e.x, e.y));
      targetNode = item == null ? null : (Node)item.getData();
    }

    @Override
    protected void onDoubleClick() {
      // selectedNode is set only for a single selection; with two nodes selected it is null, which
      // disables every NodeAction.
      Node[] nodes = getTreePanel().getSelectedNodes();
      selectedNode = nodes.length == 1 ? nodes[0] : null;
      // When the mouse hit no item, the single selected node stands in as the target.
      if (targetNode == null) targetNode = selectedNode;
      // State is updated first, so updateLabel and updateEnabled see the enabled flag that
      // updateState has just set.
      updateState();
      updateLabel();
      updateEnabled();
    }

    /** 状態の更新 */
    protected void updateState() {
    }

    /** ラベルの更新 */
    protected void updateLabel() {
    }
  }

  /** このデリゲートのパネルに対するアクション。ノードが選択されている時に有効 */
  protected abstract class NodeAction extends ActionBase {
    protected NodeAction(String text) {
      super(text);
    }
    @Override
    protected void updateState() {
      setEnabled(selectedNode != null);
    }
  }

  /** 選択ノードの名称をクリップボードにコピーする */
  public class NodeCopyAction extends ActionBase {
    public NodeCopyAction() {
      super("コピー");
    }
    @Override
    protected void updateState() {
      // Unlike NodeAction, copying works on any number of selected nodes, one or more.
      setEnabled(panel.getSelectedNodes().length > 0);
    }
    @Override
    public void run() {
      StringBuilder text = new StringBuilder();
      // Each name ends with a newline, so nodes A and B give the text "A\nB\n".
      for (Node node: panel.getSelectedNodes()) text.append(node.getName()).append("\n");
      // The Clipboard is an SWT resource and is disposed in finally, even if setContents throws.
      Clipboard clipboard = new Clipboard(panel.getShell().getDisplay());
      try {
        clipboard.setContents(new Object[] { text.toString() }, new Transfer[] { TextTransfer.getInstance() });
      } finally {
        clipboard.dispose();
      }
    }
  }

  /** 選択ノードの削除 */
  public class NodeDeleteAction extends ActionBase {
    public NodeDeleteAction() {
      super("削除");
    }
    @Override
    protected void updateState() {
      // Enabled by the panel's edit permission alone, whatever is selected.
      setEnabled(panel.canEditNodes());
    }
    @Override
    public void run() {
      panel.deleteSelectedNodes();
    }
  }

  /** 選択ノードの名称変更 */
  public class NodeRenameAction extends NodeAction {
    public NodeRenameAction() {
      this("名称変更");
    }
    protected NodeRenameAction(String text) {
      super(text);
    }
    @Override
    public void run() {
      panel.renameNode(selectedNode);
    }
  }

  /** 選択ノードの編集 */
  public class NodeEditAction extends NodeRenameAction {
    public NodeEditAction() {
      // Differs from NodeRenameAction only in its label; run still renames the selected node.
      super("項目編集");
    }
  }

  /** 選択ノードを、ツリーから選んだノードの下に移動する */
  public class NodeMoveAction extends ActionBase {
    public NodeMoveAction() {
      super("移動");
    }
    @Override
    protected void updateState() {
      Node[] nodes = panel.getSelectedNodes();
      // Enabled when the panel allows edits, something is selected and the first selected node is
      // not the root.
      setEnabled(panel.canEditNodes() && nodes.length > 0 && !nodes[0].isRoot());
    }
    @Override
    public void run() {
      // The nodes are captured before the selector opens, so later selection changes do not change
      // what is moved.
      Node[] nodes = panel.getSelectedNodes();
      ClassTree classTree = panel.getClassTree();
      QuickSelector selector = new QuickSelector(panel.getShell());
      selector.setClassTree(classTree);
      selector.showAt(null, panel.getShell().getDisplay().getCursorLocation(), target -> {
        // The walk goes from the target up to the root; if any moved node is the target or one of
        // its ancestors, the whole move is dropped. For example, moving A onto its child B finds A
        // as B's parent and returns.
        for (Node node: nodes) {
          // 自分の下には移動できない
          for (Node n = target; n != null; n = n.getParent()) if (n == node) return;
        }
        classTree.moveNodes(nodes, target, 0);
      });
    }
  }

  /** ツリーを保存された状態から読み直す */
  public class NodeRefreshAction extends ActionBase {
    public NodeRefreshAction() {
      this("最新の状態に更新");
    }
    protected NodeRefreshAction(String text) {
      super(text);
    }
    @Override
    public void run() {
      // Nodes are reloaded first, so that the viewer refresh draws the reloaded structure.
      panel.getClassTree().reloadNodes();
      panel.treeViewer.refresh();
    }
  }
}
