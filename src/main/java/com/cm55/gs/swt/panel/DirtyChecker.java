/*
 * Guards an edit of a class tree that still holds unsaved changes: checkDirty passes when the tree
 * is unchanged, and otherwise asks whether to save it first, saving it on yes and refusing the
 * edit on no.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.ClassTree;

import org.eclipse.swt.widgets.Shell;

/**
 * 分類ツリーの未保存変更の確認
 */
public class DirtyChecker {

  protected final Shell shell;
  protected final ClassTree classTree;

  public DirtyChecker(Shell shell, ClassTree classTree) {
    this.shell = shell;
    this.classTree = classTree;
  }

  /**
   * 変更が無いか、保存した場合にtrueを返す。
   * @param source 保存の送り元
   */
  public boolean checkDirty(Object source) {
    if (classTree == null || !classTree.isModified()) return true;
    if (!MessageDialogs.askConfirm(shell, "「" + classTree.getName() + "」の変更が保存されていません。保存しますか？")) return false;
    classTree.write(source);
    return true;
  }
}
