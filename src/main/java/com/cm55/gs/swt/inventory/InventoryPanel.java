/*
 * Shows a list of goods collected by the user and prints their stock quantities grouped by
 * category. Goods enter selectedGoodsIds from the select panel, the counting extraction dialog or
 * the goods clipboard. Each of these additions goes through refreshGoods, which rebuilds the
 * grid's row array and then calls refreshCounts. Selecting category nodes stores them and also
 * calls refreshCounts, which works out which collected goods fall under those nodes and updates
 * the label and the grid's print mark. print walks the selected nodes and their descendants,
 * writing a path row and one row per collected goods item, with a quantity column for each checked
 * check box.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.SingleItem;
import com.cm55.gs.print.Table2;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.inventory.DepotInventory;
import com.cm55.gs.db.inventory.GoodsInventory;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.ClassTreePanel.NodeSelectionEvent;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.goods.GoodsSelectPanel;
import com.cm55.gs.swt.goods.GoodsSelectPanel.GoodsSelectEvent;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.goods.counting.GoodsExtractWindow.CountingDialog;
import com.cm55.gs.swt.clip.GoodsClipboard;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 現在庫表。
 *
 */
public class InventoryPanel  extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(InventoryPanel.class);

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/InventoryPrint.html");
  }


  /** カテゴリパネル */
  private GoodsHandlerView categoryPanel;
  private GoodsInfoButton infoButton;

  /** 商品選択 */
  private GoodsSelectPanel selectPanel;

  @Bound
  public Grid goodsGrid;

  @Bound
  public Label2 countLabel;

  /**
   * Goods collected so far; because it is a set, adding the same goods twice keeps one entry.
   */
  private Set<Long> selectedGoodsIds = new HashSet<>();
  /**
   * Snapshot of selectedGoodsIds that grid rows index into; its order is the HashSet's iteration
   * order, and it must be rebuilt whenever the set changes so row numbers stay in range.
   */
  private Long[] displayedGoodsIds = new Long[0];

  /**
   * Class tree of the first selected node, used by print for the title and the duplicate column;
   * null when no node is selected, which makes print do nothing.
   */
  private ClassTree selectedNode;
  private ClassTree.Node[] selectedNodes = new ClassTree.Node[0];
  /**
   * Collected goods that also belong to a selected node, recomputed by refreshCounts; used for the
   * grid's print mark and the count label.
   */
  private Set<Long> printTargetIds = new HashSet<>(); // 印刷対象

  private Depot[] depots;

  /**
   * Index 0 is the total check box and index i corresponds to depots[i - 1], following the order
   * the constructor adds the buttons; print relies on this mapping.
   */
  @Bound public List<Button> depotChecks = new ArrayList<Button>();

  /**
   * @param depots デポを呼び出し側で指定する
   */
  public InventoryPanel(Depot[]depots) {
    this.depots = depots;
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(selectPanel = new GoodsSelectPanel());
    addChildren(categoryPanel = new GoodsHandlerView());

    List<Item> checkList = new ArrayList<>();
    checkList.add(new ButtonItem2("depotChecks", "総数", null));
    for (Depot depot: depots) {
      checkList.add(new ButtonItem2("depotChecks", depot.dpt_name, null));
    }

    Item nodeItem = new LabeledItem(null, "分類", categoryPanel.getPanelItem());
    var oneItem = new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), selectPanel.getPanelItem(),
      new ItemGroup(new ButtonItem(null, "商品抽出", "extract"), new ButtonItem(null, "ｸﾘｯﾌﾟ取得", "getClip")));

    var twoItem = new Layouts.CompositeItemBuilder(null, new LabelItem("countLabel", ""), new ButtonItem(null,"印刷", "print"));

    var rightItem = new Layouts.ColumnLayout(new LabeledItem(null, "在庫数印刷デポ", new SingleItem(new ItemGroup(checkList.toArray(new Item[0])))),
      new FieldItem("goodsGrid", Grid.class), new ItemList(oneItem, twoItem));

    panelItem = new FormItem(this, new HorizontalLayout(null, new Item[] {nodeItem, rightItem}, new int[] {30,70}));
  }

  @Override
  protected void initialize() {
    categoryPanel.addListener(NodeSelectionEvent.class, this, "nodeSelection");

    // Every check box starts selected, so a first print includes the total and every depot.
    for (var check: depotChecks) check.setSelection(true);
    goodsGrid.setRowSelect(true);

    goodsGrid.setColumns(new Column[] {
      new NumberColumn("ｺｰﾄﾞ", "123456789") {
        @Override
        protected Number getNumber(int row) {
          // Each cell looks up the goods record by the id at that row in displayedGoodsIds.
          Goods goods = (Goods) session.getRecord(displayedGoodsIds[row]);
          return goods.gds_code;
        }
      },
      new Column("商品", null) {
        @Override
        protected String getText(int row) {
          Goods goods = (Goods) session.getRecord(displayedGoodsIds[row]);
          return goods.getFullName();
        }
      },
      new Column("JAN", "123456789012345") {
        @Override
        protected String getText(int row) {
          Goods goods = (Goods) session.getRecord(displayedGoodsIds[row]);
          return goods.getJanString();
        }
      },
      new TextColumn("印刷", "＊＊＊") {
        @Override
        protected String getText(int row) {
          if (printTargetIds.contains(displayedGoodsIds[row])) {
            return "○";
          }
          return "";
        }
      }
    });
    goodsGrid.addListener(GridSelectionEvent.class, this, "goodsSelection");
    selectPanel.addListener(GoodsSelectEvent.class, this, "goodsEntry");
    selectPanel.setFocus();
  }

  @EventHandler
  public void goodsSelection(GridSelectionEvent e) {
    // Negative rows are ignored; otherwise the goods at that row is passed to the Goods store's
    // select.
    if (e.row < 0) return;
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    goodsStore.select(this, displayedGoodsIds[e.row]);
  }

  @EventHandler
  public void goodsEntry(GoodsSelectEvent e) {
    selectedGoodsIds.add(e.goods.f_id);
    refreshGoods();
  }

  @EventHandler
  public void extract(SelectionEvent e) {
    Long[] goodsIds = new CountingDialog(getShell()).execute(session);
    // Null from the dialog means nothing is added and the grid stays as it is.
    if (goodsIds == null) return;
    for (Long goodsId: goodsIds) selectedGoodsIds.add(goodsId);
    refreshGoods();
  }

  @EventHandler
  public void getClip(SelectionEvent e) {
    for (Goods goods: GoodsClipboard.loadGoods(session)) {
      selectedGoodsIds.add(goods.f_id);
    }
    refreshGoods();
  }

  private void refreshGoods() {
    // The row count is set from the new snapshot before refreshCounts redraws, so cells never
    // index past the array.
    displayedGoodsIds = selectedGoodsIds.toArray(new Long[0]);
    goodsGrid.setRowCount(displayedGoodsIds.length);
    refreshCounts();
  }

  @EventHandler
  public void nodeSelection(NodeSelectionEvent e) {
    selectedNodes = e.nodes;
    if (selectedNodes.length == 0) {
      selectedNode = null;
    } else {
      // Only the first node's class tree is kept, although all selected nodes are used for
      // counting and printing.
      selectedNode = selectedNodes[0].getClassTree();
    }
    refreshCounts();
  }

  private void refreshCounts() {

    Set<Long> nodeGoodsSet = new HashSet<>();
    for (ClassTree.Node node: selectedNodes) {
      nodeGoodsSet.addAll(node.collectAllIds());
    }

    // Intersection of collected goods and node goods: collected {1,2,3} with node goods {2,3,4}
    // gives targets {2,3}, and the label reports 3 goods and 2 print targets.
    printTargetIds = new HashSet<>(selectedGoodsIds);
    printTargetIds.retainAll(nodeGoodsSet);

    countLabel.setText("商品数：" + selectedGoodsIds.size() + "　印刷対象数：" + printTargetIds.size());
    goodsGrid.redraw();
    selectPanel.setFocus();
  }

  @EventHandler
  public void print(SelectionEvent e) {
    try {
      // Without a selected node there is no title or tree, so nothing is printed; the finally
      // block still refocuses the select panel.
      if (selectedNode == null) return;
      DepotInventory.DepotInventoryStore depotInvStore =
        (DepotInventory.DepotInventoryStore) session.getStore(DepotInventory.class);
      GoodsInventory.GoodsInventoryStore goodsInvStore =
        (GoodsInventory.GoodsInventoryStore) session.getStore(GoodsInventory.class);

      Table2 table = new Table2();
      table.setTitle("商品ロケ～" + selectedNode.ctr_name);

      List<com.cm55.gs.print.Column> columns = new ArrayList<com.cm55.gs.print.Column>();
      columns.add(new com.cm55.gs.print.Column("コード：商品名", -80, 0));
      columns.add(new com.cm55.gs.print.Column("メーカー", -20, 0));
      columns.add(new com.cm55.gs.print.Column("JANｺｰﾄﾞ", 8, 0));
      // Adds one quantity column per checked box: the total first, then each checked depot headed
      // by its depot number.
      for (int i = 0; i < depotChecks.size(); i++) {
        var depotCheck = depotChecks.get(i);
        if (!depotCheck.getSelection()) continue;
        if (i == 0) {
          columns.add(new com.cm55.gs.print.Column("総数", 3, 2));
        } else {
          columns.add(new com.cm55.gs.print.Column(depots[i - 1].dpt_number + "", 3, 2));
        }
      }
      // Duplicatable trees get an extra column marking goods that appear at more than one place in
      // the tree.
      if (selectedNode.ctr_duplicatable) {
        columns.add(new com.cm55.gs.print.Column("他", 2, 1));
      }
      table.setColumns(columns.toArray(new com.cm55.gs.print.Column[0]));

      for (var node: selectedNodes) {
        // The anonymous local object gives a recursive method that can reach the table, the stores
        // and the fields; each selected node is printed with all its descendants.
        new Object() {
          void printNode(ClassTree.Node node) {
            // A node gets a path row only if at least one of its own direct items is a collected
            // goods item.
            boolean exists = false;
            for (ClassTree.Item item: node.getItems()) {
              if (selectedGoodsIds.contains(item.id)) {
                exists = true;
                break;
              }
            }
            if (exists) {

              // 出力行追加
              var row = table.addRow();
              row.addTextCell(node.getFullPath("＞"));

              // Each collected goods item directly under the node gets its own row, indented under
              // the path row.
              for (var item: node.getItems()) {
                if (!selectedGoodsIds.contains(item.id)) continue;
                Goods goods = (Goods) session.getRecord(item.id);
                row = table.addRow();
                row.addTextCell("　" + goods.gds_code + ":" + goods.getFullName());
                row.addTextCell(goods.getMakerName());
                row.addTextCell(goods.getJanString());
                // Uses the same check-box order as the header loop, so each quantity lines up with
                // its column: index 0 takes the total from GoodsInventory, index i the quantity
                // for depots[i - 1] from DepotInventory.
                for (int i = 0; i < depotChecks.size(); i++) {
                  var depotCheck = depotChecks.get(i);
                  if (!depotCheck.getSelection()) continue;
                  if (i == 0) {
                    row.addTextCell(goodsInvStore.getQuantity(goods.f_id) + "");
                  } else {
                    row.addTextCell(depotInvStore.getQuantity(depots[i - 1].f_id, goods.f_id) + "");
                  }
                }
                if (selectedNode.ctr_duplicatable) {
                  // For example, an id found at two places gives 2 and prints 有; a count of 1
                  // leaves the cell out.
                  int count = selectedNode.findItemsById(item.id).length;
                  if (count > 1) {
                    row.addTextCell("有");
                  }
                }
              }
            }
            // Children are visited whether or not this node produced rows.
            for (ClassTree.Node child: node.getChildArray()) printNode(child);
          }
        }.printNode(node);
      }

      // Zero rows means neither the selected nodes nor any of their descendants directly hold a
      // collected goods item.
      if (table.getRowCount() == 0) {
        MessageDialogs.showWarning(getShell(), "印刷行がありません");
        return;
      }

      PrintDialogs.printTables(getShell(), "商品ロケ", new Table2[] {table});

    } finally {
      selectPanel.setFocus();
    }
  }

  /**
   * ダイアログホルダ
   */
  static public class InventoryPanelHolder extends BasePanel.AbstractPanelDialog<InventoryPanel> {
    public InventoryPanelHolder(Control parent, Depot[] depots) {
      super(parent, "現在庫表", new InventoryPanel(depots));
    }
  }
}
