/*
 * Shows each goods line of one delivery in a grid so the user can record how many units came back
 * undelivered, with a reason, and then complete the delivery. CompleteButton passes a Delivery to
 * loadDelivery, which builds a DeliveryCompletion and sets the grid's row count. Every column
 * reads its row from that shared slots object, and the 持帰数 column writes back to it through a
 * quantity dialog and a reason dialog. On output, completeDelivery asks for confirmation and a
 * staff member, then calls complete on the slots. loadDelivery must run before the grid paints or
 * is clicked, because slots starts out null.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.bl.completion.DeliveryCompletion;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.UndeliveredReason;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.dialog2.QuantityDialog;
import com.cm55.gs.swt.staff.StaffManager;
import com.cm55.grid.Layouts;
import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Grid;
import com.cm55.grid.Item;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.gs.db.server.Terminal;
import com.cm55.util.Bound;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Control;

public class DeliveryCompletePanel extends BasePanel {

	private static final Logger logger = LoggerFactory.getLogger(DeliveryCompletePanel.class);	
  

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/delivery/DeliveryList.html#Completed");
  }

  /**
   * コンストラクタ
   */
  public DeliveryCompletePanel() {
    Item gridItem = new FieldItem("completedGrid", Grid.class);
    var spacer = new SpacerItem(null, "※「持帰数」列をクリックして持ち帰った数量を記録してください。");
    panelItem = new FormItem(this, new Layouts.ColumnLayout(null, gridItem, spacer));
  }
    
	@Override
	protected void initialize() {    
    // Grid row n is slot n of slots, so every getter below indexes the same DeliveryCompletion
    // that loadDelivery built.
    completedGrid.setColumns(new Column[]{      
      new NumberColumn("顧客ｺｰﾄﾞ", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return slots.getSlot(row).getCustomer().cst_code;
        }
      },
      new Column("顧客名", "あいうえおかきくけこさしすせ") {
        @Override
        protected String getText(int row) {
          return slots.getSlot(row).getCustomer().getName();
        }
      },
      new NumberColumn("商品ｺｰﾄﾞ", "123456789") {
        @Override
        protected Number getNumber(int row) {
          return slots.getSlot(row).getGoods().gds_code;
        }
      },
			new Column("商品", null) {
				@Override
				protected String getText(int row) {
					return slots.getSlot(row).getDeliveryGoods().getGoodsName();
				}
			},
			new RightTextColumn("配送数", "1234567890") {
				@Override
				protected String getText(int row) {
					return slots.getSlot(row).getDeliveryGoods().dvg_quantity.toString();
				}
			},
			new RightTextColumn("納品済", "1234567890") {
				@Override
				protected String getText(int row) {
					return slots.getSlot(row).getDeliveredQuantity().toString();
				}
			},
			new RightTextColumn("持帰数", "1234567890") {
				@Override
				protected String getText(int row) {
					return slots.getSlot(row).getReturnedQuantity().toString();
				}
				@Override
				protected void onClick(int row) {
					DeliveryCompletion.Slot slot = slots.getSlot(row);
					// The dialog starts from the goods' gds_frac_quantity. A null result means the
					// user cancelled, and the slot is left unchanged.
					GsQuantity qty = new QuantityDialog(getShell(), "持ち帰り数量").setValue(slot.getGoods().gds_frac_quantity).open();
					if (qty == null)  return;
					
					UndeliveredReason reason = null;
					// A reason is asked for only when the returned quantity is non-zero. Entering
					// 0 stores (0, null) and clears any earlier reason. Entering 2 needs a chosen
					// reason, or nothing is stored.
					if (qty.isNonZero()) {
						reason = new DeliveryDialog(getShell(), "持ち帰り理由選択",  "持ち帰り理由", "持ち帰り理由を選択してください").showDialog(session);
						if (reason == null) return;
					}
					slot.setReturned(qty, reason);	
					// Only this row is repainted, so the 持帰数 and 理由 cells and their highlight show
					// the new values.
					invalidateRow(row);
				}
				@Override protected boolean isEditable(int row) {
					return true;
				}
				@Override
				protected Color 	getBackground(int row) {
			    // Rows with anything returned are highlighted, matching the highlight on the 理由
			    // column.
			    if (slots.getSlot(row).getReturnedQuantity().isNonZero()) return Colors.HIGHLIGHT;
			    return null;
			  }
			},
			new Column("理由", "あいうえおかきくけこさしすせ") {
				@Override
				protected String getText(int row) {
			    UndeliveredReason reason = slots.getSlot(row).getReason();
					if (reason == null) return "";
					return reason.udr_reason;
				}
				@Override
				protected Color 	getBackground(int row) {
					if (slots.getSlot(row).getReason() != null) return Colors.HIGHLIGHT;
			    return null;
			  }
			},			
	  });

	}

	@Bound 
	public Grid		completedGrid;	

	private final void reset() {
	}


  /**
   * Set by loadDelivery and replaced on each call. The grid columns and completeDelivery all read
   * from it.
   */
  private DeliveryCompletion slots;
	
  public void loadDelivery(Delivery delivery) {
    slots = new DeliveryCompletion(delivery);
    completedGrid.setRowCount(slots.size());
  }

  /**
   * Returns false when the user declines, and nothing is written. Otherwise it records completion
   * against the current terminal and the chosen staff, then returns true.
   */
  public Boolean completeDelivery() {
    boolean yes = MessageDialogs.askConfirm(getShell(), "配送を完了しますか？\n※持帰数分があれば、その旨記録され引当状態に戻ります。");
    if (!yes) return false;
    var terminal = Terminal.getCurrent();
    var staff = StaffManager.chooseStaff(getShell(), session);
    slots.complete(terminal, staff);
    return true;
  }
    
  /**
   * Wraps a new panel in an input dialog titled 配送完了. setInput feeds the Delivery to loadDelivery,
   * and getOutput returns the result of completeDelivery.
   */
  public static class CompleteButton extends AbstractInputDialog<DeliveryCompletePanel, Delivery, Boolean> {

    public CompleteButton(Control parentControl) {
      super(parentControl, "配送完了", new DeliveryCompletePanel());
    }

    @Override
    protected void setInput(Delivery delivery) {
      panel.loadDelivery(delivery);
    }

    @Override
    protected Boolean getOutput() {
      return panel.completeDelivery();
    }

  }
  
}
