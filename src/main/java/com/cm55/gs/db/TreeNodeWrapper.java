/*
 * A tree node that holds any object. The Filter and Labeler interfaces let callers decide which
 * nodes are shown and what text each one displays.
 */
package com.cm55.gs.db;

import com.cm55.gs.db.br.TreeNode;

/**
 * 任意のオブジェクトを保持するツリーノード
 *
 */
public class TreeNodeWrapper extends TreeNode<TreeNodeWrapper> {

  protected Object object;

  /**
   * Sets the object first, then adds the children in array order. A null array throws
   * NullPointerException.
   */
  public TreeNodeWrapper(Object value, TreeNodeWrapper[]children) {
    this(value);
    for (TreeNodeWrapper child:children) addChild(child);
  }

  public TreeNodeWrapper(Object object) {
    this.object = object;
  }

  public TreeNodeWrapper() {}

  public void setObject(Object object) {
    this.object = object;
  }

  @Override
  public Object getObject() {
    return object;
  }

  @Override
  public String toString() {
    // Throws NullPointerException when no object has been set, as happens after the no-arg
    // constructor.
    return object.toString();
  }

  @Override
  public TreeNodeWrapper[] getChildArray() {
    // The empty TreeNodeWrapper array gives toChildArray the element type for the returned
    // children.
    return toChildArray(new TreeNodeWrapper[0]);
  }

  /**
   * ノードフィルタ
   *
   */
  public static interface Filter {
    /**
     * 紐づけオブジェクトに対してノードを表示するならtrue
     */
    public boolean accept(Object object);
  }

  /**
   * ノードラベルを提供する
   *
   */
  public static interface Labeler {
    /**
     * 対象オブジェクトに対してノードラベルを提供する
     */
    public String label(Object object);
  }

}
