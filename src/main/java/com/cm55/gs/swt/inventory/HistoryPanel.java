/*
 * Shows the inventory movement history of one goods record in a grid. `initialize` creates the
 * `InventoryModel` and defines columns whose `getText` callbacks read the model's slot for each
 * row on demand. `showRecord` loads the current goods into the model and sets the grid's row
 * count, so the model must be loaded before the grid asks for any cell text.
 */
package com.cm55.gs.swt.inventory;

import com.cm55.gs.bl.inventory.InventoryModel;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.Column;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 在庫推移
 *
 */
public class HistoryPanel extends AbstractEditor<Goods> {

  private static final Logger log = LoggerFactory.getLogger(HistoryPanel.class);

  /**
   * Created in `initialize` and reloaded by `showRecord`; every column callback reads row data
   * from it.
   */
  private InventoryModel inventoryModel;

  // =================================================================
  // HistoryPanel
  // =================================================================
  @Bound public Grid historyGrid;

  public HistoryPanel() {
    super(Goods.class, false);
    // The single field item's name matches the `@Bound` field `historyGrid`, which ties the grid
    // widget to that field.
    panelItem = new FormItem(this, new ColumnLayout(null, new FieldItem("historyGrid", Grid.class), null));
  }

  @Override
  protected void initialize() {

    // Depends on `session`, so it is built here rather than in the constructor.
    inventoryModel = new InventoryModel(session);


    historyGrid.setFocusOnEnter(true);
    historyGrid.setColumns(new Column[] {
        new GridControl.Column("日時", "1111/11/11 11:11:11 ") {
          @Override
          protected String getText(int row) {
            // The date and time are joined with one space into a single cell.
            Trace trace = inventoryModel.getSlot(row).getTrace();
            return trace.trc_date.toString() + " " + trace.trc_time.toString();
          }
        },
        // デポ
        new GridControl.Column("デポ", "123456789012345") {
          @Override
          protected String getText(int row) {
            return inventoryModel.getSlot(row).record.getDepot().dpt_name;
          }
        },
        // デポフロー
        new GridControl.RightTextColumn("ﾃﾞﾎﾟﾌﾛｰ", "123456789") {
          @Override
          protected String getText(int row) {
            return inventoryModel.getSlot(row).record.iuf_depot_flow.toString();
          }
        },
        // 総数フロー
        new GridControl.RightTextColumn("総数ﾌﾛｰ", "123456789") {
          @Override
          protected String getText(int row) {
            return inventoryModel.getSlot(row).record.iuf_total_flow.toString();
          }
        },
        new GridControl.Column("", null) {
          @Override
          protected String getText(int row) {
            return "";
          }
        }
    });
  }


  @Override
  protected void showRecord() {

    // A null record clears the grid without touching the model.
    if (record == null) {
      historyGrid.setRowCount(0);
    } else {

      // The load must come before `setRowCount`, because the grid then requests text for rows 0 to
      // `size()-1` from the freshly loaded slots.
      inventoryModel.loadGoods(record);
      historyGrid.setRowCount(inventoryModel.size());

    }
  }


}
