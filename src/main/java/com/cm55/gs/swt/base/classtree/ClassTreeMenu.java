/*
 * Pop-up menu of the class trees a TreeDefProvider offers for a session, each by its name; a
 * pick hands the chosen ClassTree to the callback given to open.
 */
package com.cm55.gs.swt.base.classtree;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;

import org.eclipse.swt.widgets.Shell;

/**
 * 分類ツリーの選択メニュー
 */
public class ClassTreeMenu extends SelectionDialog<ClassTree> {

  public ClassTreeMenu(Shell shell, Session session, ClassTree.TreeDefProvider provider) {
    super(shell);
    addItems(createTopMenu(), provider.getTrees(session));
  }
}
