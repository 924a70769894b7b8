/*
 * Abstract wrapper around a JFace TreeViewer that a subclass builds in createTreeViewer. Content
 * and label providers, input and selection pass straight to the viewer. After each post-selection
 * change, selectionChanged can narrow a multiple selection to items on one tree level before
 * dispatching TreeSelectionChanged.
 */
package com.cm55.gs.swt.viewer;

import com.cm55.grid.CustomControl;

import java.util.ArrayList;

import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * SWTTreeViewerのラッパ
 */
public abstract class TreeViewerPanel<T extends TreeViewer> extends CustomControl {

  public static class TreeSelectionChanged {
  }
  
  /**
   * TreeViewer.
   */
  protected T treeViewer;

  /**
   * Tree.
   */
  protected Tree tree;

  protected int style = SWT.BORDER;

  /** 複数選択可能か？ */
  protected boolean multiSelect = true;

  /** 選択可能なツリーは同じ階層でしか選択できないかどうか */
  protected boolean restrictToSameLevel = true;

  public TreeViewerPanel() {
    // The flag is read while this constructor runs, after field initialisers, so at this point it
    // is always true.
    if (multiSelect) {
      style |= SWT.MULTI;
    } else {
      style |= SWT.SINGLE;
    }
  }

  @Override
  public Control createControl(Composite parent) {
    treeViewer = createTreeViewer(parent);
    tree = treeViewer.getTree();
    
    treeViewer.addPostSelectionChangedListener(
      new ISelectionChangedListener() {
        public void selectionChanged(SelectionChangedEvent event) {
         TreeViewerPanel.this.selectionChanged();
        }
      }
    );
    return treeViewer.getTree();
  }
  
  /**
   * Called once from createControl; the returned viewer becomes treeViewer, and its tree becomes
   * tree.
   */
  protected abstract T createTreeViewer(Composite parent);

  public void selectNode(Object selNode) {
    selectNodes(new Object[] {selNode});
  }
  
  public void selectNodes(Object[] selNodes) {
    treeViewer.setSelection(new StructuredSelection(selNodes), true);
  }
  
  protected void selectionChanged() {
    
    // Filtering happens only when both multiple selection and same-level restriction are on.
    // Otherwise the event is dispatched unchanged.
    if (!(restrictToSameLevel && multiSelect)) {
      dispatch(new TreeSelectionChanged());
      return;
    }

    TreeItem[] selections = tree.getSelection();
    if (selections.length <= 1) {
      dispatch(new TreeSelectionChanged());
      return;
    }

    // Keeps the items at the shallowest level met so far, in selection order. For example, levels
    // [2,2,1,2] keep [2,2], reset on the 1 to that item alone, then skip the deeper 2. The result
    // is one item.
    ArrayList<TreeItem> newSelections = new ArrayList<TreeItem>();
    newSelections.add(selections[0]);
    int currentLevel = getLevel(selections[0]);

    for (int i = 1; i < selections.length; ++i) {
      TreeItem item = selections[i];
      int itemLevel = getLevel(item);

      // 前回選択と同じレベルなら記録する
      if (itemLevel == currentLevel) {
        newSelections.add(item);
        continue;
      }

      // 前回選択のレベルより上位なら、初期化してから記録する
      if (itemLevel < currentLevel) {
        newSelections = new ArrayList<TreeItem>();
        newSelections.add(item);
        currentLevel = itemLevel;
        continue;
      }

      // レベルが下位(子孫)なら何もしない
    }

    // リミタが働かなかった場合には選択しなおさなくてよい
    if (newSelections.size() == selections.length) {
      dispatch(new TreeSelectionChanged());
      return;
    }
    
    // 同じ階層の項目だけを選択しなおす
    tree.setSelection(newSelections.toArray(new TreeItem[0]));
    dispatch(new TreeSelectionChanged());
  }

  protected int getLevel(TreeItem item) {
    // Counts parent hops, so a top-level item has level 0.
    int level = 0;
    for (;;) {
      TreeItem pi = item.getParentItem();
      if (pi == null)
        return level;
      item = pi;
      ++level;
    }
  }

  public TreeViewer getTreeViewer() {
    return treeViewer;
  }

  public Tree getTree() {
    return treeViewer.getTree();
  }

  public void setContentProvider(IContentProvider provider) {
    treeViewer.setContentProvider(provider);
  }

  public void setLabelProvider(IBaseLabelProvider provider) {
    treeViewer.setLabelProvider(provider);
  }

  public void setInput(Object input) {
    treeViewer.setInput(input);
  }

  /** 選択を得る */
  public ISelection getSelection() {
    return treeViewer.getSelection();
  }
  
  public Object[] getSelectedElements() {
    IStructuredSelection selection = (IStructuredSelection)getSelection();
    // Gives an empty array rather than null when nothing is selected.
    if (selection.isEmpty()) return new Object[0];
    return selection.toArray();
  }

  public void expandAll() {
    treeViewer.expandAll();
  }
}
