/*
 * A tree field whose items carry check boxes: a TreeViewerPanel over a JFace CheckboxTreeViewer.
 * When the user checks or unchecks an item, a CheckEvent naming the element and its new state is
 * dispatched to the listeners; setChecked and setNodeChecked change the state from the program
 * without an event.
 */
package com.cm55.gs.swt.widget;

import com.cm55.gs.swt.viewer.TreeViewerPanel;

import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * チェックボックス付きツリー
 */
public class CheckTree extends TreeViewerPanel<CheckboxTreeViewer> {

  /** ユーザによるチェック状態の変更 */
  public static class CheckEvent {
    public final Object element;
    public final boolean checked;

    public CheckEvent(Object element, boolean checked) {
      this.element = element;
      this.checked = checked;
    }
  }

  @Override
  protected CheckboxTreeViewer createTreeViewer(Composite parent) {
    CheckboxTreeViewer viewer = new CheckboxTreeViewer(parent, style | SWT.CHECK);
    viewer.addCheckStateListener(e -> dispatch(new CheckEvent(e.getElement(), e.getChecked())));
    return viewer;
  }

  /** 指定要素のチェック状態を設定する。まだ展開されていない要素も対象になる */
  public void setChecked(Object[] elements, boolean checked) {
    for (Object element: elements) setNodeChecked(element, checked);
  }

  /** 一つの要素のチェック状態を設定する */
  public void setNodeChecked(Object element, boolean checked) {
    treeViewer.setChecked(element, checked);
  }
}
