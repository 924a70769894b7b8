/*
 * Supplies the context menu actions and the icon for supplier nodes in a classification tree.
 * getImage expects every element to be a TreeAdjuster.ClassifyNode. A node whose id is null
 * gets the arrbox icon, and all other nodes get the supplier icon.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.gs.bl.supplier.classify.TreeAdjuster;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.goods.GoodsContextMenu;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;

import org.eclipse.swt.graphics.Image;

/**
 * ツリー表示の仕入先用の設定
 */
public class SupplierTreeLabelProvider extends NodeDelegate {

  @Override
  public NodeMenu createMenu() {
    return new NodeMenu(new Object[] {
      new NodeCopyAction(),
      new NodeDeleteAction(),
      new NodeRenameAction(),
      new GoodsContextMenu.PrintGoodsAction()
    });
  }

  /** ノードをlabel表示する時のイメージ */
  @Override
  public Image getImage(Object element) {
    TreeAdjuster.ClassifyNode node = (TreeAdjuster.ClassifyNode) element;
    if (node.id == null) return Icons.arrboxIcon;
    return Icons.supplierIcon;
  }
}
