/*
 * Supplies the context menu and the image shown for each node of a goods group tree by overriding
 * two node delegate hooks.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.goodslist.GoodsGroupTree;
import com.cm55.gs.swt.classtree.NodeDelegate;
import com.cm55.gs.swt.classtree.NodeMenu;
import com.cm55.gs.swt.Icons;

import org.eclipse.swt.graphics.Image;

public class ClassTreeLabelProvider extends NodeDelegate {
  @Override
  public NodeMenu createMenu() {
    Object[] objects = new Object[] {
      new NodeCopyAction(),
      new NodeDeleteAction(),
      new NodeRenameAction(),
      new NodeRefreshAction()
    };
    return new NodeMenu(objects);
  }
  
  @Override
  public Image getImage(Object element) {
    // Every element passed in must be a GoodsGroupTree.GroupNode, or the cast throws
    // ClassCastException.
    GoodsGroupTree.GroupNode groupNode = (GoodsGroupTree.GroupNode)element;
    if (groupNode.id == null) return Icons.arrboxIcon;
    return Icons.arrboxIcon;
  }
}
