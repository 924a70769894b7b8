/*
 * The context menu of a class tree: the actions and separators a NodeDelegate lists, put on the
 * tree by setTree (setControl(null) takes it off). setDelegate hands the delegate to every node
 * action so it can reach the panel.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.gs.swt.menu.ActionContextMenu;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;

/**
 * クラスツリーのコンテキストメニュー
 */
public class NodeMenu extends ActionContextMenu {

  private final Object[] items;

  public NodeMenu(Object... items) {
    super(items);
    this.items = items;
  }

  public void setDelegate(NodeDelegate delegate) {
    for (Object item: items) {
      if (item instanceof NodeDelegate.ActionBase) ((NodeDelegate.ActionBase)item).delegate = delegate;
    }
  }

  public void setTree(Tree tree) {
    place(tree);
  }

  public void setControl(Control control) {
    place(control);
  }
}
