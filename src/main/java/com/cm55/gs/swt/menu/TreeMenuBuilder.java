/*
 * Builds a SelectionDialog menu from a ColumnSet, which serves both as the filter deciding which
 * node objects are selectable and as the labeler producing their item text. buildFrom creates the
 * top menu and addChildren walks the tree recursively. Accepted leaves are gathered in a stock and
 * flushed as a batch of push items, accepted inner nodes and unaccepted nodes with an accepted
 * descendant become cascade menus, and all other nodes are dropped. With selectParent, each
 * submenu opens with an item that selects the parent's own object.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Converter;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;

/**
* ツリーからアイテムメニューを生成する。
* 対象ノードのオブジェクトがメニューアイテムとなり、
* その表示文字列はラベラーによって作成される。
*/
public class TreeMenuBuilder<T> extends SelectionDialog<T> {



  private static final Logger log = LoggerFactory.getLogger(TreeMenuBuilder.class);

  // メニュー対象の判定とラベル作成
  TreeNodeWrapper.Filter tree;
  /**
   * In the public constructors this is the same ColumnSet object as tree, so filtering and
   * labelling always agree.
   */
  TreeNodeWrapper.Labeler labeler;

  /**
   * 木によるメニュー
   */
  public TreeMenuBuilder(Shell shell, ColumnSet tree) {
    this(shell, tree, false);
  }

  /**
   * 木による階層つきメニュー。
   * @param tree 木
   * @param selectParent 親ノード自体を選択するアイテムも作成する
   */
  public TreeMenuBuilder(Shell shell, ColumnSet tree, boolean selectParent) {
    this(shell);
    this.tree = tree;
    // Both assignments compile only because ColumnSet implements both Filter and Labeler.
    this.labeler = tree;
    buildFrom(tree, selectParent);
  }

  /**
   * Leaves tree and labeler null; a subclass must set both before calling buildFrom, because
   * addChildren uses them on every node.
   */
  protected TreeMenuBuilder(Shell shell) {
    super(shell);
  }

  protected final void buildFrom(ColumnSet tree, boolean selectParent) {
    addChildren(createTopMenu(), tree.getRoot(), selectParent);
  }

  /**
   * 現在のノードの子を作成する。
   */
  protected void addChildren(Menu menu, TreeNodeWrapper parent, boolean selectParent) {
    // A null parent leaves the menu empty.
    if (parent == null) return;
    if (log.isTraceEnabled()) log.trace("createChildren " + parent.getChildCount()); 
    int size = parent.getChildCount();

    // The stock holds consecutive accepted leaves so they reach addItems in one call while keeping
    // tree order.
    ArrayList<T> pushItemStock = new ArrayList<>(size);

    // 親は選択可能？
    if (selectParent && parent.getObject() != null) {
      if (log.isTraceEnabled()) log.trace("selectParent " + menu + " " + parent);

      // Only a parent with a non-null object gets this item, so a root holding no object gets
      // none; itemObjects maps the item back to the object for selectionListener, and a separator
      // divides it from the children.
      MenuItem item = MessageDialogs.createPushMenuItem(menu, labeler.label(parent.getObject()) + "を選択", selectionListener);
      itemObjects.put(item, parent.getObject());
      new MenuItem(menu, SWT.SEPARATOR);
    }

    for (int i = 0; i < size; i++) {
      TreeNodeWrapper child = parent.getChild(i);

      T object = (T) child.getObject();

      // 対象
      if (tree.accept(object)) {
        if (log.isTraceEnabled()) log.trace("isSubhect " + object);
        // 対象は、葉である場合もあれば、中間ノードである場合もある。
        if (child.getChildCount() == 0) {
          // 葉の場合は、アイテム作成の対象となる
          pushItemStock.add(object);
        } else {
          if (log.isTraceEnabled()) log.trace("hasChildren");
          // 中間ノードとなっている場合は、カスケードメニューを作成し、そこに子ノードを表示する
          flushItems(menu, pushItemStock);
          MenuItem item = MessageDialogs.createCascadeMenuItem(menu, labeler.label(child.getObject()));
          Menu subMenu = new Menu(item);
          item.setMenu(subMenu);
          addChildren(subMenu, child, selectParent);
        }
      }
      // 対象ではない場合、その子孫に対象があればカスケードメニューとする
      else {
        // An unaccepted child always ends the current batch of leaves, even when it adds nothing
        // to the menu.
        flushItems(menu, pushItemStock);
        if (hasMarkedDescendant(child, tree)) {
          MenuItem item = MessageDialogs.createCascadeMenuItem(menu, labeler.label(child.getObject()));
          // カスケードメニューを作成する
          if (child.getChildCount() != 0) {
            Menu subMenu = new Menu(item);
            item.setMenu(subMenu);
            addChildren(subMenu, child, selectParent);
          }
        }
      }
    }
    flushItems(menu, pushItemStock);
  }

  protected void flushItems(Menu menu, ArrayList<T> pushItemStock) {
    if (pushItemStock.size() > 0) {
      Object[] items = pushItemStock.toArray();
      // Each stocked object is passed through the labeler, giving a labels array parallel to
      // items.
      Object[] labels = new Converter<Object,Object>(Object.class){
        @Override
        public Object convert(Object object) {
          return labeler.label(object);
        }
      }.toTypedArray(items);
      addItems(menu, items, labels);
      pushItemStock.clear();
    }
  }

  /**
   * Depth-first search over the node's descendants, checking children from last to first; the node
   * itself is not tested, and the first accepted object ends the search.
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
