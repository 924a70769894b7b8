/*
 * The handler kind of goods trees whose nodes are lists (ListNodeDelegate serves them in the goods
 * tree views). It adds nothing to ClassTreeHandler; a tree definition names a subclass of it.
 */
package com.cm55.gs.bl.list.handler;

import com.cm55.gs.db.br.ClassTree;

/**
 * リスト型ツリーのハンドラ
 */
public abstract class ListTreeHandler extends ClassTree.ClassTreeHandler {

  protected ListTreeHandler(ClassTree classTree) {
    super(classTree);
  }
}
