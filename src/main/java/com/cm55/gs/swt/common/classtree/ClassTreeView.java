/*
 * A NodeSelectPanel whose subclass names its node delegates: initActions, called once before the
 * panel is initialized, adds the providers to delegateProviders.
 */
package com.cm55.gs.swt.common.classtree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.swt.classtree.NodeSelectPanel;

/**
 * 分類ツリーの選択ビュー
 */
public abstract class ClassTreeView extends NodeSelectPanel {

  public ClassTreeView(ClassTree.TreeDefProvider treeProvider) {
    super(treeProvider);
  }

  /** ノードデリゲートの提供者を登録する */
  protected abstract void initActions();

  @Override
  protected void prepare() {
    super.prepare();
    initActions();
  }
}
