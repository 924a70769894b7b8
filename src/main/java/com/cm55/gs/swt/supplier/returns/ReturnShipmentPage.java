/*
 * Shows the goods of a supplier return order in a grid, prints them as a return shipment slip, and
 * records the shipment. loadOrder builds a ReturnSlots model from the order and sizes the grid to
 * it. Every grid column and the print loop read rows from that same model by index, so loadOrder
 * must run before the grid paints, before print is clicked and before confirmShipment is called.
 * confirmShipment asks for confirmation, writes the return through a write trace and returns the
 * order. The nested ShipmentDialog connects these steps to an editor dialog's input and output.
 */
package com.cm55.gs.swt.supplier.returns;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Grid;
import com.cm55.grid.GridControl;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.gs.bl.supplier.returns.ReturnSlots;
import com.cm55.gs.bl.supplier.returns.ReturnSlots.ReturnSlot;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.PurchasePrice;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.orm.DbException;
import com.cm55.gs.print.Cell;
import com.cm55.gs.print.Column;
import com.cm55.gs.print.Row;
import com.cm55.gs.print.Table2;
import com.cm55.gs.swt.export3.PrintDialogs;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.staff.TraceFactory;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 返品発送パネル。
 * 
 */
@Deprecated
public class ReturnShipmentPage extends BasePanel {

  private static final Logger logger = LoggerFactory.getLogger(ReturnShipmentPage.class);
  
  /**
   * Row model built by loadOrder and null until then; grid row i and printed row i both come from
   * getSlot(i).
   */
  private ReturnSlots returnModel;

  /**
   * These field names match the item names given in the constructor's layout.
   */
  @Bound public Label supplierLabel;
  @Bound public Grid goodsGrid;

  /**
   * Editor dialog that takes a SupplierOrder as input and gives a SupplierOrder back as output,
   * passing both steps to panel.
   */
  public static class ShipmentDialog extends BaseEditorDialog<ReturnShipmentPage, SupplierOrder> {

    public ShipmentDialog(Control parentControl) {
      super(parentControl, "返品発送", new ReturnShipmentPage());
    }
    @Override
    protected void setInput(SupplierOrder suppOrder) {
      panel.loadOrder(suppOrder);
    }
    @Override
    protected SupplierOrder getOutput() {
      return panel.confirmShipment();
    }
  }

  /**
   * Stacks the supplier label, the goods grid and one button in a column; the button's "print"
   * name matches the print handler below.
   */
  public ReturnShipmentPage() {
    //  ページレイアウト
    panelItem = new FormItem(this, 
        new Layouts.ColumnLayout(    
            new SpacerItem("supplierLabel", ""),
            new FieldItem("goodsGrid", Grid.class),
            new ActionItem(
                new ButtonItem(null, "印刷", "print")
             )            
        ));
  }

  @Override
  protected void initialize() {
    // Several rows can be selected, but printing and confirmShipment always cover every slot in
    // the model whatever the selection.
    goodsGrid.setRowSelect(true);
    goodsGrid.setColumns(
        new GridControl.Column[] {
            new NumberColumn("コード", "1234567890") {
              @Override
              public Number getNumber(int row) {
                return returnModel.getSlot(row).getGoods().gds_code;
              }
            },
            new GridControl.Column("商品", null) {
              @Override
              public String getText(int row) {
                return returnModel.getSlot(row).getGoods().getFullName();
              }             
            },
            new GridControl.Column("メーカー", "メーカーメーカーメーカー") {
              @Override
              public String getText(int row) {
                return returnModel.getSlot(row).getGoods().getMakerName();
              }
            },
            new RightTextColumn("JAN", "123456789012345") {
              @Override
              public String getText(int row) {
                return returnModel.getSlot(row).getGoods().getJanString();
              }
            },
            new RightTextColumn("仕品番", "123456789012345") {
              @Override
              public String getText(int row) {
                // A slot may have no purchase price record, so the supplier's goods code shows as
                // blank instead of being read from null.
                PurchasePrice info = returnModel.getSlot(row).getInfo();
                if (info == null) return "";
                return info.pcp_goods_code;
              }
            },

            new RightTextColumn("了承済数", "1234567890") {
              @Override
              public String getText(int row) {
                // The three quantity columns show the accepted, already shipped and remaining
                // quantities; the remaining one is shown as this shipment and is also the quantity
                // printed on the slip.
                return returnModel.getSlot(row).getBuyingQuantity().toString();
              }
            },
            new RightTextColumn("発送済数", "1234567890") {
              @Override
              public String getText(int row) {
                return returnModel.getSlot(row).getDoneQuantity().toString();
              }
            },
            new RightTextColumn("今回発送", "1234567890") {
              @Override
              public String getText(int row) {
                return returnModel.getSlot(row).getRemainingQuantity().toString();
              }
            },
            new GridControl.Column("ﾃﾞﾎﾟ･ﾛｹ", "111-1111**") {
              @Override
              public String getText(int row) {
                return returnModel.getSlot(row).getStockAlloc().getDepotLabel();
              }
            },
        });

  }

