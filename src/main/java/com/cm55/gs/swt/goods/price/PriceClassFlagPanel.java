/*
 * Shows one grid row per price class in a PriceClassTable, with toggle columns for tax-excluded
 * (別) and tax-included (込). Clicking a toggle cell flips that flag in the table and repaints only
 * that row, so the grid always reads its state from the model. Columns are set up in initialize,
 * and setModel sets the row count from the table size, so the columns must exist before the model
 * is given.
 */
package com.cm55.gs.swt.goods.price;

import com.cm55.gs.bl.goodslist.PriceClassTable;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class PriceClassFlagPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(PriceClassFlagPanel.class);

  @Bound
  public Grid classGrid;

  private PriceClassTable classModel;

  public PriceClassFlagPanel() {
    panelItem = new FormItem(this, new FieldItem("classGrid", Grid.class));
  }

  @Override
  protected void initialize() {
    // The whole row is selected rather than a single cell.
    classGrid.setRowSelect(true);
    classGrid.setColumns(new Column[] {
      new Column("価格種類", null) {
        @Override
        protected String getText(int row) {
          return classModel.getName(row);
        }
      },
      new TextColumn("別", "別　") {
        @Override
        protected String getText(int row) {
          // "○" marks a selected flag, and a blank cell marks a cleared one.
          return (classModel.isSelected(row) ? "○" : "");
        }
        @Override
        protected void onClick(int row) {
          // Reads the current flag, stores its opposite, then repaints the row so that the mark
          // follows the model.
          boolean value = classModel.isSelected(row);
          classModel.setSelected(row, !value);
          invalidateRow(row);
        }
      },
      new TextColumn("込", "込　") {
        @Override
        protected String getText(int row) {
          return (classModel.isTaxIncluded(row) ? "○" : "");
        }
        @Override
        protected void onClick(int row) {
          boolean value = classModel.isTaxIncluded(row);
          classModel.setTaxIncluded(row, !value);
          invalidateRow(row);
        }
      }
    });
  }

  /**
   * The row count comes from the table size; cell text is read from the model only when the grid
   * draws.
   */
  public void setModel(PriceClassTable classModel) {
    this.classModel = classModel;
    classGrid.setRowCount(classModel.size());
  }
}
