/*
 * Lists the purchase history of the current goods record in a grid, up to a row limit set with a
 * spinner. The PurchaseHistoryList in slots is shared with the OrderStatusColumn and
 * BuyingQuantityColumn classes, which read it through this panel. refresh passes the record to the
 * list and resizes the grid, and selecting a row enables a button that opens a read-only view of
 * that row's buying group. initialize must run first, because it creates slots and applies the row
 * limit.
 */
package com.cm55.gs.swt.goods.panel;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.goodslist.PurchaseHistoryList;
import com.cm55.gs.bl.supplier.AbstractBuyingGroup;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.db.supplier.BuyingGroup.GroupKind;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.supplier.buying.BuyingGoodsTable;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class PurchaseHistoryPanel extends AbstractEditor<Goods> {

  private static final Logger log = LoggerFactory.getLogger(PurchaseHistoryPanel.class);

  
  /** 仕入履歴リスト */
  protected PurchaseHistoryList slots;

  /**
   * Static, so the limit is shared by every instance of this panel: a change in one tab is the
   * starting value for panels initialized later.
   */
  private static int maxRows = 10;
  
  public PurchaseHistoryPanel() {
    super(Goods.class, false); 
    
    // The label and spinner are grouped so they sit together in the action area under the grid.
    Item spacer = new LabelItem(null, "最大表示数：");
    Item spinner = new SpinnerItem("maxSpinner", "maxChanged");
    Item spinnerGroup = new ItemGroup(new Item[] { spacer, spinner });
    
    panelItem = new FormItem(this, 
        new LabeledItem(null, "仕入履歴",
            new Layouts.ColumnLayout(null,
                new FieldItem("listGrid", Grid.class),
                new Layouts.CompositeItemBuilder(
                    new ButtonItem("detailButton", "詳細表示", "showDetail"),
                    null,
                    new ActionItem(spinnerGroup)
                )
            )
        )
    );
  }
  
  @Bound public Grid listGrid;

  @Bound public Button detailButton;

  @Bound public Spinner maxSpinner;
  
  @Override protected void initialize() {
    // Must exist before the grid asks for any text, since every column, including the two separate
    // column classes, reads rows from it.
    slots = new PurchaseHistoryList(session);
    
    listGrid.setColumns(
      new Column[] {
        new OrderStatusColumn(this, "種類", "＊＊＊＊＊＊"),
        new Column("仕入先", null) {
          @Override protected String getText(int row) {
            return slots.getSlot(row).getSupplier().getName();
          }
        },
        new Column("納品日", "1111/11/11*") {
          @Override protected String getText(int row) {
            // 日付出力
            return slots.getSlot(row).getBuyingGroup().sbp_delivery_date.toString();
          }
        },
        new Column("処理日時", "1111/11/11 11:11:11*") {
          @Override protected String getText(int row) {
            Trace trace = slots.getSlot(row).getTrace();
            return trace.trc_date.toString() + " " + trace.trc_time.toString();
          }
        },
        new Column("端末", "端末端末端末") {
          @Override protected String getText(int row) {
            Trace trace = slots.getSlot(row).getTrace();
            return trace.getTerminal().trm_name;
          }
        },
        new Column("スタッフ", null) {
          @Override protected String getText(int row) {
            Trace trace = slots.getSlot(row).getTrace();
            return trace.getStaff().getName();
          }
        },
        new RightTextColumn("仕入単価", "12345678901234") {
          @Override protected String getText(int row) {
            SupplierBuyingGoods sbg = slots.getSlot(row).getBuyingGoods();
            BuyingGroup group = sbg.getBuyingGroup();
            // Each-deduction rows show their unit price in parentheses, matching how
            // BuyingQuantityColumn negates their quantity.
            if (group.getBuyingType() == GroupKind.EACH_DEDUCTION) return "(" + sbg.sbg_unit_price.toString() + ")"; 
            return sbg.sbg_unit_price.toString();
          }
        },
        
        new BuyingQuantityColumn(this, "仕入個数", "1234567890")
      }
    );
    listGrid.addListener(GridSelectionEvent.class, this, "listSelection");
    
    // The spinner allows 1 to 100 rows and starts at the shared limit, and the list gets the same
    // limit so the two agree from the start.
    maxSpinner.setMaximum(100);
    maxSpinner.setMinimum(1);
    maxSpinner.setSelection(maxRows);
    slots.setMaxCount(maxRows);
    
  }

  @Override protected void refresh() {
    // The record is passed to the list unchanged each time the editor refreshes, then the grid is
    // resized from it.
    slots.setGoods(record);
    listGrid.setRowSelect(true);
    reset();
  }
  
  /** 表示数が変更された */
  @EventHandler public void maxChanged(SelectionEvent e) {
    // Updates the shared static limit as well as this panel's list before the grid is resized.
    maxRows = maxSpinner.getSelection();
    slots.setMaxCount(maxRows);
    reset();
  }
  
  /** スロットリストを再読み込みする */
  protected void reset() {
    // Only resizes the grid and selects the last row, such as row 9 of 10; the row count comes
    // from slots.getCount after setGoods or setMaxCount.
    listGrid.setRowCount(slots.getCount());
    listGrid.setSelection(slots.getCount()-1, 0);
  }
  
  /** 詳細選択 */
  @EventHandler public void listSelection(GridSelectionEvent e) {
    // The detail button is enabled only while a row is selected.
    detailButton.setEnabled(e.row >= 0);
  }
  
  @EventHandler public void showDetail(SelectionEvent e) {
    int index = listGrid.getSelectedRow();
    if (index < 0) return;
    // The selected row's buying group is wrapped as an existing group and opened in the view
    // dialog.
    AbstractBuyingGroup input = new AbstractBuyingGroup.ExistingBuyingGroup(slots.getSlot(index).getBuyingGroup());
    new BuyingGoodsTable.ViewDialog(getShell()).open(session, input);
  }

  /**
   * Tab variant that also implements BaseDialog.ParamDialog.
   */
  public static class PurchaseHistoryTab extends GoodsPanel implements BaseDialog.ParamDialog {
    
    public PurchaseHistoryTab(Control parent) {
      super(parent, "仕入履歴", new PurchaseHistoryPanel());
    }

  }

  /**
   * Same panel and title as PurchaseHistoryTab, but without the ParamDialog interface.
   */
  public static class PurchaseHistoryDialogTab extends GoodsPanel {
    public PurchaseHistoryDialogTab(Control parent) {
      super(parent, "仕入履歴", new PurchaseHistoryPanel());
    }
  }
 
}
