/*
 * A ClassTreeBase whose tree the user chooses in a combo from the trees a TreeDefProvider gives;
 * the first tree is shown at start. Choosing another tree drops the selection.
 */
package com.cm55.gs.swt.panel.classtree;

import com.cm55.grid.ComboWrapper.ComboSelectionEvent;
import com.cm55.grid.FieldItem;
import com.cm55.grid.ObjectCombo;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

/**
 * 選択可能なツリーの中から選んだツリーのノードを選択するパネル
 */
public abstract class ObtainedClassTreePanel extends ClassTreeBase {

  /** 選択対象のツリー */
  protected final ClassTree.TreeDefProvider treeProvider;

  @Bound public ObjectCombo<ClassTree> treeCombo;

  public ObtainedClassTreePanel(String title, boolean noSelection, ClassTree.TreeDefProvider treeProvider) {
    super(title, noSelection, new FieldItem("treeCombo", ObjectCombo.class));
    this.treeProvider = treeProvider;
  }

  @Override
  protected void initialize() {
    super.initialize();
    treeCombo.addListener(ComboSelectionEvent.class, this, "treeSelection");
    treeCombo.setItems(treeProvider.getTrees(session));
    if (treeCombo.getItemCount() > 0) {
      treeCombo.select(0);
      setTree(treeCombo.getSelectedItem());
    }
  }

  @EventHandler
  public void treeSelection(ComboSelectionEvent e) {
    setTree(treeCombo.getSelectedItem());
  }
}
