/*
 * Pop-up menu for picking a maker by the maker category tree (メーカー分類): each category node
 * becomes a cascade named by the node, holding its sub-categories and the makers placed in it.
 * Categories with no maker anywhere below are left out. Opened with show(control, position,
 * callback) like the other SelectionDialog menus.
 */
package com.cm55.gs.swt.picker;

import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.TreeNodeWrapper;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.ClassTreeStore;
import com.cm55.gs.db.br.ClassTree.Item;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.TreeMenu;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.swt.widgets.Shell;

/**
 * メーカー分類によるメーカー選択メニュー
 */
public class ClassifiedPicker extends TreeMenu<Maker> {

  public ClassifiedPicker(Shell shell, Session session) {
    super(shell);
    ClassTreeStore treeStore = (ClassTreeStore)session.getRelated(ClassTree.class);
    ClassTree classTree = treeStore.getPredefinedTree(RootIds.makerCategory);
    classTree.ensureItemsLoaded();

    // 分類に置かれたメーカーをまとめて読む
    Set<Long> ids = new HashSet<>();
    collectIds(classTree.getRoot(), ids);
    Maker.MakerStore makerStore = (Maker.MakerStore)session.getRelated(Maker.class);
    Map<Long, Maker> makers = makerStore.getRecordMapByIds(ids);

    populate(toWrapper(classTree.getRoot(), makers), object -> object instanceof Maker, false);
  }

  private void collectIds(Node node, Set<Long> ids) {
    for (Item item: node.getItemArray()) ids.add(item.id);
    for (Node child: node.children()) collectIds(child, ids);
  }

  /** 分類ノードを、子分類とメーカーを子に持つノードにする */
  private TreeNodeWrapper toWrapper(Node node, Map<Long, Maker> makers) {
    TreeNodeWrapper wrapper = new TreeNodeWrapper(node.toString());
    for (Node child: node.children()) wrapper.addChild(toWrapper(child, makers));
    for (Item item: node.getItemArray()) {
      Maker maker = makers.get(item.id);
      if (maker != null) wrapper.addChild(new TreeNodeWrapper(maker));
    }
    return wrapper;
  }
}
