/*
 * Pop-up menu of plain labels; the callback receives the index of the chosen label.
 */
package com.cm55.gs.swt.menu;

import org.eclipse.swt.widgets.Shell;

/**
 * 文字列を並べたポップアップメニュー。選択結果はインデックス
 */
public class PopupMenu extends SelectionDialog<Integer> {

  public PopupMenu(Shell shell, String[] labels) {
    super(shell);
    Integer[] indexes = new Integer[labels.length];
    for (int i = 0; i < labels.length; i++) indexes[i] = i;
    addItems(createTopMenu(), indexes, labels);
  }
}
