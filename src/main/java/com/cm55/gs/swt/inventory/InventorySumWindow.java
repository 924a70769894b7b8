/*
 * Lets the user pick nodes in a goods classification tree, total the inventory amounts over them,
 * show the totals in a grid and print them. A node selection resets the grid and passes the tree
 * and nodes to one shared GoodsTreeSummary. The count button then loads that summary under a
 * progress dialog, and both the grid columns and the printed table read its slots by row index.
 * The buttons are staged: count is enabled only after a non-empty selection, print only after a
 * completed count, and every new selection disables both again.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.GoodsTreeSummary;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.classtree.NodeSelectPanel;
import com.cm55.gs.swt.dialog2.ProgressDialog;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.goods.actions.GoodsHandlerView;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Invoker;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * ツリー内在庫集計窓
 */
public class InventorySumWindow extends BasePanel {

  private static final Logger logger =LoggerFactory.getLogger(InventorySumWindow.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/counting/InventorySum.html");
  }
  
  /**
   * Dialog wrapper that hosts a new InventorySumWindow under the given parent control.
   */
  public static class InventorySumFactory extends AbstractPanelDialog<InventorySumWindow> {
  public InventorySumFactory(Control parent) {
      super(parent, "在庫金額集計", new InventorySumWindow());
    }
  }

  private GoodsHandlerView categoryTree;
  
  // ----- 集計区分
  @Bound public Grid       sumGrid;
  @Bound public Label2     warningLabel;
  
  // ----- 操作ボタン
  @Bound public Button countButton;
  @Bound public Button printButton;
  
  /**
   * Created once in initialize and shared by the column renderers, count and print; the grid row
   * count is always set from its size.
   */
  private GoodsTreeSummary summary;
  
  public InventorySumWindow() {
    
    addChildren(categoryTree = new GoodsHandlerView());
    
    Item nodeItem = new LabeledItem(
      null, "分類", categoryTree.getPanelItem()
    );
        
    // 集計部分
    Item sumItem = new LabeledItem(null, "集計", 
      new Layouts.ColumnLayout(null, 
        new FieldItem("sumGrid", Grid.class),
        new Layouts.CompositeItemBuilder(null,
          new LabelItem("warningLabel", ""),
          new ItemGroup(new Item[] {
            new ButtonItem("countButton", "集計", "count"),
            new ButtonItem("printButton", "印刷", "print")
          })
        )
      )
    );
    
    panelItem=new FormItem(
      this,
      new Layouts.ColumnLayout(null,
        new HorizontalLayout(new Item[] {
          nodeItem, sumItem
        }, new int[] {
          30, 70
        }
        ),
        null
      )
    );
  }
    
  /**
   * Connects the tree's selection event to nodeSelection and starts with both buttons disabled.
   * The columns pull their text from summary only when asked, so the grid shows nothing until a
   * row count is set.
   */
  @Override
  protected void initialize() {
    // 分類選択
    categoryTree.addListener(NodeSelectPanel.NodeSelectEvent.class, this, "nodeSelection");
      
    // 集計
    countButton.setEnabled(false);
    printButton.setEnabled(false);
    
    // Every column dereferences summary, so it must exist before the grid renders any row.
    summary = new GoodsTreeSummary(session);
    
    sumGrid.setRowSelect(true);
    // All four columns read the same slot for a row; the three amount columns right-align the
    // formatted amounts of bodyPrice, taxPrice and carfare.
    sumGrid.setColumns(new GridControl.Column[] {
      new GridControl.Column("項目", null) {
        @Override
        protected String getText(int row) {
          return summary.getSlot(row).toIndentedString();
        }
      },
      new RightTextColumn("商品(別)", "123456789012345") {
        @Override
        protected String getText(int row) {
          return summary.getSlot(row).bodyPrice.toString();
        }
      },
      new RightTextColumn("税額", "1234567890123") {
        @Override
        protected String getText(int row) {
          return summary.getSlot(row).taxPrice.toString();
        }
      },
      new RightTextColumn("運賃(込)", "1234567890123") {
        @Override
        protected String getText(int row) {
          return summary.getSlot(row).carfare.toString();
        }
      }
    });
  }
  
  /**
   * Any selection change, including an empty one, first clears the warning and the grid and
   * disables both buttons, so totals from an earlier count can't be printed for a new selection.
   * setSource is called even for a null tree or an empty node array; only a non-empty selection
   * re-enables count.
   */
  @EventHandler public void nodeSelection(NodeSelectPanel.NodeSelectEvent e) {
    if (logger.isTraceEnabled()) logger.trace("nodeSelection " + e.nodes.length);
    warningLabel.setText("");
    countButton.setEnabled(false);
    printButton.setEnabled(false);
    sumGrid.setRowCount(0);
    
    summary.setSource(e.classTree, e.nodes);
    
    if (e.classTree == null || e.nodes.length == 0) {
      return;
    }

    countButton.setEnabled(true);
  }
  
  /**
   * If the progress run is aborted, the ProgressException is caught, the partial summary is reset,
   * and the grid and print button are cleared so nothing half-loaded is shown. On success, setting
   * the row count makes the columns fetch their text.
   */
  @EventHandler public void count(SelectionEvent e) {
    try {
      new ProgressDialog(getShell(), "在庫金額集計中", true).run(new Invoker.Callback<Object>() {

        @Override
        public Object execute(ProgressInfo info) {
          summary.load(info);
          return null;
        }

      });
    } catch (ProgressInfo.ProgressException ex) {
      MessageDialogs.showError((Control) getShell(), "中止しました");
      summary.reset();
      sumGrid.setRowCount(0);
      printButton.setEnabled(false);
      return;
    }
    // For a tree flagged ctr_duplicatable, the label warns that the totals are not correct, but
    // the totals are still shown and can be printed.
    if (summary.getTree().ctr_duplicatable) {
      warningLabel.setText("※重複可能分類です。集計値は正しくありません");
    }
    sumGrid.setRowCount(summary.size());
    printButton.setEnabled(true);
  }
    
  /**
   * Builds one print table from the same slots as the grid, so it depends on count having loaded
   * summary; the print button is enabled only in that state.
   */
  @EventHandler public void print(SelectionEvent event) {
    Table2 table = new Table2();
    
    table.setTitle("在庫金額集計表（" +summary.getTree().getName() + "）");
    // One shared width value keeps the three amount columns equal.
    int pl = 7;
    table.setColumns(new Column[] {
      new Column("項目", -100, 0), 
      new Column("商品", pl, 2),
      new Column("税額", pl, 2),
      new Column("運賃(込)", pl, 2)
    });
    // The header carries the totals description and, for a ctr_duplicatable tree, the same warning
    // the window label shows.
    table.addHeader(summary.describeTotals(), 3.0F, 2);
    if (summary.getTree().ctr_duplicatable) {
      table.addHeader("※重複可能分類です。集計値は正しくありません。", 3.0F, 2);
    }
    
    // One row per slot, with cells added in the order set in setColumns; a cell added or removed
    // here has to be matched there.
    for (int i = 0; i < summary.size(); i++) {
      GoodsTreeSummary.TreeSlot slot = summary.getSlot(i);
      Row row = table.addRow();
      row.addCell().setObject(slot.toIndentedString());
      row.addCell().setObject(slot.bodyPrice.toString());
      row.addCell().setObject(slot.taxPrice.toString());
      row.addCell().setObject(slot.carfare.toString());
    }

    PrintDialogs.printTables(getShell(), "在庫金額集計表", new Table2[] { table });
  }
  
  
}
