/*
 * Lets the user split a requested quantity across depot rows by entering an allocation for each
 * depot. setModel hands in a StockModel, sizes the grid and shows the model's describe() text in
 * the total label. Clicking an allocation cell opens a number dialog, stores the value in that
 * slot, repaints the row and refreshes the label. confirmModel accepts the model only when its
 * requested and allocated values are equal, and StockSpecifyDialog calls setModel for input and
 * confirmModel for output.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.StockModel;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.swt.dialog2.PriceInputDialog;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 在庫指定パネル
 */
public class StockSpecifyPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(StockSpecifyPanel.class);

  // 在庫リストを表示するためのグリッド。
  @Bound
  public Grid invGrid;
  
  // 合計を表示するラベル。
  @Bound
  public Label totalLabel;

  public StockSpecifyPanel() {
    // The null first entry leaves nothing above the grid; the spacer's name matches the @Bound
    // totalLabel field.
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
      null,
      new FieldItem("invGrid", Grid.class),
      new SpacerItem("totalLabel", "")));
  }

  @Override
  protected void initialize() {

    // Whole rows are selected; only the allocation column overrides onClick.
    invGrid.setRowSelect(true);
    invGrid.setColumns(new GridControl.Column[] {

      // デポ名
      new GridControl.Column("デポ", null) {
        @Override
        protected String getText(int row) {
          return stockModel.getSlot(row).getServer().dpt_name;
        }
      },

      // 在庫数
      new GridControl.RightTextColumn("在庫数", "1234567890") {
        @Override
        protected String getText(int row) {
          return stockModel.getSlot(row).getQuantity().toString();
        }
      },

      // 割当数
      new GridControl.RightTextColumn("割当数", "1234567890") {
        @Override
        protected String getText(int row) {
          return stockModel.getSlot(row).getAllocated().toString();
        }
        @Override
        protected void onClick(int row) {
          // A null or negative number leaves the slot as it was, while zero is accepted. The label
          // is refreshed after each change so describe() reflects the new allocation.
          Integer num = new PriceInputDialog(StockSpecifyPanel.this.getShell(), "割当数").open();
          if (num == null)
            return;
          if (num < 0)
            return;
          stockModel.getSlot(row).setAllocated(new GsQuantity(num));
          invalidateRow(row);
          totalLabel.setText(stockModel.describe());
        }
        @Override
        protected boolean isEditable(int row) {
          return true;
        }
      }
    });

  }
  
  // 在庫モデル  
  protected StockModel stockModel;
  
  /**
   * Must be called before the grid draws, since every column getter reads stockModel.
   */
  public void setModel(StockModel stockModel) {
    this.stockModel = stockModel;
    invGrid.setRowCount(stockModel.size());
    totalLabel.setText(stockModel.describe());
  }
  
  public StockModel confirmModel() {
    if (log.isTraceEnabled()) {
      log.trace(" " + stockModel.getRequested() + "," + stockModel.getAllocated());
    }
    // Compared with equals, so both values must match exactly, e.g. requested 5 with allocated 3
    // shows "5 個分を指定してください" and returns null.
    if (!stockModel.getRequested().equals(stockModel.getAllocated())) {
      MessageDialogs.showError(getShell(), stockModel.getRequested() + " 個分を指定してください");
      return null;
    }
    return stockModel;
  }
  
  private final void noOp() {}
  
  public static class StockSpecifyDialog extends BaseEditorDialog<StockSpecifyPanel, StockModel> {

    public StockSpecifyDialog(Control parentControl) {
      super(parentControl, "在庫指定", new StockSpecifyPanel());
    }

    @Override
    protected void setInput(StockModel model) {
      panel.setModel(model);
    }

    @Override
    protected StockModel getOutput() {
      return panel.confirmModel();
    }
    
  }
}
