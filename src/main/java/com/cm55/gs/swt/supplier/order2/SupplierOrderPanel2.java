/*
 * Shows one supplier order as a single form made of an order summary, a reservation serial list
 * and an order item panel. setOrderWithGroup stores the order and an optional group, sets the
 * group title and passes them to all three child panels. The nested dialog first calls init with
 * the session and shell, then sets the order or group, then restores its bounds. On close it
 * clears the panel by setting a null order.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.db.supplier.OrderGroup;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.supplier.order.OrderItemPanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;

public class SupplierOrderPanel2 extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(SupplierOrderPanel2.class);

  @Bound public Group orderTitleGroup; // 注文情報

  private OrderSummaryPanel orderInfoPanel; // 発注情報パネル
  private SerialListPanel reservationPanel;

  private OrderItemPanel orderItemPanel;

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/SuppOrder.html");
  }
  
  public SupplierOrderPanel2() {
    // Each child panel is registered before its panel item is placed in the layout below.
    addChildren(orderInfoPanel = new OrderSummaryPanel());
    addChildren(reservationPanel = new SerialListPanel());
    addChildren(orderItemPanel = new OrderItemPanel());

    // レイアウト
    Item i_orderGroup = new LabeledItem("orderTitleGroup", "発注情報",
        orderInfoPanel.getPanelItem());

    panelItem = new FormItem(this,
      new Layouts.ColumnLayout(
        i_orderGroup,
        reservationPanel.getPanelItem(),
        new LabeledItem(null, "",
          new ActionItem(orderItemPanel.getPanelItem())
        )
    ));
  }

  /** 編集可能 */
  public void setEditable(boolean value) {
    // Only the reservation list receives the editable flag.
    reservationPanel.setEditable(value);
  }

  @Override
  protected void initialize() {    
  }

  public void setOrder(SupplierOrder rec) {    
    setOrderWithGroup(rec, null);
  }
  
  /**
   * 注文をセットする。
   */
  public void setOrderWithGroup(SupplierOrder rec, OrderGroup gr) {
    // A group, when given, must belong to the same order.
    assert gr == null || gr.getSuppOrder() == rec;
    
    order = rec;
    orderGroup = gr;

    // 注文
    if (order != null && order.sor_return_reason_id != null) {
      orderTitleGroup.setText("返品申請情報");
    } else {
      orderTitleGroup.setText("発注情報");
    }

    // On clear, every child panel receives a null order.
    orderInfoPanel.load(order);
    reservationPanel.setRecord(order, orderGroup);
    orderItemPanel.setOrder(rec);
  }

  protected SupplierOrder order;
  protected OrderGroup orderGroup;
  
  protected void clear() {
    setOrder((SupplierOrder)null);
  }

  /**
   * ダイアログ
   */
  public static class SupplierOrderDialog extends com.cm55.gs.swt.panel.BasePanel.AbstractPanelDialog<SupplierOrderPanel2> {

    public SupplierOrderDialog(Control parent) {
      super(parent, "発注書", new SupplierOrderPanel2());
    }

    public SupplierOrderDialog withEditable(boolean editable) {
      panel.setEditable(editable);
      return this;
    }

    public void showGroup(Session session, OrderGroup group) {
      // init must run before the order is set, because the child panels are filled right after.
      panel.init(session, getShell());
      panel.setOrderWithGroup(group.getSuppOrder(), group);
      restoreBounds(session);
    }
    
    public void showOrder(Session session, SupplierOrder so) {
      panel.init(session, getShell());
      panel.setOrder(so);
      restoreBounds(session);
    }
    
    @Override
    protected void onClose() {
      // Clearing on close means the panel no longer holds the last order.
      panel.clear();
    }
    
  }

}
