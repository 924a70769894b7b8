/*
 * Abstract base that ties one root tree node to the node filter and labeler that subclasses
 * implement.
 */
package com.cm55.gs.db;

public abstract class ColumnSet implements TreeNodeWrapper.Filter, TreeNodeWrapper.Labeler {

  public final TreeNodeWrapper root;

  public ColumnSet(TreeNodeWrapper root) {
    this.root = root;
  }

  public TreeNodeWrapper getRoot() {
    return root;
  }

}
