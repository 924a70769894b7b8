/*
 * Shows a DebtModel's deduction slots in a grid with a per-row apply toggle, two buttons that turn
 * every deduction mark on or off, and a label with the deduction total. Grid rows are read from
 * the model by index, and the row count is set only in setModel, so the grid shows no rows before
 * that call. Selecting a row pushes its buying group into the session's BuyingGroup store, and
 * selection changes from that store move the grid highlight back to the matching row. Model
 * TotalChanged, SortChanged and DeductionChanged events refresh the label or redraw the grid.
 */
package com.cm55.gs.swt.supplier.debt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.GridControl.TextColumn;
import com.cm55.grid.GridEvents.GridSelectionEvent;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.Layouts.CompositeItemBuilder;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.gs.bl.supplier.DebtModel;
import com.cm55.gs.bl.supplier.DebtModel.DeductionSlot;
import com.cm55.gs.db.supplier.BuyingGroup;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;

public class DebtDeductionPanel extends BasePanel {
  
  /**
   * ロガー。
   */
  private static final Logger logger = LoggerFactory.getLogger(DebtDeductionPanel.class);

  /**
   * 背景となるモデル
   */
  private DebtModel model;

  /**
   * The name must match the "deductionGrid" FieldItem in the constructor's layout.
   */
  @Bound
  public Grid deductionGrid;

  @Bound
  public Label2 deductionTotalLabel;  

  /**
   * コンストラクタ
   */
  public DebtDeductionPanel() {
    // The third argument of each ButtonItem names the handler method as a string, so renaming
    // markAllDeductions or unmarkAllDeductions breaks the button.
    panelItem = new FormItem(this,
      new ColumnLayout(
        null,
        new FieldItem("deductionGrid", Grid.class),
        new CompositeItemBuilder(new ItemGroup(
          new ButtonItem(null, "全適用", "markAllDeductions"),
          new ButtonItem(null, "全非適用", "unmarkAllDeductions")),
          new LabelItem("deductionTotalLabel", ""),
          null))
      );
  }

  @Override
  protected void initialize() {

    // 値引きグリッド
    deductionGrid.setRowSelect(true);
    // Every getText looks up the slot by row index on each draw, so the grid always follows the
    // model's current order.
    deductionGrid.setColumns(new Column[] {
      new RightTextColumn("納品No.", "12345678") {
        @Override
        protected String getText(int row) {
          return model.getDeductionSlot(row).getBuyingGroup().sbp_delivery_number;
        }
      },
      new Column("納品日", "1111/11/11  ") {
        @Override
        protected String getText(int row) {
          return model.getDeductionSlot(row).getBuyingGroup().sbp_delivery_date.toString();
        }
      },
      new Column("計上日", "1111/11/11  ") {
        @Override
        protected String getText(int row) {
          return model.getDeductionSlot(row).getBuyingGroup().sbp_charged_date.toString();
        }
      },
      new RightTextColumn("金額", "123456789012") {
        @Override
        protected String getText(int row) {
          // Shows the negation of sdd_deduction, so a stored value of -500 appears as 500.
          return model.getDeductionSlot(row).deduction.sdd_deduction.negate().toString();
        }
      },
      new TextColumn("適用", "適用適用") {
        @Override
        protected String getText(int row) {
          if (model.getDeductionSlot(row).isDeducted()) return "○";
          return "";
        }
        @Override
        protected boolean isEditable(int row) {return true;}
        
        @Override
        protected void onClick(int row) {
          // Flips the mark, repaints only this row, then refreshes the total label directly.
          DeductionSlot slot = model.getDeductionSlot(row);
          slot.setDeducted(!slot.isDeducted());
          invalidateRow(row);
          showTotal(); 
        }
      },
      new Column("", null) {
        @Override
        protected String getText(int row) {
          return "";
        }
      }
    });
    // The handler is given by name and must stay a public method with a GridSelectionEvent
    // parameter.
    deductionGrid.addListener(GridSelectionEvent.class, this, "deductionGridSelection");
    
    // 値引金額の合計
    deductionTotalLabel.setAlignment(SWT.RIGHT);
    
    BuyingGroup.BuyingGroupStore groupStore = session.getStore(BuyingGroup.class);
    groupStore.addListener(SelectionChange.class, this, "buyingGroupSelection");
  }

  @EventHandler
  public void deductionGridSelection(GridSelectionEvent e) {
    // A negative row means no selection; returning avoids calling getDeductionSlot with -1.
    if (e.row < 0) return;
    BuyingGroup.BuyingGroupStore groupStore = session.getStore(BuyingGroup.class);
    // The store echoes this selection back to buyingGroupSelection, which finds the row already
    // selected and returns without changing it.
    groupStore.select(this, model.getDeductionSlot(e.row).getBuyingGroup());
  }
  
  /**
   * グループレコード選択時
   */
  @EventHandler
  public void buyingGroupSelection(SelectionChange<BuyingGroup> e) {
    if (logger.isTraceEnabled()) logger.trace("buyingGroupSelection");
    // The store listener can still fire after the grid has been disposed.
    if (deductionGrid.isDisposed()) return;
    
    for (int row = 0; row < model.getDeductionCount(); row++) {
      // Groups are matched by reference, so only the same instance loaded by the store counts as a
      // match.
      if (model.getDeductionSlot(row).getBuyingGroup() != e.loadUnique()) continue;
      // Returns without re-selecting the row, so the change this panel made itself does not loop
      // back.
      if (deductionGrid.getSelectedRow() == row) return;
      deductionGrid.setSelection(row, 0);
      return;
    }
    // No row holds the group, so the grid highlight is cleared.
    deductionGrid.setSelection(-1, -1);
  }
  
  private final void doNothing() {}
  
  /**
   * Must be called after initialize, because it uses deductionGrid and the columns read this
   * model.
   */
  public void setModel(DebtModel model) {
    this.model = model;
    
    // 値引きグリッド
    deductionGrid.setRowCount(model.getDeductionCount());

    // モデルの変更イベント
    model.addListener(DebtModel.TotalChanged.class, this, "modelTotalChanged");
    model.addListener(DebtModel.SortChanged.class, this, "modelSortChanged");
    model.addListener(DebtModel.DeductionChanged.class, this, "modelDeductionChanged");
  }

  /**
   * モデルの合計変更時は表示を更新
   */
  @EventHandler
  public void modelTotalChanged() {
    showTotal();
  }
  
  /**
   * ソート順変更時
   */
  @EventHandler
  public void modelSortChanged() {
    deductionGrid.redraw();
  }

  /**
   * モデル値引変更時
   */
  @EventHandler
  public void modelDeductionChanged() {
    deductionGrid.redraw();
  }

  /**
   * 全値引有効化。
   * 全値引の適用をモデルに設定する
   */
  @EventHandler
  public void markAllDeductions(SelectionEvent e) {
    model.setDeductionMarks(null, true);
    // The redraw and the total refresh are done here rather than left to a model event.
    deductionGrid.redraw();
    showTotal();
  }

  /**
   * 全値引無効化
   */
  @EventHandler
  public void unmarkAllDeductions(SelectionEvent e) {
    model.setDeductionMarks(null, false);
    deductionGrid.redraw();
    showTotal();
  }

  /**
   * 値引分の合計を表示する
   */
  private void showTotal() {
    deductionTotalLabel.setText("値引分合計：" + model.getDeductionTotal().toString());
  }
}
