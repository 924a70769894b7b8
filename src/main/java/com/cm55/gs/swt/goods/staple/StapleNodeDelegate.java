/*
 * Node handling for the staple tree, whose nodes are the staple kinds made by the tree handler:
 * its menu edits the staple kinds (StapleKindPanel) and prints the goods of the selected subtree;
 * nodes are not copied, renamed or deleted here. The root shows the class icon, each kind the
 * goods icon.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.gs.swt.goods.GoodsContextMenu;

import org.eclipse.swt.graphics.Image;

/**
 * 定番ツリーNode処理デリゲート
 */
public class StapleNodeDelegate extends NodeDelegate {

  @Override
  public NodeMenu createMenu() {
    return new NodeMenu(new Object[] {
      new StapleKindAction(),
      new GoodsContextMenu.PrintGoodsAction()
    });
  }

  @Override
  public Image getImage(Object element) {
    ClassTree.Node node = (ClassTree.Node)element;
    if (node.isRoot()) return Icons.classIcon;
    return Icons.goodsIcon;
  }

  /** 定番区分の編集 */
  public class StapleKindAction extends ActionBase {
    public StapleKindAction() {
      super("定番区分の編集");
    }
    @Override
    public void run() {
      StapleKindPanel.open(getShell(), getSession());
    }
  }
}
