/*
 * A class tree beside the table of the items of its selected node, the view the goods, customer,
 * maker and depot screens are built on. create(editable) makes the editable or read-only pair,
 * lays them out side by side and makes them child panels; a subclass may build the pair itself
 * and call setupListeners (from initialize) the same way. Selecting one node shows its items;
 * selecting several or none clears the table. The delegate setters pass the node and item
 * delegates on to the two panels. selectRecord shows the first node holding a record and selects it.
 * addAction puts an operation on the one selected item under an "操作" button below the pair.
 */
package com.cm55.gs.swt.classtree;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * 分類ツリーとアイテム一覧
 */
public class ListView extends BasePanel {

  protected boolean editable;

  /** 分類ツリー */
  protected ClassTreePanel classTreePanel;

  /** アイテム一覧。itemTableも同じもの */
  protected ItemTablePanel itemTablePanel;
  protected ItemTablePanel itemTable;

  public ListView() {
  }

  public ListView(boolean editable) {
    create(editable);
  }

  /** ツリーとアイテム一覧を作成して並べる */
  protected void create(boolean editMode) {
    editable = editMode;
    classTreePanel = editMode ? new ClassTreePanel.EditablePanel() : new ClassTreePanel.ViewOnlyPanel();
    itemTablePanel = itemTable = editMode ? new ItemTablePanel.EditableItemPanel() : new ItemTablePanel.ReadOnlyItemPanel();
    addChildren(classTreePanel, itemTablePanel);
    panelItem = new FormItem(this, new HorizontalLayout(
      new Item[] { classTreePanel.getPanelItem(), itemTablePanel.getPanelItem() }, new int[] { 30, 70 }));
  }

  @Override
  protected void initialize() {
    setupListeners();
  }

  /** ツリーの選択をアイテム一覧に伝える */
  protected void setupListeners() {
    if (itemTable == null) itemTable = itemTablePanel;
    classTreePanel.addListener(ClassTreePanel.NodeSelectionEvent.class, this, "nodeSelection");
  }

  @EventHandler
  public void nodeSelection(ClassTreePanel.NodeSelectionEvent e) {
    Node node = e.nodes.length == 1 ? e.nodes[0] : null;
    if (e.manual) itemTablePanel.applyNode(node);
    else itemTablePanel.setNodeProgrammatically(node);
  }

  public boolean isEditable() {
    return editable;
  }

  public void setDelegateProvider(ClassTreePanel.DelegateProvider provider) {
    classTreePanel.setDelegateProvider(provider);
  }

  public void setNodeDelegateProvider(ClassTreePanel.DelegateProvider provider) {
    classTreePanel.setDelegateProvider(provider);
  }

  public void setDelegateFactory(ItemTablePanel.DelegateFactory factory) {
    itemTablePanel.setDelegateFactory(factory);
  }

  public void setItemDelegateFactory(ItemTablePanel.DelegateFactory factory) {
    itemTablePanel.setDelegateFactory(factory);
  }

  /** 表示する分類ツリーを設定する。nullならクリア */
  public void setClassTree(ClassTree classTree) {
    classTreePanel.setClassTree(classTree);
    if (classTree == null) itemTablePanel.setNodeProgrammatically(null);
  }

  public ClassTree getClassTree() {
    return classTreePanel.getClassTree();
  }

  /** アイテム一覧の指定行を選択する */
  public void selectRow(int row) {
    itemTablePanel.selectRow(row);
  }

  /** selectRecordの途中でストアの選択から再び呼ばれた場合は何もしない */
  private boolean selecting;

  /** そのIDのアイテムを含む最初のノードを選び、一覧でそのアイテムを選択する */
  public void selectRecord(Long id) {
    ClassTree classTree = getClassTree();
    if (classTree == null || selecting) return;
    Node[] nodes = classTree.findNodesByItemId(id);
    if (nodes.length == 0) return;
    selecting = true;
    try {
      classTreePanel.selectNode(nodes[0]);
      itemTablePanel.setNodeProgrammatically(nodes[0]);
      itemTablePanel.selectItemById(id);
    } finally {
      selecting = false;
    }
  }

  /** 選択アイテムに対する操作 */
  protected final List<ItemAction> actions = new ArrayList<>();

  /** 選択アイテム一つに対する操作を加える。最初の操作で「操作」ボタンを一覧の下に置く */
  public void addAction(ItemAction action) {
    if (actions.isEmpty()) {
      panelItem = new FormItem(this, new Layouts.ColumnLayout(null, ((FormItem)panelItem).item,
        new ButtonItem(null, "操作", "showActions")));
    }
    actions.add(action);
  }

  @EventHandler
  public void showActions(SelectionEvent e) {
    ClassTree.Item[] items = itemTablePanel.getSelectedItems();
    if (items.length != 1) {
      MessageDialogs.showWarning(getShell(), "項目を一つ選択してください");
      return;
    }
    String[] labels = new String[actions.size()];
    for (int i = 0; i < labels.length; i++) labels[i] = actions.get(i).label;
    new PopupMenu(getShell(), labels).show((Control)e.widget, SWT.DOWN,
      index -> actions.get(index).perform(getShell(), session, items[0].id));
  }

  /**
   * 選択アイテム一つに対する操作
   */
  public static abstract class ItemAction {
    public final String label;

    protected ItemAction(String label) {
      this.label = label;
    }

    /** アイテムのIDに対して操作を行う */
    protected abstract void perform(Shell shell, Session session, Long id);
  }
}
