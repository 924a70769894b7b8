/*
 * Lists the stocktake history of one Goods record and opens the full stocktake for a chosen entry.
 * showRecord builds a StocktakeHistoryList from the record and sizes the grid to it. The grid
 * columns defined in initialize then read each row's entry from that list: staff name, timestamp,
 * depot, location, quantity and stocktake name. showStocktake takes the selected row's stocktake
 * and opens it in StocktakeDataPanel's dialog with the same session.
 */
package com.cm55.gs.swt.stocktake;

import com.cm55.gs.bl.history.StocktakeHistoryList;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.stocktake.Stocktake;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.EventHandler;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

public class StocktakeHistoryPanel extends AbstractEditor<Goods> {

  private static final Log log = LogFactory.getLog(StocktakeHistoryPanel.class);

  @Bound
  public Grid historyGrid;
  /**
   * Rebuilt on each showRecord with a non-null record; it is null until then, and the zero row
   * count keeps the columns from reading it.
   */
  protected StocktakeHistoryList goodsInfoList;

  public StocktakeHistoryPanel() {
    super(Goods.class, false);
    panelItem = new FormItem(this, new LabeledItem(null, "棚卸履歴", new Layouts.ColumnLayout(null,
        new FieldItem("historyGrid", Grid.class),
        new ActionItem(new ButtonItem(null, "棚卸表示", "showStocktake")))));
  }

  @Override
  protected void initialize() {
    historyGrid.setColumns(new Column[] {
        new Column("担当者", null) {
          @Override
          protected String getText(int rowIndex) {
            return goodsInfoList.get(rowIndex).data.getTrace().getStaff().getName();
          }
        },
        new Column("調査日時", "1111/11/11 11:11:11*") {
          @Override
          protected String getText(int rowIndex) {
            return goodsInfoList.get(rowIndex).data.std_timestamp.toString();
          }
        },
        new NumberColumn("デポ", "1234") {
          @Override
          protected Number getNumber(int rowIndex) {
            return goodsInfoList.get(rowIndex).data.std_depot_no;
          }
        },
        new RightTextColumn("ロケ", "12345") {
          @Override
          protected String getText(int rowIndex) {
            // Location number 0 is shown as "---" instead of a number.
            int locNo = goodsInfoList.get(rowIndex).data.std_loc_no;
            if (locNo != 0) {
              return "" + locNo;
            }
            return "---";
          }
        },
        new RightTextColumn("数量", "1234567890") {
          @Override
          protected String getText(int rowIndex) {
            // The quantity is formatted using the current goods record's gds_frac_quantity, so it
            // relies on record being set whenever rows exist.
            return goodsInfoList.get(rowIndex).data.std_quantity
                .toString((record).gds_frac_quantity);
          }
        },
        new Column("棚卸名称", null) {
          @Override
          protected String getText(int rowIndex) {
            return goodsInfoList.get(rowIndex).data.getAction().getAction().stt_name;
          }
        }
    });
    historyGrid.setRowSelect(true);
  }

  @Override
  protected void showRecord() {
    // With no goods record the grid is emptied and the previous history list is left in place but
    // unreachable.
    if (record == null) {
      historyGrid.setRowCount(0);
      return;
    }
    goodsInfoList = new StocktakeHistoryList(record);
    historyGrid.setRowCount(goodsInfoList.size());
  }

  @EventHandler
  public void showStocktake(SelectionEvent event) {

    int row = historyGrid.getSelectedRow();
    // A negative row means nothing is selected, so the button does nothing.
    if (row < 0) {
      return;
    }
    Stocktake stocktake = goodsInfoList.get(row).data.getAction().getAction();

    new StocktakeDataPanel.StocktakeDataItem(getShell()).open(session, stocktake);

  }

  /**
   * Goods-parameterised dialog wrapper that hosts this panel under the title 棚卸履歴.
   */
  public static class StocktakeHistoryItem extends GoodsPanel implements BaseDialog.ParamDialog {

    public StocktakeHistoryItem(Control parent) {
      super(parent, "棚卸履歴", new StocktakeHistoryPanel());
    }
  }
}
