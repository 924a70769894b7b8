/*
 * The plain tree field of the class-tree and object-tree panels: a TreeViewerPanel over a JFace
 * TreeViewer with the panel's style.
 */
package com.cm55.gs.swt.viewer;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * ツリービューア
 */
public class CustomTree extends TreeViewerPanel<TreeViewer> {

  @Override
  protected TreeViewer createTreeViewer(Composite parent) {
    return new TreeViewer(parent, style);
  }
}
