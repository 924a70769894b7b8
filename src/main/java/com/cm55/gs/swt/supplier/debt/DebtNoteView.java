/*
 * Read-only view of a stored debt note with a goods grid, a deduction grid and a summary line.
 * loadDebtNote wraps the DebtNote in a DebtNoteDetail, shows its description, selects the radio
 * button matching the detail's sort order and sets both grids' row counts. The columns defined in
 * initialize read every cell on demand from that detail by row index, so supplierDebt must be
 * loaded before either grid has rows. sortChanged changes the detail's sort order and sets the
 * goods row count again.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridItem;
import com.cm55.grid.Grid;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.SingleItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.supplier.DebtNoteDetail;
import com.cm55.gs.db.supplier.debt.DebtNote;
import com.cm55.gs.db.supplier.BuyingGroup.SortType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 購入請求書。
 */
public class DebtNoteView extends BasePanel {

  private static final Logger LOG = LoggerFactory.getLogger(DebtNoteView.class);
  
  /**
   * Error-dialog wrapper whose setInput passes the note to loadDebtNote; the window offers the
   * view only, with no output of its own.
   */
  public static class DebtNoteWindow extends BasePanel.BaseErrorDialog<DebtNoteView, DebtNote>{
    public DebtNoteWindow(Control parent) {
      super(parent, "仕入先請求書", new DebtNoteView());
      
    }
    @Override
    public void setInput(DebtNote input) {
      panel.loadDebtNote(input);
    }
  }
  
  /** 総額のラベル */
  @Bound public Label summaryLabel;
  
  /** ソート順のラジオボタン群 */
  @Bound public RadioGroup sortRadios;
  
  /** 商品のグリッド */
  @Bound public Grid goodsGrid;

  /** 値引のグリッド */
  @Bound public Grid deductionGrid;

  /** 購入に基づく請求書 */
  private DebtNoteDetail supplierDebt;

  public DebtNoteView() {
    super();

    // 総額領域
    {
      // The spacer bound to summaryLabel receives the note's description in loadDebtNote.
      Item summary = new LabeledItem(null, "", 
        new SpacerItem("summaryLabel", ""));
   
      // Radio options come from SortType.descriptions and call sortChanged; their position is
      // later mapped back through SortType.values(), so both must share one order.
      Item upper = new LabeledItem(null, "商品一覧", 
        new Layouts.ColumnLayout(
          new SingleItem(
              new RadioOptions("sortRadios", SortType.descriptions, "sortChanged")
          ),
          new FieldItem("goodsGrid", Grid.class),
          null
        )
      );
      Item bottom = new LabeledItem(null, "値引一覧",
        new FieldItem("deductionGrid", Grid.class)
      );
      
      new Layouts.CompositeItemBuilder(null, null, 
        new ButtonItem(null, "印刷", "print") 
      );
      // Summary on top, then a grid giving weights 80 to the goods list and 20 to the deduction
      // list.
      panelItem = new FormItem(this,
        new Layouts.ColumnLayout(
          summary,
          new GridItem(
            new Item[] {
              upper,
              bottom
            },
            new int[] {80, 20}
          ), 
          null
        )
      );
    }
  }

  @Override
  protected void initialize() {

    // 商品グリッド
    {
      goodsGrid.setRowSelect(true);
      // Each goods column calls getGoodsRow(row) and reads either the purchase record, the
      // purchased goods line or the debt goods line of that row.
      goodsGrid.setColumns(new Column[] {
        // No
        new NumberColumn("仕入No.", "123456789") {
          @Override
          protected Number getNumber(int row) { return supplierDebt.getGoodsRow(row).getPurchase().sbp_serial; }
        },
        // 納品番号
        new RightTextColumn("納品No.", "1234567890") {
          @Override
          protected String getText(int row) { return supplierDebt.getGoodsRow(row).getPurchase().sbp_delivery_number; }
        },
        // 納品日
        new Column("納品日", "1111/11/11*") {
          @Override
          protected String getText(int row) {
            return supplierDebt.getGoodsRow(row).getPurchase().sbp_delivery_date.toString();
          }
        },
        // 計上日
        new Column("計上日", "1111/11/11*") {
          @Override
          protected String getText(int row) {
            return supplierDebt.getGoodsRow(row).getPurchase().sbp_charged_date.toString();
          }
        },
        // 商品名
        new Column("商品", null) {
          @Override
          protected String getText(int row) {
            return supplierDebt.getGoodsRow(row).getGoods().getDisplayName();
          }
        },
        // 仕入単価
        new RightTextColumn("仕入単価", "12345678901234") {
          @Override
          protected String getText(int row) {
            return supplierDebt.getGoodsRow(row).getGoods().sbg_unit_price.toString();
          }
        }, // 仕入数
        new RightTextColumn("仕入数", "12345678901234") {
          @Override
          protected String getText(int row) {
            return supplierDebt.getGoodsRow(row).getGoods().sbg_quantity.toString();
          }
        }, // 請求数
        new RightTextColumn("請求数", "12345678901234") {
          @Override
          protected String getText(int row) {
            // The charged quantity comes from the debt goods record, while the column before it
            // shows the purchased quantity from the goods record, so the two can differ.
            return supplierDebt.getGoodsRow(row).getDebtGoods().sdg_quantity.toString();
          }
        }
      });
    }

    // 値引グリッド
    {
      deductionGrid.setRowSelect(true);
      // An amount column plus an empty column with no sample text.
      deductionGrid.setColumns(new Column[] {
        // 値引額
        new Column("値引額", "1234567890123") {
          @Override
          protected String getText(int row) {
            return supplierDebt.getDeductionRow(row).getDeduction().sdd_deduction.toString();
          }
        }, // 空の列
        new Column("", null) {
          @Override
          protected String getText(int row) {
            return "";
          }
        }
      });
    }
  }

  public void loadDebtNote(DebtNote debtNote) {
    // Each load builds a new detail and replaces the previous one, so the grid cells read from the
    // new note after this line.
    supplierDebt = new DebtNoteDetail(debtNote);
    //合計金額
    summaryLabel.setText(debtNote.describe());
    //ソートラジオボタン
    sortRadios.select(supplierDebt.getSortOrder().ordinal());
    //商品行数
    goodsGrid.setRowCount(supplierDebt.getGoodsRowCount());
    //値引行数
    deductionGrid.setRowCount(supplierDebt.getDeductionCount());
  }
  
  @EventHandler
  public void sortChanged(SelectionEvent e) {
    // The selected radio index is used as a SortType ordinal; for example index 1 picks
    // SortType.values()[1], and the goods row count is then set again from the detail.
    supplierDebt.setSortOrder(SortType.values()[sortRadios.getSelectionIndex()]);
    goodsGrid.setRowCount(supplierDebt.getGoodsRowCount());
  }

  
  
  @EventHandler
  public void print(SelectionEvent e) {
  }
}
