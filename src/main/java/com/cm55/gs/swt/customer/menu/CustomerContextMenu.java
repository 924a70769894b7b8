/*
 * Supplies the right-click menu for customer class-tree nodes and the icon shown for their
 * elements. The menu is built once and then kept in the inherited menu field. Editable trees get
 * move, a submenu, refresh and clip insertion on top of copy, delete and rename.
 * ClipboardGetAction turns the customers held in the clip list into new items under the target
 * node.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.gs.swt.clip.CustomerClipList;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * 顧客右クリックメニュー
 *
 */
public class CustomerContextMenu extends NodeDelegate {

  /**
   * コンテクストメニューを動的に作成する。
   */
  @Override
  public NodeMenu createMenu() {

      // The menu is built only on the first call, and later calls return that same object. The
      // tree's editability at that first call therefore decides which variant is kept.
      if (menu == null) {

        // 編集モードでなければ、機能を限定
        if (!treePanel.isEditable()) {
          menu = new NodeMenu(new Object[] {
            new NodeCopyAction(),
            new NodeDeleteAction(),
            new NodeRenameAction()
          });
          return menu;
        }

        // コンテクストメニューを作成する
        menu = new NodeMenu(new Object[] {
            new NodeCopyAction(),
            new NodeDeleteAction(),
            new NodeRenameAction(),
            new Separator(),
            new NodeMoveAction(),
            createSubMenu(),
            new NodeRefreshAction(),
            new Separator(),
            new ClipboardGetAction()
        });
      }
      return menu;
  }

  /**
   * クリップボード取得
   */
  public static class ClipboardGetAction extends ActionBase {

    public ClipboardGetAction() {
      super("クリップ取得");
    }

    /**
     * Enabled only while a target node is set, because run inserts the new items into it.
     */
    @Override
    protected void updateEnabled() {
      // 対象ノードがあれば有効化
      setEnabled(targetNode!=null);
    }

    public void run() {

      Session session = getTreePanel().getSession();
      Shell shell = getTreePanel().getShell();

      ClassTree ct = getTreePanel().getClassTree();

      Customer[] selectingCustomer = CustomerClipList.getCustomers(session);

      // An empty clip means no prompt and no change to the tree.
      if (selectingCustomer.length == 0) return;

      // Trees that do not allow duplicates require the user to confirm the move first. Declining
      // leaves the tree untouched.
      if (!ct.ctr_duplicatable) {

        boolean yes = MessageDialogs.askConfirm(shell, "クリップの選択中商品 " + selectingCustomer.length + " 件をこの項目に移動します");
        if (!yes) return;
      }

      // クリップボードにある顧客のアイテムを作成し、
      ClassTree.Item[] items = new ClassTree.Item[selectingCustomer.length];
      // Creates one new item per clip customer, in clip order, each carrying that customer's f_id.
      // For example, three clip customers give three items.
      for (int i=0; i<items.length; i++) {
        items[i] = ct.createItem();
        items[i].id = selectingCustomer[i].f_id;
      }

      // ノードにクリップのアイテムを登録する
      ct.insertItems(items, targetNode, -1, true);

    }

  }


  @Override
  public Image getImage(Object element) {
    // Every element gets the same icon, whatever it is.
    return Icons.arrboxIcon;
  }

}
