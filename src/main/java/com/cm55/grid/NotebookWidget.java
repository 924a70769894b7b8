/*
 * Composite that shows one of its children at a time, like the pages of a notebook; select picks
 * the page by its index (the first page shows at the start).
 */
package com.cm55.grid;

import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class NotebookWidget extends Composite {

  private final StackLayout stack = new StackLayout() {
    @Override
    protected void layout(Composite composite, boolean flushCache) {
      // 未選択なら最初のページ
      if (topControl == null && composite.getChildren().length > 0) topControl = composite.getChildren()[0];
      super.layout(composite, flushCache);
    }
  };
  private int selection = -1;

  public NotebookWidget(Composite parent, int style) {
    super(parent, style);
    setLayout(stack);
  }

  /** 指定インデックスのページを表示する。負なら未選択（開始時と同じ表示）に戻す */
  public void select(int index) {
    checkWidget();
    Control[] pages = getChildren();
    stack.topControl = index < 0 ? null : pages[index];
    selection = index;
    layout();
  }

  public int getSelection() {
    if (selection < 0 && getChildren().length > 0) return 0;
    return selection;
  }
}