  /** ロード */
  protected void loadOrder(SupplierOrder suppOrder) {
    // The assertion only runs with assertions enabled; print reads the order's return reason for
    // its header.
    assert suppOrder.sor_return_reason_id!=null;
    returnModel = new ReturnSlots(suppOrder);

    supplierLabel.setText("返品先：" + returnModel.getSupplier().getName());
    // The row count tells the grid to request rows 0 to size-1 from the columns defined in
    // initialize.
    goodsGrid.setRowCount(returnModel.size());
  }

  /** 印刷 */
  @EventHandler public void print(SelectionEvent e1) {

    // Builds one table with a title naming the supplier and a header giving the return reason,
    // then one row per slot.
    Supplier supplier = returnModel.getSupplier();
    Table2 table = new Table2();
    table.setTitle(supplier.getName() + "御中　返品発送票");
    table.addHeader("返品理由：" + returnModel.getSuppOrder().getReturnReason().srr_reason, 3f, 2);

    // The six columns line up, in order, with the six cells added to each row in the loop below.
    table.setColumns(new Column[]{
        new Column("商品", -100, 0),
        new Column("メーカー", 7, 0),
        new Column("JAN", 7, 2),
        new Column("御社品番", 7, 2),
        new Column("数量", 5, 2),
        new Column("弊社ロケ", 4, 0),

    });

    for (int i1 = 0; i1 < returnModel.size(); i1++) {
      ReturnSlot slot = returnModel.getSlot(i1);
      Goods goods = slot.getGoods();

      Row row = table.addRow();
      row.addCell().setObject(goods.getFullName());
      row.addCell().setObject(goods.getMakerName());
      row.addCell().setObject(goods.getJanString());
      Cell cell = row.addCell();

      PurchasePrice info = slot.getInfo();
      // As in the grid, a slot with no purchase price gets an empty goods code cell.
      if (info == null) cell.setObject("");
      else cell.setObject(info.pcp_goods_code);
      // Appending "" turns the remaining quantity into its string form, the same value the 今回発送
      // grid column shows.
      row.addCell().setObject(slot.getRemainingQuantity() + "");
      row.addCell().setObject(slot.getStockAlloc().getDepotLabel());
    }

    PrintDialogs.printTables(getShell(), "返品発送票", new Table2[]{table});
  }


  /** 発送済み処理 */
  protected SupplierOrder confirmShipment() {
    // Declining returns null at once, so nothing is written and the dialog gets no order back.
    boolean yes = MessageDialogs.askConfirm(getShell(), "発送処理を行いますか？\n"
        + "※これらの商品の引当が解除されます。");
    if (!yes) return null;
    try {
      // The write trace is obtained first, then recordReturn writes the return through it, then
      // commit(null) is called on the session.
      Trace trace = TraceFactory.getWriteTraceStore(getShell(), session);
      returnModel.recordReturn(trace);
      session.commit(null);
    } catch (DbException e) {
      // After a DbException the partial write is rolled back, a warning shown, and null returned
      // so the dialog gets no order back.
      session.rollback();
      MessageDialogs.showWarning(getShell(), "書き込みできません");
      return null;
    }      
    return returnModel.getSuppOrder();
  }


}
