/*
 * Wraps an SWT TabFolder whose tabs are rebuilt from a list of names and all share pageControl. A
 * user tab change marks the panel modified and calls onTabSelected. setItems and select raise
 * suppressDepth so the events they cause are ignored, then clear the modified flag. Both use tab,
 * so createControl must run first.
 */
package com.cm55.grid;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * TAB で切り替わるパネル。
 */
public class TabPanel extends CustomControl {

  protected int style = 0;

  /** アイテムの表示名一覧 */
  private String[] items = new String[0];

  protected TabFolder tab;

  @Override protected Control createControl(Composite parent) {
    tab = new TabFolder(parent, style);
    tab.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // Nonzero during setItems or select, so the events those calls fire are ignored.
        if (suppressDepth != 0) return;
        notifyModified();
        onTabSelected(tab.getSelectionIndex());
      }
    });
    return tab;
  }

  /**
   * アイテムを設定する。<br>
   * @param names 表示名一覧
   */
  public void setItems(String[] names) {
    try {
      suppressDepth ++;

      // 表示名、個数きそろっていたら何もせずリターン
      if (items.length == names.length) {
        // Scans from the end; cindex reaches -1 only if every name matches, e.g. {"A","B"} against
        // {"A","B"}, and then nothing is rebuilt.
        int cindex = names.length - 1;
        for (; cindex >= 0; cindex --) {
          if (!items[cindex].equals(names[cindex])) break;
        }
        if (cindex < 0) return;
      }

      items = new String[names.length];
      System.arraycopy(names, 0, items, 0, names.length);

      TabItem[] delItems = tab.getItems();
      for (int i = 0; i < delItems.length; i ++) delItems[i].dispose();

      TabItem[] newItems = new TabItem[items.length];
      for (int i = 0; i < items.length; i ++) {
        TabItem item = new TabItem(tab, 0);
        item.setText(items[i]);
        newItems[i] = item;
      }

      // コントロールは最後にまとめて設定
      for (int i = items.length - 1; i >= 0; i --) {
        // All tabs share one pageControl, which is set only after every tab exists.
        newItems[i].setControl(pageControl);
      }

      clearModified();
    } finally {
      // Sits in finally so that the early return or an exception still restores the count.
      suppressDepth --;
    }
  }

  protected Control pageControl;
  protected int suppressDepth = 0;

  protected void onTabSelected(int index) {
  }

  /**
   * 指定されたインデックスを選択する。
   * @param index
   */
  public void select(int index) {
    try {
      suppressDepth ++;
      tab.setSelection(index);
      clearModified();
    } finally {
      suppressDepth--;
    }
  }

  public int getSelectionIndex() {
    return tab.getSelectionIndex();
  }

}
