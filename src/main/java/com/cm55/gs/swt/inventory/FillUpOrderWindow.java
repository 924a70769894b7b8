/*
 * Lets the user pick goods classification nodes and a depot, builds a FillUpPlan for those goods
 * behind a progress dialog, and shows the result in two grids: goods that are short and the move
 * instructions (fill slots). Selecting tree nodes clears any earlier plan and collects the goods
 * ids under them into targetGoods. The create button then builds the plan and sets both grids' row
 * counts from it. Every grid column, both set buttons and print read rows straight from plan, so
 * they are only usable once a plan exists. The set buttons open a replenishment setting dialog and
 * rebuild the plan afterwards, and print sends the fill slots to a print dialog.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Grid;
import com.cm55.grid.GridItem;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.inventory.FillUpPlan;
import com.cm55.gs.bl.inventory.FillUpPlan.FillSlot;
import com.cm55.gs.bl.inventory.FillUpPlan.ShortSlot;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.br.ClassTree.Node;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.server.Depot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.classtree.ClassTreePanel;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.goods.GoodsInfoButton;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.server.DepotList;
import com.cm55.gs.orm.Session;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class FillUpOrderWindow extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(FillUpOrderWindow.class);

  private DepotList depotList;
  private GoodsHandlerView goodsHandlerView;

  @Bound
  public Grid shortGrid;

  @Bound
  public Grid fillGrid;

  /**
   * Null until create succeeds and reset to null on every node selection; the set buttons and
   * print stay disabled while it is null because they dereference it.
   */
  private FillUpPlan plan;

  @Bound
  public GoodsInfoButton infoButton;
  @Bound
  public Label2 fillCountLabel;
  @Bound
  public Label2 shortCountLabel;

  @Bound
  public Button createButton;

  @Bound
  public Button shortSetButton;
  @Bound
  public Button fillSetButton;
  @Bound
  public Button fillPrintButton;

  /**
   * Ids of goods under the selected nodes and all their descendants, or null when nothing is
   * selected; a HashSet, so an id reached through several selected nodes is kept once.
   */
  private Set<Long> targetGoods;

  public FillUpOrderWindow() {
    addChildren(depotList = new DepotList(false, "補充対象デポ"));
    addChildren(infoButton = new GoodsInfoButton());
    addChildren(goodsHandlerView = new GoodsHandlerView());
    // Left column: depot list, classification tree view, then the info button next to the create
    // button, which is wired to the create method by that name.
    Item nodeItem = new ColumnLayout(
      depotList.getPanelItem(),
        new LabeledItem(null, "分類", goodsHandlerView.getPanelItem()),
        new LabeledItem(null, "", new CompositeItemBuilder(infoButton.getPanelItem(), null, new ButtonItem("createButton", "指示書作成", "create")))
    );

    Item shortItem=new LabeledItem(null, "商品不足", new ColumnLayout(null,
      new FieldItem("shortGrid", Grid.class),
      new CompositeItemBuilder(null, new LabelItem("shortCountLabel", ""),new ItemGroup(new Item[] {
        new ButtonItem("shortSetButton", "補充設定", "shortSet")
      }))
    ));

    Item fillItem=new LabeledItem(null, "補充指示書",new ColumnLayout(null,
      new FieldItem("fillGrid", Grid.class),
      new CompositeItemBuilder(null, new LabelItem("fillCountLabel", ""),new ItemGroup(new Item[] {
        new ButtonItem("fillSetButton", "補充設定", "fillSet"),
        new ButtonItem("fillPrintButton", "印刷", "print")
      }))
     ));
    // Right side is the short grid over the fill grid at 30/70 weights; the whole form below
    // splits left and right the same way.
    Item rightItem=new GridItem(new Item[] {shortItem,fillItem}, new int[] {30, 70});

    panelItem = new FormItem(this, new HorizontalLayout(null, new Item[] {nodeItem,rightItem}, new int[] {30,70}));
  }

  /** Sample text that sets the width of the location columns */
  private static final String LOCATION_WIDTH_SAMPLE = "111-111 111-111   ";

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/inventory/FillUpGet.html");
  }

  @Override
  protected void initialize() {
    // Fills the depot list with every depot in sorted order.
    Depot.DepotStore depotStore = (Depot.DepotStore) session.getRelated(Depot.class);
    depotList.setDepots(depotStore.findAllSorted());
    // The handler is found by the method name "nodeSelection", so renaming that method breaks the
    // link.
    goodsHandlerView.addListener(ClassTreePanel.NodeSelectionEvent.class, this, "nodeSelection");
    // Disabled until create builds a plan, since their handlers read plan.
    shortSetButton.setEnabled(false);
    fillSetButton.setEnabled(false);
    fillPrintButton.setEnabled(false);

    // Every column reads its row through shortSlot, that is from plan, so the grid must not get a
    // nonzero row count while plan is null.
    shortGrid.setColumns(new Column[] {
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            ShortSlot slot = shortSlot(row);
            return slot.getGoods().gds_code;
          }
        },
        new Column("商品名",null) {
          @Override
          protected String getText(int row) {
            ShortSlot slot = shortSlot(row);
            return slot.getGoods().getFullName();
          }
        },
        new Column("メーカー","メーカーメーカー") {
          @Override
          protected String getText(int row) {
            ShortSlot slot = shortSlot(row);
            return slot.getGoods().getMakerName();
          }
        },
        new Column("JANｺｰﾄﾞ", "1234567890123456") {
          @Override
          protected String getText(int row) {
            ShortSlot slot = shortSlot(row);
            return slot.getGoods().getJanString();
          }
        },
        new RightTextColumn("不足数量","1234567890") {
          @Override
          protected String getText(int row) {
            ShortSlot slot = shortSlot(row);
            // The shortage shown is the slot's fill quantity, turned into text by concatenation.
            return slot.getFillQty()+"";
          }
        },
    });
    shortGrid.addListener(GridEvents.GridSelectionEvent.class, this, "shortGridSelection");
    shortGrid.setRowSelect(true);
    shortCountLabel.setAlignment(SWT.RIGHT);

    // Same goods columns as the short grid, with the source location first and the moved quantity
    // and destination after them.
    fillGrid.setColumns(new Column[] {
        new Column("移動元",LOCATION_WIDTH_SAMPLE) {
          @Override
          protected String getText(int row) {
            FillSlot slot = fillSlot(row);
            return slot.getSrcName();
          }
        },
        new NumberColumn("ｺｰﾄﾞ", "1234567890") {
          @Override
          protected Number getNumber(int row) {
            FillSlot slot = fillSlot(row);
            return slot.getGoods().gds_code;
          }
        },
        new Column("商品名",null) {
          @Override
          protected String getText(int row) {
            FillSlot slot = fillSlot(row);
            return slot.getGoods().getFullName();
          }
        },
        new Column("メーカー","メーカーメーカー") {
          @Override
          protected String getText(int row) {
            FillSlot slot = fillSlot(row);
            return slot.getGoods().getMakerName();
          }
        },
        new Column("JANｺｰﾄﾞ", "1234567890123456") {
          @Override
          protected String getText(int row) {
            FillSlot slot = fillSlot(row);
            return slot.getGoods().getJanString();
          }
        },
        new RightTextColumn("移動数量","1234567890") {
          @Override
          protected String getText(int row) {
            FillSlot slot = fillSlot(row);
            return slot.quantity+"";
          }
        },
        new Column("移動先",LOCATION_WIDTH_SAMPLE) {
          @Override
          protected String getText(int row) {
            FillSlot slot = fillSlot(row);
            return slot.getDstName();
          }
        },
    });
    fillGrid.addListener(GridEvents.GridSelectionEvent.class, this, "fillGridSelection");
    fillGrid.setRowSelect(true);
    fillCountLabel.setAlignment(SWT.RIGHT);
    // Stays disabled until a node selection yields at least one goods id.
    createButton.setEnabled(false);
  }

  @EventHandler
  public void nodeSelection(ClassTreePanel.NodeSelectionEvent event) {
    if (log.isTraceEnabled()) {
      log.trace("nodeSelection nodes...");
      for (Node node: event.nodes) log.trace("  "+node.getFullPath("＞"));
    }
    // Everything from the previous plan is cleared first, so the grids, set buttons and print
    // never act on a plan built for an earlier selection.
    plan = null;
    shortSetButton.setEnabled(false);
    fillSetButton.setEnabled(false);
    fillPrintButton.setEnabled(false);
    shortGrid.setRowCount(0);
    fillGrid.setRowCount(0);
    shortCountLabel.setText("");
    fillCountLabel.setText("");
     // A null or empty selection disables create and drops targetGoods.
     if (event.nodes==null || event.nodes.length==0) {
      createButton.setEnabled(false);
      targetGoods = null;
      return;
    }
    targetGoods = new HashSet<>();
    for (Node node: event.nodes) {
      // A local anonymous object holds a recursive helper: it adds the item ids of each node and
      // then descends into its children. For example, node A with items 1 and 2 and child B with
      // items 2 and 3 gives {1, 2, 3}.
      new Object() {
        void collectGoods(Node node) {
          for (ClassTree.Item item: node.getItems()) targetGoods.add(item.id);
          for (Node child: node.getChildArray()) collectGoods(child);
        }
      }.collectGoods(node);
    }
    // Nodes with no items anywhere below them leave create disabled.
    createButton.setEnabled(targetGoods.size()>0);
  }

  private final void noop() {
  }

  @EventHandler
  public void create(SelectionEvent event) {
    int shortCount;
    int fillCount;
    // デポは表示スレッドで読んでおく（作成は別スレッドで行われる）
    final Long depotId = depotList.getDepot().f_id;
    try {
      // The callback builds the plan from the depot id read above and targetGoods; a
      // ProgressException from the run lands in the catch block, which empties both grids, reports
      // that creation was stopped and uses zero for both counts.
      plan = new ProgressDialog(getShell(), "指示書作成中", true).invoke(new Invoker.Callback<FillUpPlan>() {
        @Override
        public FillUpPlan execute(ProgressInfo info) {
          return new FillUpPlan(info,session, depotId, targetGoods);
        }
      });
      shortCount = plan.getShortCount();
      fillCount = plan.getFillCount();
    } catch (ProgressInfo.ProgressException e) {
      shortGrid.setRowCount(0);
      fillGrid.setRowCount(0);
      MessageDialogs.showInfo((Control) getShell(), "指示書作成を中止しました");
      shortCount=0;
      fillCount=0;
    }
    // The counts drive the rows, the "N 件" labels and the buttons. For example, shortCount 0 and
    // fillCount 5 leave the short grid empty and short set disabled, while the fill grid gets 5
    // rows and fill set and print are enabled.
    shortGrid.setRowCount(shortCount);
    shortCountLabel.setText(shortCount+" 件");
    shortSetButton.setEnabled(shortCount>0);
    fillGrid.setRowCount(fillCount);
    fillCountLabel.setText(fillCount+" 件");
    fillSetButton.setEnabled(fillCount>0);
    fillPrintButton.setEnabled(fillCount>0);
  }

  @EventHandler
  public void shortGridSelection(GridEvents.GridSelectionEvent event) {
    // A negative row means no row is selected, so nothing is forwarded.
    if (event.row<0) return;
    // Hands the selected row's goods to the goods store's select call.
    ShortSlot slot = shortSlot(event.row);
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    goodsStore.select(null, slot.getGoods());

  }

  @EventHandler
  public void fillGridSelection(GridEvents.GridSelectionEvent event) {
    if (event.row<0) return;
    FillSlot slot = fillSlot(event.row);
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getRelated(Goods.class);
    goodsStore.select(null, slot.getGoods());
  }

  @EventHandler
  public void shortSet(SelectionEvent event) {
    // Does nothing when there are no short slots or no depot is selected; otherwise it opens the
    // setting dialog for the short goods ids at that depot.
    if (plan.getShortCount()==0) return;
    Depot depot = depotList.getDepot();
    if (depot==null) return;
    if (!ReplenishSettingDialog.openDialog(getShell(), session, depot, plan.getShortIds())) return;
    // Only when the dialog returns true is the plan rebuilt, through create with the same
    // targetGoods and the currently selected depot.
    create(null);
  }

  @EventHandler
  public void fillSet(SelectionEvent event) {
    // Same flow as shortSet, but for the goods ids of the fill slots.
    if (plan.getFillCount()==0) return;
    Depot depot = depotList.getDepot();
    if (depot==null) return;
    if (!ReplenishSettingDialog.openDialog(getShell(), session, depot, plan.getFillIds())) return;
    create(null);
  }

  @EventHandler
  public void print(SelectionEvent event) {
    Table2 table = new Table2();
    String title = "補充指示書";
    table.setTitle(title);

    // Each row below must get exactly one text cell per column, in this same order; the numeric
    // arguments are passed to the print library as they stand.
    com.cm55.gs.print.Column[] columns = {
        new com.cm55.gs.print.Column("移動元", -15, 0),
        new com.cm55.gs.print.Column("コード", 5, 2),
        new com.cm55.gs.print.Column("商品名", -55, 0),
        new com.cm55.gs.print.Column("メーカー", -15, 0),
        new com.cm55.gs.print.Column("ﾊﾞｰｺｰﾄﾞ", 8, 0),
        new com.cm55.gs.print.Column("数量", 3, 2),
        new com.cm55.gs.print.Column("移動先", -15, 0),
    };
    table.setColumns(columns);

    // One printed row per fill slot, in plan order; code and quantity are turned into text before
    // they are added.
    for (int i=0; i<plan.getFillCount(); i++) {
      FillSlot slot = plan.fillSlot(i);

      Row row = table.addRow();
      row.addTextCell(slot.getSrcName());
      row.addTextCell(slot.getGoods().gds_code+"");
      row.addTextCell(slot.getGoods().getFullName());
      row.addTextCell(slot.getGoods().getMakerName());
      row.addTextCell(slot.getGoods().getJanString());
      row.addTextCell(slot.quantity+"");
      row.addTextCell(slot.getDstName());
    }

    PrintDialogs.printTables(getShell(), title, new Table2[] {table});
  }

  /**
   * Both helpers dereference plan, so they are valid only after create has built one.
   */
  private FillSlot fillSlot(int row) {
    return plan.fillSlot(row);
  }

  private ShortSlot shortSlot(int row) {
    return plan.shortSlot(row);
  }

  /**
   * Dialog form of the window under the same title; loadContent only delegates to the base class.
   */
  public static class FillUpOrderDialog extends AbstractPanelDialog<FillUpOrderWindow> {
    public FillUpOrderDialog(Control parentControl) {
      super(parentControl, "補充指示書", new FillUpOrderWindow());
    }
    @Override
    public void loadContent(Session session) {
      super.loadContent(session);

    }
  }
}
