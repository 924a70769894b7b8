/*
 * Supplies the context menu and icon for class-tree nodes that hold goods. createMenu builds
 * the menu once and caches it in menu; users who can edit also get tree-editing actions and
 * clip capture. CaptureGoodsAction puts the goods on the clipboard under the selected node, and
 * PrintGoodsAction walks the selected subtree into a table and sends it to the print dialog.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.WaitCursor;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

public class GoodsContextMenu extends NodeDelegate {

  @Override
  public NodeMenu createMenu() {
    // The menu is cached on first use, so permissions are checked only then; later calls return
    // the same NodeMenu.
    if (menu == null) {
      if (treePanel.isEditable()) {
        menu = new NodeMenu(

            new NodeCopyAction(),
            new NodeDeleteAction(),
            new NodeRenameAction(),

            new PrintGoodsAction(),
            new Separator(),
            getAddChildAction(),getAddSiblingAction(),getMoveAction(),
            new Separator(),
            new CaptureGoodsAction()

        );
      } else {
        menu = new NodeMenu(
            new NodeCopyAction(),
            new NodeDeleteAction(),
            new NodeRenameAction(),
            new PrintGoodsAction());
      }
    }


    return menu;
  }

  public static class CaptureGoodsAction extends ActionBase {

    public CaptureGoodsAction() {
      super("クリップ取得");
    }

    @Override
    protected void updateEnabled() {
      // Enabled only while a node is selected, because run reads selectedNode without a null
      // check.
      setEnabled(selectedNode != null);
    }

    @Override
    public void run() {
      Session session = getDelegate().getSession();
      Shell shell = getDelegate().getShell();
      // 選択されているノードに商品をコピー
      com.cm55.gs.db.br.ClassTree ct = getDelegate().panel.getClassTree();

      // もしクラスツリーが重複可能タイプで、しかもルートが選択されている場合は
      // コピーできない。
      if (ct.ctr_duplicatable && selectedNode.isRoot()) {
        // A duplicatable tree cannot store goods at its root, so this case is refused before the
        // clipboard is read.
        MessageDialogs.showWarning(shell, "重複可能分類のルートには格納できません");
        return;
      }

      // クリップボードの商品を取得。ゼロであれば何もせずに終了
      Goods[] selectingGoods = GoodsClipboard.loadGoods(session);
      // An empty clipboard ends the action silently, with no dialog.
      if (selectingGoods.length == 0) return;

      // クラスツリーが重複可能タイプでない場合、移動になるので、
      // その旨の警告をし、キャンセルもあり得る
      if (!ct.ctr_duplicatable) {
        // In a non-duplicatable tree, inserting goods moves them here, so the user confirms with
        // the count, e.g. three clipped goods give a message with 3.
        boolean yes = MessageDialogs.askConfirm(shell,
            "クリップの選択中商品 "+ selectingGoods.length+" 件をこの項目に移動します");
        if (!yes) return;
      }

      // 商品ごとにItemを作成する
      ClassTree.Item[] items = new ClassTree.Item[selectingGoods.length];
      // One new tree item is made per clipped goods, carrying the goods' f_id, and they are all
      // inserted under selectedNode in the single call that follows.
      for (int i = 0; i < items.length; i++) {
        items[i] = ct.createItem();
        items[i].id = selectingGoods[i].f_id;
      }

      // 保存
      ct.insertItems(items, selectedNode, -1, true);
    }
  }

  public static class PrintGoodsAction extends ActionBase {

    public PrintGoodsAction() {
      super("商品を印刷");
    }

    @Override
    protected void updateEnabled() {
      setEnabled(selectedNode != null);
    }

    @Override
    public void run() {

      // countAllItems covers the whole subtree, so the count matches the rows printed below.
      boolean yes = MessageDialogs.askConfirm(getDelegate().getShell(),
          "対象商品数は "+selectedNode.countAllItems()+" 件です。\n"
          + "印刷しますか？");
      if (!yes) return;


      // Goods store used to look up each item's goods by id while the table is built.
      Goods.GoodsStore rr = getDelegate().getSession().getRelated(Goods.class);

      Table2 table = new Table2();
      table.setTitle(selectedNode.getFullPath("＞")+ " 以下商品リスト");

      table.addColumns(
        new Column("商品名", -80, 0),
        new Column("コード", 6, 2),
        new Column("メーカー", -20, 0),
        new Column("JAN", 8, 2)
      );

      // waitcursorをしかける
      WaitCursor cursor = new WaitCursor(getDelegate().getShell());
      // The try/finally takes the wait cursor down even if building the table throws.
      try {
        // The anonymous object gives a recursive local method that can use table and rr directly.
        new Object() {

          void addNodeRows(ClassTree.Node node) {

            // Each node adds a header row with its path and dashes, then one row per goods, then
            // its children depth first; for root A with child B, the order is A header, A goods, B
            // header, B goods.
            Row tableRow = table.addRow();
            tableRow.addTextCell(node.getFullPath("＞"));
            tableRow.addTextCell("--------");
            tableRow.addTextCell("--------");
            tableRow.addTextCell("--------");

            for (com.cm55.gs.db.br.ClassTree.Item item: node.getItems()) {
              Goods goods = rr.findById(item.id);
              tableRow = table.addRow();
              tableRow.addTextCell(goods.getFullName());
              tableRow.addTextCell(goods.gds_code+"");
              tableRow.addTextCell(goods.getMakerName());
              tableRow.addTextCell(goods.getJanString());
            }
            for (com.cm55.gs.db.br.ClassTree.Node child: node.getChildArray()) {
              addNodeRows(child);
            }
          }
        }.addNodeRows(selectedNode);
      } finally {
        cursor.dispose();
      }

      // Printing starts only after the wait cursor is gone, so the print dialog shows the normal
      // cursor.
      PrintDialogs.printTables(getDelegate().getShell(), "", new Table2[] { table });
    }
  }

  @Override
  public Image getImage(Object element) {
    // Every element gets the same shelf icon, whatever node it is.
    return Icons.shelfIcon;
  }
}
