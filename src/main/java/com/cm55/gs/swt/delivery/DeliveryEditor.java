/*
 * Shows a delivery read-only: a customer grid and a goods grid side by side, with a remarks box
 * underneath. initialize builds both table mappings from the session, so it has to run before
 * setTarget or customerSelection use them. setTarget loads the delivery's customers and remarks
 * and empties the goods grid. Selecting a customer row then loads that customer's goods. A null
 * target clears all three areas.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.GridEvents;
import com.cm55.grid.GridItem;
import com.cm55.grid.Item;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.TextItem;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.delivery.Delivery;
import com.cm55.gs.db.delivery.DeliveryCustomer;
import com.cm55.gs.db.delivery.DeliveryRecord;
import com.cm55.gs.orm.data.ColumnDef;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.orm.data.TradeGridModel;
import com.cm55.gs.swt.listdialog.TradeListGrid;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

public class DeliveryEditor extends AbstractEditor<Delivery> {

  private final static Log log = LogFactory.getLog(DeliveryEditor.class);
  
  @Bound public TradeListGrid customerGrid;
  protected DeliveryCustomer.DeliveryCustomerMapping customerTable;
  @Bound public TradeListGrid goodsGrid;
  protected DeliveryRecord.GoodsTable goodsTable;
  @Bound public TextItem remarksArea;

  public DeliveryEditor() {
    super(Delivery.class, false);

    // The customer and goods grids split the row evenly, 50/50.
    Item contentItem = new HorizontalLayout(null, new Item[] {
        new FieldItem("customerGrid", TradeListGrid.class),
        new FieldItem("goodsGrid", TradeListGrid.class)        
    }, new int[] {50, 50});

    // The two grids take 80 of the height weight and the remarks box takes 20.
    this.panelItem = new FormItem(this, new GridItem(
        null,
        new Item[] {
            contentItem,
            new FieldItem("remarksArea", TextItem.class)
        },
        new int[] {80, 20}
    ));
    
  }
  
  // ────────────────────────────────────────

  @Override protected void initialize() {
    // The predefined region tree is handed to LocationColumn, which turns each customer's location
    // id into a path string.
    ClassTree.ClassTreeStore classTreeStore = (ClassTree.ClassTreeStore) session.getStore(ClassTree.class);

    ClassTree locationBasicTree = classTreeStore.getPredefinedTree(ClassTree.regionDef);
    
    // 顧客グリッド
    customerTable = new DeliveryCustomer.DeliveryCustomerMapping(session);
    // The strings set initial column widths by sample text; the third column gets null, so it has
    // no sample width.
    customerGrid.loadTableData(
        new TradeGridModel(customerTable.list, new ColumnDef[] {
            customerTable.tradeDetailRelation.new NameColumn("顧客"),
            new LocationColumn(this, customerTable.tradeDetailRelation, "地域", locationBasicTree),
            customerTable.tradeDetailRelation.new NameColumn("顧客")
        }), new String[]{"＊＊＊＊＊＊＊＊＊＊", "＊＊＊＊＊＊＊＊＊＊", null}
    );
    // Selection events are routed by method name to customerSelection.
    customerGrid.addListener(GridEvents.GridSelectionEvent.class, this, "customerSelection");
    
    // 商品グリッド
    goodsTable = new DeliveryRecord.GoodsTable(session);
    goodsGrid.loadTableData(
        new TradeGridModel(
            goodsTable.list,
            new TradeColumn[] {
              new TradeColumn.SerialColumn("ｺｰﾄﾞ", goodsTable.goods, "gds_code"),
              new GoodsNameColumn(this, "名称", goodsTable.query),
              new TradeColumn.QuantityCell("数量", goodsTable.query, "dvg_quantity")
            }
        ),
        // 初期の幅
        new String[]{"123456789", null, "01234567890"}
    );
  }

  // ────────────────────────────────────────

  @Override public boolean setTargetId(Long id) {
    // Loads the record by id and reuses setTarget, so both entry points behave the same.
    Delivery.DeliveryStore store = (Delivery.DeliveryStore) session.getStore(Delivery.class);
    return setTarget(store.getRecord(id));
  }

  @Override public boolean setTarget(Delivery delivery) {
    if (log.isTraceEnabled()) log.trace("setTarget " + delivery);
    
    // Null clears every area and still counts as success.
    if (delivery == null) {
      customerTable.clear();
      goodsTable.clear();
      remarksArea.setText("");
      return true;
    }

    remarksArea.setText(delivery.dvy_remarks);
    customerTable.loadByDeliveryId(delivery.f_id);
    // After a new delivery loads, no customer is selected yet, so goods from the previous
    // selection are cleared.
    goodsTable.clear();
    return true;
  }
  
  // ────────────────────────────────────────
  
  @EventHandler public void customerSelection(GridEvents.GridSelectionEvent e) {
    // A negative row means the selection was cleared.
    if (e.row < 0) {
      goodsTable.clear();
      return;
    }
    
    // The grid row indexes customerTable.list directly, so both must hold the same rows in the
    // same order.
    DeliveryCustomer customer = customerTable.list.getRecord(e.row, DeliveryCustomer.class);
    goodsTable.loadByCustomer(customer.f_id);
  }
  
  // ══════════════════════════════════════════════════════════════
  public static class Dialog extends AbstractEditor.EditorDialog<Delivery> {
    public Dialog(Control parentControl) {
      super(parentControl, "配送", new DeliveryEditor());
    }
  }
}
