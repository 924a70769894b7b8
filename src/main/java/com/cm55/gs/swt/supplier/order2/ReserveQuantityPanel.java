/*
 * Lets the user lower each reservation's quantity when the order quantity is being reduced, then
 * confirms that the new total fits. The grid reads every row from the model's slots by index, so
 * setModel must set the row count from getSlotCount before the grid draws. Clicking a new-quantity
 * cell opens a quantity dialog, checks the value, stores it in the slot and refreshes that row and
 * the total label. The nested dialog passes its input through setModel and takes its output from
 * confirm.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.bl.supplier.OrderReservation.OrderReservationModel;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.util.Bound;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 新しくもとめる個数
 * 
 *
 */
public class ReserveQuantityPanel extends BasePanel {

  public static class ReserveQuantityDialog extends BasePanel.BaseEditorDialog<ReserveQuantityPanel, OrderReservationModel> {
    public ReserveQuantityDialog(Control parent) {
      super(parent, "予約数量変更", new ReserveQuantityPanel());
    }

    @Override
    protected void setInput(OrderReservationModel sub) {
      panel.setModel(sub);
    }

    @Override
    protected OrderReservationModel getOutput() {
      // Null when the reserved total exceeds the order quantity or the user declines; otherwise
      // the same model object given to setInput.
      return panel.confirm();
    }

  }

  private static final Logger log = LoggerFactory.getLogger(ReserveQuantityPanel.class);

  /**
   * Read by every column callback and by showTotal, so it must be set through setModel before the
   * grid paints.
   */
  @Bound public OrderReservationModel model;

  /** 予約ごとの数量 */
  @Bound public Grid chainGrid;

  @Bound public Label totalLabel;

  public ReserveQuantityPanel() {
    Item messageItem = new ItemList(
        new SpacerItem(null, "発注数量が減じられるため、予約の一部をキャンセルしなければなりません"),
        new SpacerItem(null, "キャンセルした予約分については未発注の状態となります。")
    );
    panelItem = new FormItem(this,
        new LabeledItem(null, "予約数量変更",
            new Layouts.ColumnLayout(messageItem,
                new FieldItem("chainGrid", Grid.class),
                new SpacerItem("totalLabel", ""))
        )
    );
  }

  @Override
  protected void initialize() {
    chainGrid.setRowSelect(true);
    // The column callbacks take a row index and look up the matching slot; none of them keeps row
    // data of its own.
    chainGrid.setColumns(new Column[] {
        new NumberColumn("コード", "コード　") {
          @Override
          protected Number getNumber(int row) {
            return model.getSlot(row).getCustomer().cst_code;
          }
        },
        new Column("名前", null) {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getCustomer().getName();
          }
        },
        new RightTextColumn("現予約数量", "現予約数量　") {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getRecordQuantity().toString();
          }
        },
        new RightTextColumn("新予約数量", "新予約数量　") {
          @Override
          protected String getText(int row) {
            return model.getSlot(row).getRemaining().toString();
          }
          @Override
          protected boolean isEditable(int row) {
            return true;
          }
          @Override
          protected void onClick(int row) {
            // A null result returns without changing anything.
            GsQuantity qty = new QuantityDialog(getShell(), "予約数量").open();
            if (qty == null) return;
            // Negative quantities are dropped silently, without an error message.
            if (qty.isNegative()) return;
            // The new value may equal but not exceed the current reservation. With a current
            // reservation of 5, entering 7 gives compareTo < 0 and shows an error. Entering 3
            // stores a remaining quantity of 3.
            if (model.getSlot(row).getRecordQuantity().compareTo(qty) < 0) {
              MessageDialogs.showError(getShell(), "旧予約数量より大きな値は指定できません");
              return;
            }
            model.getSlot(row).setRemaining(qty);
            // Only the edited row and the total line are redrawn, because an edit changes just
            // this slot and the sum.
            invalidateRow(row);
            showTotal();
          }
        }});
    totalLabel.setAlignment(SWT.RIGHT);
  }

  public void setModel(OrderReservationModel sub) {
    model = sub;
    // Setting the row count makes the grid query the model's slots, so the model must be assigned
    // first.
    chainGrid.setRowCount(sub.getSlotCount());
    showTotal();
  }


  private void showTotal() {
    totalLabel.setText(
        "新発注数量：" + model.getQuantity() + "　" +
        "予約数量合計：" + model.getTotalRemaining()
    );
  }

  public OrderReservationModel confirm() {
    // With an order quantity of 10 and a reserved total of 12, this shows an error and returns
    // null. A total equal to the order quantity passes.
    if (model.getQuantity().compareTo(model.getTotalRemaining()) < 0) {
      MessageDialogs.showError(getShell(),
          "発注数量より予約数量が大きいです");
      return null;
    }
    boolean yes = MessageDialogs.askConfirm(getShell(),
        "この操作を行った後で発注数量を増やしても、予約状態は元通りにはなりません。\n"
            + "本当にこの発注数量で良いのですね？"
    );
    if (!yes) return null;
    return model;
  }

}
