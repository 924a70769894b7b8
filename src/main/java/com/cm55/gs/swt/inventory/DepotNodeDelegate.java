/*
 * Supplies node handling for inventory trees: a context menu with copy, delete, rename and goods
 * print actions, and an icon chosen per node.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.gs.swt.goods.GoodsContextMenu;

import org.eclipse.swt.graphics.Image;

/**
 * 在庫ツリーNode処理デリゲート
 */
public class DepotNodeDelegate extends NodeDelegate {
  
  @Override
  public NodeMenu createMenu() {
    return new NodeMenu(new Object[] {
      new NodeCopyAction(),
      new NodeDeleteAction(),
      new NodeRenameAction(),
      new GoodsContextMenu.PrintGoodsAction()
    });
  }
  
  @Override
  public Image getImage(Object element) {
    ClassTree.Node node = (ClassTree.Node)element;
    // A node with a null id gets the depot icon; every other node gets the shelf icon.
    if (node.id == null) return Icons.depotIcon;
    return Icons.shelfIcon;
  }
    
}
