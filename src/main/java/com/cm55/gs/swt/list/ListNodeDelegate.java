/*
 * Node delegate of the goods trees whose handler is a ListTreeHandler: every node shows the list
 * icon and has the default node menu (copy, delete, rename).
 */
package com.cm55.gs.swt.list;

import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.classtree.NodeDelegate;

import org.eclipse.swt.graphics.Image;

/**
 * リスト型ツリーのノードデリゲート
 */
public class ListNodeDelegate extends NodeDelegate {

  @Override
  public Image getImage(Object element) {
    return Icons.arrboxIcon;
  }
}
