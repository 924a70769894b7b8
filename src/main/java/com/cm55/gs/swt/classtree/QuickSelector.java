/*
 * Pop-up menu of every node of a class tree, for jumping to a node without unfolding the tree.
 * A node with children becomes a cascade whose first item selects the node itself; leaves are
 * plain items. setClassTree rebuilds the menu; with no tree the menu is empty.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.menu.SelectionDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * クラスツリーのノードのクイック選択メニュー
 */
public class QuickSelector extends SelectionDialog<Node> {

  public QuickSelector(Shell shell) {
    super(shell);
  }

  /** メニューをツリーから作り直す */
  public void setClassTree(ClassTree classTree) {
    Menu menu = createTopMenu();
    if (classTree == null) return;
    addNode(menu, classTree.getRoot());
  }

  private void addNode(Menu menu, Node node) {
    Node[] children = node.getChildArray();
    if (children.length == 0) {
      addItems(menu, new Object[] { node });
      return;
    }
    MenuItem cascade = MessageDialogs.createCascadeMenuItem(menu, node.toString());
    Menu subMenu = new Menu(cascade);
    cascade.setMenu(subMenu);
    addItems(subMenu, new Object[] { node }, new String[] { node + "を選択" });
    new MenuItem(subMenu, SWT.SEPARATOR);
    for (Node child: children) addNode(subMenu, child);
  }
}
