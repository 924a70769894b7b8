/*
 * Shows the incoming records for one Goods record in a grid, with columns for date and time,
 * terminal, staff, supplier, order serial, delivery serial, a suspended mark and quantity.
 * initialize builds the IncomingHistoryLogic from the session, and every column reads its row's
 * entry from that logic by index. refresh hands the current record to the logic and resets the
 * grid, so refresh depends on initialize having run first. The max spinner changes the logic's
 * limit and resets the grid the same way. Selecting a row enables the detail button, which opens
 * the incoming list window for that row's incoming group.
 */
package com.cm55.gs.swt.goods;

import com.cm55.gs.bl.goodslist.IncomingHistoryLogic;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.SuppOrderGoods;
import com.cm55.gs.db.supplier.SupplierBuyingGoods;
import com.cm55.gs.db.supplier.SupplierIncoming;
import com.cm55.gs.db.supplier.SupplierIncomingGroup;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.supplier.incoming.IncomingListPanel2.IncomingListWindow;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridEvents;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.SpinnerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;

public class GoodsIncomingHistory extends AbstractEditor<Goods> {
  
  private static final Log log = LogFactory.getLog(GoodsIncomingHistory.class);

  public GoodsIncomingHistory() {
    super(Goods.class, false);
    Item maxItem = new ItemGroup(new Item[] {
        new LabelItem(null, "最大表示数："),
        new SpinnerItem("maxSpinner", "maxChanged")});
    panelItem = new FormItem(this, new LabeledItem(null, "入荷履歴",
        new Layouts.ColumnLayout(null,
            new FieldItem("listGrid", Grid.class),
            new Layouts.CompositeItemBuilder(new ButtonItem("detailButton", "詳細表示", "showDetail"), null,
                new ItemContainer.ActionItem(maxItem)))));
  }
  
  /**
   * Created in initialize and read by every column's getText, reset and showDetail. The grid shows
   * whatever goods and max limit the logic currently holds.
   */
  protected IncomingHistoryLogic historyLogic;

  @Bound public com.cm55.grid.Grid listGrid;

  @Bound public Button detailButton;

  @Bound public Spinner maxSpinner;

  
  @Override protected void initialize() {
    
    this.historyLogic = new IncomingHistoryLogic(session);
    
    // Cells are produced on demand by row index, and each getText call fetches the entry from
    // historyLogic again.
    listGrid.setColumns(new Column[] {

      new Column("日時", "1111/11/11 11:11:11*") {
        @Override protected String getText(int row) {
          Trace trace = historyLogic.getEntry(row).getTrace();
          // Trace date and time are joined with a single space.
          return trace.trc_date.toString() + " " + trace.trc_time.toString();
        }
      },

      new Column("端末", "端末端末端末") {
         @Override protected String getText(int row) {
           return historyLogic.getEntry(row).getTrace().getTerminal().trm_name;  
         }
      },
        
      new Column("スタッフ", null) {
        @Override protected String getText(int row) {
          return historyLogic.getEntry(row).getTrace().getStaff().getName();
        }
     },
        
      new Column("仕入先", null) {
        @Override protected String getText(int row) {
          return historyLogic.getEntry(row).getIncoming().getSupplier().getName();
        }
      },

      new RightTextColumn("発注番号", "1234567890") {
        @Override protected String getText(int row) {
          // An incoming record with no linked order goods shows "----"; otherwise the cell shows
          // the order group's sgr_serial.
          SuppOrderGoods orderGoods = historyLogic.getEntry(row).getIncoming().getOrderGoods();
          if (orderGoods == null) return "----";
          return "" + orderGoods.getOrderGroup().sgr_serial;
        }
      },

      new RightTextColumn("納品番号", "1234567890") {
        @Override protected String getText(int row) {
          // This works like the order column: without buying goods it shows "----", otherwise the
          // buying group's sbp_serial.
          SupplierBuyingGoods buyingGoods = historyLogic.getEntry(row).getIncoming().getBuyingGoods();
          if (buyingGoods == null) return "----";
          return "" + buyingGoods.getBuyingGroup().sbp_serial;
        }
      },

      new TextColumn("保留", "保留*") {
        @Override protected String getText(int row) {
          // A suspended incoming record shows a circle mark; any other record shows an empty cell.
          return historyLogic.getEntry(row).getIncoming().sin_suspended ? "○" : "";
        }
      },

      new RightTextColumn("個数", "1234567890") {
        @Override protected String getText(int row) {
          SupplierIncoming rec = historyLogic.getEntry(row).getIncoming();
          // The quantity is formatted by passing the goods' gds_frac_quantity setting to toString.
          return rec.sin_quantity.toString(rec.getGoods().gds_frac_quantity);
        }
      }

    });
    
    listGrid.addListener(GridEvents.GridSelectionEvent.class, this, "listSelection");
    
    // The spinner allows 1 to 100 and starts at the logic's current max, so the control and the
    // logic agree before any change.
    maxSpinner.setMaximum(100);
    maxSpinner.setMinimum(1);
    maxSpinner.setSelection(historyLogic.getMax());
  }
  
  @Override protected void refresh() {
    // The logic is pointed at the edited record before reset reads its count.
    historyLogic.setGoods(record);
    listGrid.setRowSelect(true);
    reset();
  }
  
  @EventHandler public void maxChanged(SelectionEvent e) {
    // The new limit must be set before reset, so the row count reflects it.
    historyLogic.setMax(maxSpinner.getSelection());
    reset();
  }
  
  /**
   * Sets the row count and selects the last row in column 0. For example, 5 entries select row 4.
   * With no entries, the row passed is -1.
   */
  protected void reset() {
    listGrid.setRowCount(historyLogic.count());
    listGrid.setSelection(historyLogic.count() -1, 0);
  }
  
  @EventHandler public void listSelection(GridEvents.GridSelectionEvent e) {
    // The detail button is usable only while a real row (row >= 0) is selected.
    detailButton.setEnabled(e.row >= 0);
  }
  
  @EventHandler public void showDetail(SelectionEvent e) {
    // The selection is checked again here, because the row can be lost after the button was
    // enabled.
    int row = listGrid.getSelectedRow();
    if (row < 0) return;
    SupplierIncomingGroup group = historyLogic.getEntry(row).getIncoming().getGroup();
    // Opens the incoming list for the group that holds the selected incoming record, with goods
    // selection skipped, since the goods is already known.
    new IncomingListWindow(getShell(), false)
    .setSkipGoodsSelect(true)
    .open(session, group);
  }

  /**
   * Dialog form that wraps a fresh editor in a GoodsPanel titled "incoming history".
   */
  public static class IncomingHistoryDialog extends GoodsPanel implements BaseDialog.ParamDialog {

    public IncomingHistoryDialog(Control parentControl) {
      super(parentControl, "入荷履歴", new GoodsIncomingHistory());
    }

  }

  /**
   * The same editor placed in an EditorDialog under the title "incoming inspection history".
   */
  public static class InspectionHistoryDialog extends EditorDialog<Goods> {

    public InspectionHistoryDialog(Control parentControl) {
      super(parentControl, "入荷検品履歴",  new GoodsIncomingHistory());
    }
    
  }
  
}
