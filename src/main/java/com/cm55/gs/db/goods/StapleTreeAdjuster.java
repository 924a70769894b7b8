/*
 * Brings the kind nodes under the staple tree's root in line with the staple kinds that exist:
 * a node whose kind is gone is removed, and a kind that already has its node is taken out of the
 * id set, so that the handler then appends nodes only for the kinds still missing.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.db.br.ClassTree;

import java.util.Set;

/**
 * 定番分類ツリーのノードを定番区分に合わせる
 */
public class StapleTreeAdjuster {

  private final Set<Long> ids;

  public StapleTreeAdjuster(ClassTree.ClassTreeHandler handler, Set<Long> ids) {
    this.ids = ids;
  }

  public void adjust(ClassTree.Node root) {
    for (ClassTree.Node node : root.getChildArray()) {
      if (node.id != null && ids.remove(node.id)) continue;
      root.removeChild(node);
    }
  }
}
