/*
 * Shows a goods item's stock history as a grid, one row per StockHistory entry. AbstractEditor
 * supplies the Goods record, and showRecord builds a StockHistory from it, sets the row count and
 * selects the last row. Column callbacks read stockList by row index. Null quantities show as
 * blank, and the type column of MarkedEntry rows uses the highlight color. StockMoveWindow hosts
 * the panel in a GoodsPanel dialog.
 */
package com.cm55.gs.swt.goods;

import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.gs.bl.goodslist.StockHistory;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.goods.common.GoodsPanel;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

/**
 * 在庫遷移画面。
 */
public class StockMovePanel extends AbstractEditor<Goods> {
  private static final Logger log = LoggerFactory.getLogger(StockMovePanel.class);

  /**
   * Replaced on every showRecord; the cell callbacks read it by row index.
   */
  private StockHistory stockList;

  @Bound
  public Grid moveGrid;

  /**
   * Shared by all five quantity columns as their second constructor argument.
   */
  private static final String columnSample = "123456789";

  public StockMovePanel() {
    super(Goods.class, false);

    panelItem = new FormItem(this, 
      new LabeledItem(null, "在庫遷移", 
        new FieldItem("moveGrid", Grid.class)
      )
    );
  }

  /**
   * Null quantities, such as an entry with no incoming stock, are shown as an empty cell rather
   * than text.
   */
  private String formatQuantity(GsQuantity qty) {
    if (qty == null) return "";
    return qty.toString();
  }

  /**
   * 在庫リスト(日時,種類,全体在庫,入庫,移動,出庫,その他,説明)
   */
  @Override
  protected void initialize() {
    moveGrid.setRowSelect(true);
    moveGrid.setColumns(new GridControl.Column[] {
        new TextColumn("日時", "1111/11/11 00:00:00 ") {
          @Override
          protected String getText(int row) {
            return stockList.get(row).getTime().toString();
          }
        },
        new TextColumn("種類", "種類種類種類") {
          @Override
          protected String getText(int row) {
            return stockList.get(row).getLabel();
          }          
          @Override
          protected Color getForeground(int row) {
            // Only MarkedEntry rows get the highlight color; returning null leaves other rows with
            // the default foreground.
            if (stockList.get(row) instanceof StockHistory.MarkedEntry) {
              return Colors.HIGHLIGHT;
            } else return null;
          }
        },     
        new RightTextColumn("全体在庫", columnSample) {
          @Override
          protected String getText(int row) {
            return formatQuantity(stockList.get(row).getTotal());
          }          
        },
        new RightTextColumn("入庫", columnSample) {
          @Override
          protected String getText(int row) {
            return formatQuantity(stockList.get(row).getIncoming());
          }          
        },
        new RightTextColumn("移動", columnSample) {
          @Override
          protected String getText(int row) {
            return formatQuantity(stockList.get(row).getMoved());
          }          
        },
        new RightTextColumn("出庫", columnSample) {
          @Override
          protected String getText(int row) {
            return formatQuantity(stockList.get(row).getOutgoing());
          }          
        },
        new RightTextColumn("その他", columnSample) {
          @Override
          protected String getText(int row) {
            return formatQuantity(stockList.get(row).getOther());
          }          
        },
        new TextColumn("説明", null) {
          @Override
          protected String getText(int row) {
            return stockList.get(row).getDescription();
          }          
        }
    });
  }
  
  @Override
  protected void showRecord() {

    // The history is built before the row count is raised, because the cell callbacks read it.
    stockList  = new StockHistory(record);
    moveGrid.setRowCount(stockList.size());
    // Selects the last row, the final entry. With an empty history this passes -1 as the row.
    moveGrid.setSelection(stockList.size()-1, 0);
    
  }  
  /**
   * Dialog titled "在庫遷移" that hosts a new StockMovePanel.
   */
  public static class StockMoveWindow extends GoodsPanel 
  implements BaseDialog.ParamDialog {

    public StockMoveWindow(Control parentControl) {
      super(parentControl, "在庫遷移", new StockMovePanel());
    }
    
  }
 
}
