/*
 * Lets the user pick one of the class trees a TreeDefProvider offers and select nodes in it. A
 * combo above a read-only ClassTreePanel lists the trees; choosing one shows it, and the first
 * tree is shown when the panel is initialized. The tree panel's node delegate comes from the first
 * of delegateProviders that gives one. Each node selection is passed on as the tree panel's own
 * NodeSelectionEvent and as a NodeSelectEvent that also names the tree.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.grid.ComboWrapper.ComboSelectionEvent;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ObjectCombo;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 分類ツリーを選び、そのノードを選択するパネル
 */
public class NodeSelectPanel extends BasePanel {

  /** 選択対象のツリー */
  protected final ClassTree.TreeDefProvider treeProvider;

  /** ノードデリゲートの提供者。先頭から順に問い合わせる */
  protected final List<ClassTreePanel.DelegateProvider> delegateProviders = new ArrayList<>();

  @Bound public ObjectCombo<ClassTree> treeCombo;

  protected ClassTreePanel treePanel = new ClassTreePanel.ViewOnlyPanel();

  public NodeSelectPanel(ClassTree.TreeDefProvider treeProvider) {
    this.treeProvider = treeProvider;
    addChildren(treePanel);
    treePanel.setDelegateProvider(new ClassTreePanel.DelegateProvider() {
      @Override
      protected NodeDelegate selectDelegate(ClassTreePanel panel, ClassTree classTree) {
        for (ClassTreePanel.DelegateProvider provider: delegateProviders) {
          NodeDelegate delegate = provider.selectDelegate(panel, classTree);
          if (delegate != null) return delegate;
        }
        return null;
      }
    });
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      new FieldItem("treeCombo", ObjectCombo.class), treePanel.getPanelItem(), null));
  }

  @Override
  protected void initialize() {
    treePanel.addListener(ClassTreePanel.NodeSelectionEvent.class, this, "nodeSelection");
    treeCombo.addListener(ComboSelectionEvent.class, this, "treeSelection");
    treeCombo.setItems(treeProvider.getTrees(session));
    if (treeCombo.getItemCount() > 0) {
      treeCombo.select(0);
      treePanel.setClassTree(treeCombo.getSelectedItem());
    }
  }

  @EventHandler
  public void treeSelection(ComboSelectionEvent e) {
    treePanel.setClassTree(treeCombo.getSelectedItem());
  }

  /** 表示中のツリー */
  public ClassTree getClassTree() {
    return treePanel.getClassTree();
  }

  /** 選択中のノード */
  public Node[] getSelectedNodes() {
    return treePanel.getSelectedNodes();
  }

  @EventHandler
  public void nodeSelection(ClassTreePanel.NodeSelectionEvent e) {
    dispatch(e);
    dispatch(new NodeSelectEvent(treePanel.getClassTree(), e.nodes));
  }

  /** ノードが選択された。ツリーとその選択ノード */
  public static class NodeSelectEvent {
    public final ClassTree classTree;
    public final Node[] nodes;
    public NodeSelectEvent(ClassTree classTree, Node[] nodes) {
      this.classTree = classTree;
      this.nodes = nodes;
    }
  }
}
