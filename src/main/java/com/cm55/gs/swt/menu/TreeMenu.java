/*
 * Selection menu generated from a TreeNodeWrapper tree, where a Filter marks which node objects
 * are selectable. populate creates the top menu and addChildren recurses. Marked leaves are
 * collected and flushed in batches as push items, marked inner nodes and unmarked nodes with a
 * marked descendant become cascade menus labelled by the node's toString, and unmarked branches
 * with nothing marked are left out.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.grid.MessageDialogs;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
 * ツリーからアイテムメニューを動的生成する。
 * ただし、マークを条件として、これを合致するもの、
 * または子孫に合致するものがある場合のみ、メニュー項目とする。
 */
public class TreeMenu<T> extends SelectionDialog<T> {

  public TreeMenu(
    Shell shell, TreeNodeWrapper root, TreeNodeWrapper.Filter marker) {
    this(shell);
    populate(root, marker, false);
   
  }

  /**
   * Lets subclasses build their tree first and then call populate once.
   */
  protected TreeMenu(Shell shell) {
    super(shell);
  }
  
  protected final void populate(
    TreeNodeWrapper root, TreeNodeWrapper.Filter marker, boolean selectParent) {
    addChildren(createTopMenu(), root, marker, selectParent);
  }
  
  /**
   * 現在のノードの子を作成する。
   */
  protected void addChildren(Menu menu, TreeNodeWrapper parent, TreeNodeWrapper.Filter marker, boolean selectParent) {
    if (parent == null) return;
    int size = parent.getChildCount();

    ArrayList<T> pushItemStock = new ArrayList<>(size);
    
    // 親が選択可能であれば親への直接アイテムを作成する
    if (selectParent) {
      // Unlike TreeMenuBuilder, this item is added even when the parent's object is null, and its
      // text comes from the parent node's toString.
      MenuItem item = MessageDialogs.createPushMenuItem(menu, parent.toString() + "を選択", selectionListener);
      itemObjects.put(item, parent.getObject());
      new MenuItem(menu, SWT.SEPARATOR);
    }
    
    for (int childIndex = 0; childIndex < size; childIndex++) {
      TreeNodeWrapper child = parent.getChild(childIndex);

      T object = (T)child.getObject();

      // このオブジェクトがマークを満たす
      if (marker.accept(object)) {
        // 対象は、葉である場合もあれば、中間ノードである場合もある。
        if (child.getChildCount() == 0) {
          // 葉の場合は、アイテム作成の対象となる
          pushItemStock.add(object);
        } else {
          // 中間ノードとなっている場合は、カスケードメニューを作成し、そこに子ノードを表示する
          flushItems(menu, pushItemStock);
          // A marked inner node becomes only a cascade; its own object is selectable only through
          // the selectParent item in its submenu.
          MenuItem item = MessageDialogs.createCascadeMenuItem(menu, child.toString());
          Menu subMenu = new Menu(item);
          item.setMenu(subMenu);
          addChildren(subMenu, child, marker, selectParent);
        }
      }
      // オブジェクトがマークを満たさない場合、子孫に満たすものがあればカスケードメニューとする
      else {
        // Flushing first keeps tree order: leaf L1, unmarked folder F holding marked M, and leaf
        // L2 give L1, F as a submenu with M, then L2.
        flushItems(menu, pushItemStock);
        if (hasMarkedDescendant(child, marker)) {
          MenuItem item = MessageDialogs.createCascadeMenuItem(menu, child.toString());
          // カスケードメニューを作成する
          if (child.getChildCount() != 0) {
            Menu subMenu = new Menu(item);
            item.setMenu(subMenu);
            addChildren(subMenu, child, marker, selectParent);
          }
        }
      }
    }
    flushItems(menu, pushItemStock);
  }

  protected void flushItems(Menu menu, ArrayList<T> pushItemStock) {
    if (pushItemStock.size() > 0) {
      // The two-argument addItems is used, so item labels come from SelectionDialog rather than
      // from a labeler.
      addItems(menu, pushItemStock.toArray());
      pushItemStock.clear();
    }
  }

  /**
   * Depth-first search over descendants only, from last child to first, stopping at the first
   * object the marker accepts.
   */
  private boolean hasMarkedDescendant(TreeNodeWrapper node, TreeNodeWrapper.Filter marker) {
    for (int i = node.getChildCount()-1; i >= 0; i--) {
      TreeNodeWrapper child = node.getChild(i);
      Object object = child.getObject();
      if (marker.accept(object)) return true;
      if (hasMarkedDescendant(child, marker)) return true;
    }
    return false;
  }

}
