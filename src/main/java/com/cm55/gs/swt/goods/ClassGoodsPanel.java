/*
 * Lets the user pick a node in a class tree, lists that node and its whole subtree as indented
 * rows, and shows the goods IDs of the chosen row in a grid. A SelectionResult from the selector
 * drives showTree, which rebuilds the row list and empties the grid. A list selection drives
 * showChildGoods, and a grid selection dispatches SelectedGoods. treeNodes lines up with the list
 * rows, and goodsIds lines up with the grid rows. ensureSetup restores the last tree, node, row
 * and scroll position once, and saveSetting writes them back only after that has run.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.Layouts;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ListView;
import com.cm55.grid.ListView.ListSelectionEvent;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.gs.db.RootIds;
import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Goods.GoodsStore;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.importwindow.CategorySelector.CategorySelectorPanel;
import com.cm55.gs.swt.goods.importwindow.CategorySelector.SelectionResult;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Persistent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 分類と商品の選択パネル。
 */
public class ClassGoodsPanel extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ClassGoodsPanel.class);

  private Setting setting;

  /**
   * Persisted view state, read by ensureSetup through SettingsStore.getByClass and written back by
   * saveSetting; it records the tree and node shown, the selected list row and the goods row
   * scrolled to the top.
   */
  @Persistent
  public static class Setting implements Serializable {

    private static final long serialVersionUID = 1L;

    public Long classTreeId;

    /**
     * Looked up with findNodeByNumber in the tree above; if no node matches, the default goods
     * category tree's root is shown instead.
     */
    public int parentNumber;

    /**
     * Row in childList, where 0 is the parent node itself; ensureSetup ignores values outside the
     * rebuilt list.
     */
    public int childIndex;

    /**
     * First visible goods row, restored only when the stored child row could be shown and the
     * value lies inside the loaded ID array.
     */
    public int goodsTopIndex;

    @Override
    public String toString() {
      return "classTreeId:" + classTreeId + ", parentNumber:" + parentNumber;
    }
  }

  @Bound public CategorySelectorPanel nodeSelector;

  @Bound public ListView childList;

  @Bound public Grid goodsGrid;

  /**
   * コンストラクタ
   */
  public ClassGoodsPanel() {
    addChildren(nodeSelector = new CategorySelectorPanel(true));
    Item nodeItem = new LabeledItem(null, "項目一覧", new FieldItem("childList", ListView.class));
    Item goodsItem = new LabeledItem(null, "商品一覧", new FieldItem("goodsGrid", Grid.class));
    Item bodyItem = new HorizontalLayout(new Item[] { nodeItem, goodsItem }, new int[] { 30, 70 });

    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        new LabeledItem(null, "分類項目", nodeSelector.getPanelItem()), bodyItem, null));;
  }

  private boolean setupDone;

  @Override
  protected void initialize() {
    if (logger.isTraceEnabled()) logger.trace("sessionSet");

    // Handlers are bound by method name, so renaming parentSelection, childSelection or
    // goodsSelection breaks these bindings.
    nodeSelector.addListener(SelectionResult.class, this, "parentSelection");

    // リストの選択を受け付けるようにする
    childList.addListener(ListSelectionEvent.class, this, "childSelection");

    goodsGrid.setColumns(new Column[] { new Column("名称", null) {
      @Override
      protected String getText(int index) {
        // Each row resolves its goods through the session by the ID at the same index in goodsIds,
        // whose length showGoodsOf also uses as the grid's row count.
        Goods goods = (Goods) session.getById(goodsIds[index]);
        return goods.getFullName();
      }
    }
    });

    // 商品の選択リスナーを設定
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
  }

  public void ensureSetup() {
    // The body runs only once; the same flag tells saveSetting that setting has been loaded.
    if (setupDone) return;
    setupDone = true;
    if (logger.isTraceEnabled()) logger.trace("ensureSetupped");

    // 前回保存していた設定を読み込む
    this.setting = SettingsStore.getByClass(session, Setting.class);

    // 当該の分類ツリーを読む
    ClassTree classTree = (ClassTree) session.getById(setting.classTreeId);
    ClassTree.Node parentNode = null;
    // A missing tree and an unknown node number both leave parentNode null, which selects the
    // fallback below.
    if (classTree != null) {
      parentNode = classTree.findNodeByNumber(setting.parentNumber);
    }
    if (logger.isTraceEnabled()) logger.trace("load setting:" + setting + ", classTree:" + classTree + ", parentNode:" + parentNode);

    // 分類ツリー、あるいは親ノードが読めない場合はデフォルトな分類ツリーを読む
    if (parentNode == null) {
      ClassTree.ClassTreeStore treeStore = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);

      // デフォルトな商品分類ツリー
      classTree = treeStore.getPredefinedTree(RootIds.goodsCategoryDefault);

      parentNode = classTree.getRoot();
    }

    // ノード選択を設定
    nodeSelector.setSelection(parentNode);

    // ツリーを表示
    showTree(parentNode);

    // 商品一覧の表示
    if (parentNode != null) {
      // The stored row is used only if it still exists in the list showTree just rebuilt; for
      // example, childIndex 5 with a 3-row list is skipped.
      if (setting.childIndex >= 0 && setting.childIndex < childList.count()) {

        // 子リストで指定された項目を選択
        childList.select(setting.childIndex);

        // 子の商品一覧を表示
        if (this.showChildGoods(setting.childIndex)) {

          // 商品一覧でトップに指定された項目を表示
          if (setting.goodsTopIndex >= 0 && setting.goodsTopIndex < this.goodsIds.length) {
            goodsGrid.showRowAtTop(setting.goodsTopIndex);
          }
        }
      }
    }
  }

  /**
   * ノード選択が変更された。 親を確定し、Treeに親のデータを設定する。
   */
  @EventHandler
  public void parentSelection(SelectionResult e) {

    // ツリーを表示する
    showTree(e.node);
  }

  /**
   * Builds the box-drawing prefix for one row of the flattened tree. getString changes state:
   * after its first call a '└' becomes a full-width space and a '├' becomes '│'. The node's own
   * row therefore shows the branch, while its descendants inherit the continuation line. visit
   * must call getString for a node before deriving its children's indents. Example: root with
   * children A and B, where A has child C, gives rows root, ├A, │└C and └B.
   */
  private static class TreeIndent {
    private String prefix;
    private char branch;

    /**
     * With no branch, the top node's row gets no prefix, and its children's prefixes start from
     * the empty string.
     */
    public TreeIndent() {
      prefix = "";
      branch = 0;
    }

    private TreeIndent(String indent, char last) {
      this.prefix = indent;
      this.branch = last;
    }

    public TreeIndent middleBranch() {
      return new TreeIndent(getString(), '├');
    }

    public TreeIndent lastBranch() {
      return new TreeIndent(getString(), '└');
    }

    public String getString() {
      if (branch == 0)
        return prefix;
      String result = prefix + branch;
      switch (branch) {
        case '└':
          branch = '　';
          break;
        case '├':
          branch = '│';
          break;
      }
      return result;
    }
  }

  // 子ツリーノード
  private ClassTree.Node[] treeNodes;

  private void showTree(ClassTree.Node parentNode) {

    final List<ClassTree.Node> nodes = new ArrayList<>();
    final List<String> names = new ArrayList<>();

    // 再帰的にノードと表示名を集める
    new Object() {
      // Pre-order depth-first: a node is added before its children, so nodes and names stay
      // aligned with the list rows, and row 0 is the parent node itself.
      void visit(TreeIndent indent, ClassTree.Node node) {
        nodes.add(node);
        names.add(indent.getString() + node.getName());
        ClassTree.Node[] children = node.getChildArray();
        for (int i = 0; i < children.length; i++) {
          if (i < children.length - 1)
            visit(indent.middleBranch(), children[i]);
          else
            visit(indent.lastBranch(), children[i]);
        }
      }
    }.visit(new TreeIndent(), parentNode);

    this.treeNodes = nodes.toArray(new ClassTree.Node[0]);
    // The selection is cleared before the items are replaced and the goods grid is emptied, so no
    // old row index points into the new treeNodes.
    childList.select(-1);
    childList.setItems(names.toArray(new String[0]));

    // 商品一覧を空にする
    goodsIds = null;
    goodsGrid.setRowCount(0);
  }

  /**
   * 子ツリーの選択が変更された。子を確定し、下の商品リストに子ツリーに含まれる商品を表示する。
   */
  @EventHandler
  public void childSelection(ListSelectionEvent e) {
    showChildGoods(e.index);
  }

  private boolean showChildGoods(int index) {
    if (logger.isTraceEnabled()) logger.trace("childSelection");
    // A negative index empties the grid and returns false, so ensureSetup skips restoring the
    // goods scroll position.
    if (index < 0) {
      showGoodsOf((ClassTree.Node) null);
      return false;
    }
    showGoodsOf(treeNodes[index]);
    return true;
  }

  // この項目IDグループを含むノードの直下の商品を表示の対象とする
  private void showGoodsOf(final ClassTree.Node node) {
    if (logger.isTraceEnabled()) logger.trace("setupGoodsArray " + node);
    if (node == null) {
      goodsIds = null;
      goodsGrid.setRowCount(0);
      return;
    }

    @SuppressWarnings("unused")
    GoodsStore goodsStore = (GoodsStore) session.getStore(Goods.class);

    // The grid row count follows the ID array length, and the grid selection is cleared so a row
    // from the previous node is not left selected.
    this.goodsIds = node.getItemIds();
    if (logger.isTraceEnabled()) logger.trace("itemIds:" + goodsIds.length);
    goodsGrid.setRowCount(goodsIds.length);
    goodsGrid.setSelection(-1, -1);
    if (goodsIds.length > 0)
      goodsGrid.showRowAtTop(0);
  }

  private Long[] goodsIds;

  /** 商品が選択された */
  @EventHandler
  public void goodsSelection(GridSelectionEvent e) {
    // ensureSetup runs first so setting exists even when a row is picked before setup. A negative
    // row means no selection and dispatches nothing.
    ensureSetup();

    if (e.row < 0)
      return;
    dispatch(new SelectedGoods(goodsIds[e.row]));
  }

  /**
   * Event dispatched to listeners with the ID of the goods picked in the grid.
   */
  public static class SelectedGoods {
    public final Long goodsId;

    public SelectedGoods(Long goodsId) {
      this.goodsId = goodsId;
    }
  }

  /** 次回使用することを期待して記録する。但し読み込まれていない場合は書き込みはしない。 */
  public void saveSetting() {
    // Before ensureSetup has run, setting is still null, so nothing is written.
    if (!this.setupDone) return;
    ClassTree.Node tokenNode = nodeSelector.getSelection();

    setting.classTreeId = tokenNode.getClassTree().f_id;
    setting.parentNumber = tokenNode.number;
    // A negative childIndex is later skipped by ensureSetup's bound check.
    setting.childIndex = childList.getSelectionIndex();
    setting.goodsTopIndex = goodsGrid.getTopRow();

    SettingsStore.putObject(session, setting);
    if (logger.isTraceEnabled()) logger.trace("write " + setting);
  }
}
