/*
 * Shows the current goods record beside the other goods in the same classification node, with
 * their sales figures in a CompareTable. The user picks a classification tree from a popup menu
 * and sets a display limit with a spinner. Either choice, or a record change through refresh, runs
 * updateNodes. updateNodes finds the record's node, labels it with its path and item count, and
 * hands CompareTable a window of at most the limit's number of IDs, centred on the record.
 */
package com.cm55.gs.swt.goods.compare;

import com.cm55.gs.bl.goodslist.TreeObtainers;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.menu.PopupMenu;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpinnerItem;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

/**
 * 商品分類比較を行う
 */
public class CompareGoodsPanel extends AbstractEditor<Goods> {

  /**
   * Window that hosts this panel as a goods editor titled "分類商品比較".
   */
  public static class Window2 extends GoodsPanel implements BaseDialog.ParamDialog {

    public Window2(Control parentControl) {
      super(parentControl, "分類商品比較", new CompareGoodsPanel());
    }
  }

  private static final Log log = LogFactory.getLog(CompareGoodsPanel.class);
  
  @Bound
  public Button treeButton;
  
  @Bound
  public Label2 treeLabel;
  
  @Bound
  public Label2 nodeLabel;
  
  @Bound
  public Spinner maxSpinner;
  
  protected CompareTable compareTable;
  
  /**
   * Filled once in initialize. The popup menu names and the index returned by its callback both
   * rely on this array's order.
   */
  protected ClassTree[] trees;
  
  protected ClassTree selectedTree;
  
  protected PopupMenu treeMenu;
  
  public CompareGoodsPanel() {
    super(Goods.class, false);
    addChildren(compareTable = new CompareTable());
    Item treeItem = new LabeledItem(null, "分類選択", 
      new Layouts.CompositeItemBuilder(
        new ButtonItem("treeButton", "選択", "treeSelection"),
        new LabelItem("treeLabel", ""),
        null
      )        
    );
    Item nodeItem = new LabeledItem(null, "選択項目、総数", new LabelItem("nodeLabel", ""));
    Item limitItem = new LabeledItem(null, "設定", new RowItems(new Item[] {new LabelItem(null, "最大表示数"), new SpinnerItem("maxSpinner", "maxSelection")}));
    Item controlItem = new Layouts.CompositeItemBuilder(null, new HorizontalLayout(new Item[] {treeItem, nodeItem}, new int[] {30, 70}), limitItem);
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        controlItem, 
        new LabeledItem(null, "", compareTable.getPanelItem()),
        null
    ));
  }
  
  
  @Override
  protected void initialize() {
    // trees must hold at least one tree, because the first one is selected by default.
    trees = TreeObtainers.createUniqueTreeObtainer(true).getTrees(session);
    selectedTree = trees[0];
    // The limit ranges from 5 to 100 and starts at 50, so updateNodes never builds a window
    // smaller than 5.
    maxSpinner.setMaximum(100);
    maxSpinner.setMinimum(5);
    maxSpinner.setSelection(50);
    treeLabel.setText(selectedTree.ctr_name);
  }
  
  @Override
  protected void refresh() {
    updateNodes();
  }
  
  @EventHandler
  public void treeSelection(SelectionEvent e) {
    // The menu is built once, on first use, and then reused, since trees does not change after
    // initialize.
    if (treeMenu == null) {
      String names[] = new Converter<ClassTree, String>(String.class) {
        @Override
        public String convert(ClassTree ct) {
          return ct.ctr_name;
        }
      }.toTypedArray(trees);
      treeMenu = new PopupMenu(getShell(), names);
    }
    treeMenu.show(treeButton, SWT.DOWN, new SelectionDialog.SelectionCallback<Integer>() {
      @Override
      public void accept(Integer index) {
        // The callback's index is used directly as an index into trees, which relies on the menu
        // names being built in trees order.
        selectedTree = trees[index];
        treeLabel.setText(selectedTree.ctr_name);
        updateNodes();
      }
    });
  }
  
  protected void updateNodes() {
    if (log.isTraceEnabled()) log.trace("treeSelected");
    // When there is no record, or the record is absent from or repeated in the selected tree, only
    // the label is cleared. compareTable keeps whatever it last showed.
    if (record == null) {
      nodeLabel.setText("");
      return;
    }
    
    ClassTree.Node nodes[] = selectedTree.findNodesByItemId(record.f_id);
    if (nodes.length != 1) {
      nodeLabel.setText("");
      return;
    }
    ClassTree.Node targetNode = nodes[0];
    nodeLabel.setText(targetNode.getFullPath("＞") + "　" + targetNode.getItemCount() + " 件");
    
    // 対象ツリー内に存在するIDを取得
    Long[] goodsIds = targetNode.getItemIds();
    if (log.isTraceEnabled()) log.trace("ids ... " + goodsIds.length);
    
    int max = maxSpinner.getSelection();
    // At or under the limit, all IDs are sent unchanged.
    if (goodsIds.length <= max) {
      compareTable.setIds(goodsIds, record.f_id);
    } else {
      Long newGoodsIds[] = new Long[max];
      int index;
      for (index = 0; index < goodsIds.length; index++) {
        if (goodsIds[index].equals(record.f_id)) break;
      } 
      // If the record is not among the node's IDs, the first max IDs are shown.
      if (index >= goodsIds.length) {
        System.arraycopy(goodsIds, 0, newGoodsIds, 0, max);
        compareTable.setIds(newGoodsIds, record.f_id);
        return;
      }
      // Otherwise the window is centred on the record and then clamped inside the array. With 120
      // IDs and max 50, a record at 10 gives 10 - 25 = -15, clamped to 0, copying 0..49. A record
      // at 100 gives 75, but 75 + 50 > 120, so the start becomes 70, copying 70..119.
      index = index - max / 2;
      index = Math.max(0, index);
      if (index + max > goodsIds.length) index = goodsIds.length - max;
      System.arraycopy(goodsIds, index, newGoodsIds, 0, max);
      compareTable.setIds(newGoodsIds, record.f_id);
    }
  }
  
  /**
   * Changing the limit recomputes the window for the current record.
   */
  @EventHandler
  public void maxSelection(SelectionEvent e) {
    updateNodes();
  }
}
