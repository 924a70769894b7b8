/*
 * Shows how a supplier deduction breaks down into price differences. showDeduction writes the
 * deduction amount to the top label, loads the deduction's difference records into a one-column
 * grid, and puts their sum in the bottom label. The grid column reads the differences array by row
 * index, so that array and the grid's row count are set together.
 */
package com.cm55.gs.swt.supplier.buying;

import com.cm55.grid.FieldItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.Grid;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.supplier.SupplierDeduction;
import com.cm55.gs.db.supplier.SupplierPriceDiffTable;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import java.awt.Label;

/**
 * 値引差異情報を表示する。
 */
public class BuyingDiffPanel extends BasePanel {

    private static final Logger log = LoggerFactory.getLogger(BuyingDiffPanel.class);

    @Bound public Label deductionLabel;
    @Bound public Grid diffGrid;
    @Bound public Label diffTotalLabel;
    
    protected SupplierDeduction deduction;
    protected SupplierPriceDiffTable[] differences;
    
    public BuyingDiffPanel() {
        panelItem = new FormItem(this, new Layouts.ColumnLayout(
                new SpacerItem("deductionLabel", ""),
                new FieldItem("diffGrid", Grid.class),
                new SpacerItem("diffTotalLabel", "")));
    }
        
        
    @Override
    protected void initialize() {
        diffGrid.setFocusOnEnter(true);
        // Each grid row shows the difference stored at the same index of the differences array.
        diffGrid.setColumns(new Column[] {
            new RightTextColumn("金額", "01234567890") {
                @Override
                protected String getText(int row) {
                    return differences[row].spd_difference.toString();
                }        
            }
        });
    }

    private final void doNothing() {}
    
    /**
     * 値引に関する差異情報を表示する。
     */
    public void showDeduction(SupplierDeduction target) {

        deduction = target;
        
        // Cleared first so that a previous total does not remain when there is no deduction or no
        // difference.
        diffTotalLabel.setText("");
                
        if (target == null) {
            deductionLabel.setText("値引きなし");
            diffGrid.setRowCount(0);
        } else {
            deductionLabel.setText("値引額：" + target.sdd_deduction.toString());
            differences = target.findDiffs();
            // The row count comes from the same array the column reads, which keeps the rows and
            // the data in step.
            diffGrid.setRowCount(differences.length);
            if (differences.length > 0) {
                // Sums the differences with money addition starting from zero, so differences of
                // 100 and -30 give 70. When there are no differences the total label stays empty.
                GsMoney total = GsMoney.ZERO;
                for (SupplierPriceDiffTable diff: differences) {
                    total = total.add(diff.spd_difference.toMoney());
                }
                diffTotalLabel.setText("仕入異常値合計：" + total.toString());
            }   
        }
    }
    
}
