/*
 * A titled panel for choosing one node of a class tree, used as a condition of the extract windows
 * and as the node picker of the category dialog. The tree is shown read-only; selecting a node
 * makes it the selection. With noSelection a "指定なし" check box stands below the tree: checked
 * means no node (getSelection returns null), and selecting a node unchecks it. Every change of the
 * selection calls changed(), which subclasses override to pass it on. setTree shows another tree
 * and drops the old selection.
 */
package com.cm55.gs.swt.panel.classtree;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * 分類ツリーのノードを一つ選択するパネル
 */
public abstract class ClassTreeBase extends BasePanel {

  @Bound public Button noneButton;

  /** 表示中のツリー */
  protected ClassTree tree;

  /** 選択中のノード。なしはnull */
  protected Node selection;

  protected ClassTreePanel treePanel = new ClassTreePanel.ViewOnlyPanel();

  /**
   * @param title 表題
   * @param noSelection 「指定なし」を選べるようにする
   */
  public ClassTreeBase(String title, boolean noSelection) {
    this(title, noSelection, null);
  }

  /** topはツリーの上に置くアイテム */
  protected ClassTreeBase(String title, boolean noSelection, Item top) {
    addChildren(treePanel);
    treePanel.setDelegateProvider(new ClassTreePanel.DelegateProvider() {
      private final NodeDelegate delegate = new NodeDelegate() {};
      @Override
      protected NodeDelegate selectDelegate(ClassTreePanel panel, ClassTree classTree) {
        return delegate;
      }
    });
    Item noneItem = noSelection? new ButtonItem2("noneButton", "指定なし", "noneSelection") : null;
    panelItem = new FormItem(this, new LabeledItem(null, title,
      new Layouts.ColumnLayout(top, treePanel.getPanelItem(), noneItem)));
  }

  @Override
  protected void initialize() {
    treePanel.addListener(ClassTreePanel.NodeSelectionEvent.class, this, "nodeSelection");
    if (noneButton != null) noneButton.setSelection(true);
  }

  @Override
  protected void applyEnabled() {
    if (noneButton != null) noneButton.setEnabled(enabled);
  }

  /** 表示するツリーを設定する。選択はなくなる */
  public void setTree(ClassTree tree) {
    this.tree = tree;
    treePanel.setClassTree(tree);
    setSelection(null);
  }

  public ClassTree getTree() {
    return tree;
  }

  /** 選択中のノード。なしはnull */
  public Node getSelection() {
    return selection;
  }

  @EventHandler
  public void nodeSelection(ClassTreePanel.NodeSelectionEvent e) {
    if (!e.manual) return;
    setSelection(e.nodes.length > 0? e.nodes[0] : null);
  }

  @EventHandler
  public void noneSelection(SelectionEvent e) {
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    setSelection(null);
  }

  private void setSelection(Node node) {
    if (noneButton != null) noneButton.setSelection(node == null);
    if (selection == node) return;
    selection = node;
    changed();
  }

  /** 選択が変更された */
  protected void changed() {
  }
}
