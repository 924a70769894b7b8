/*
 * Shows a two-line summary of a supplier order. The first label holds the supplier name, the trace
 * description and the serial range. The second holds the order totals, with captions switched to
 * return wording when the order has a return reason id. showRecord rebuilds both labels each time
 * the base sets a record, and empties them for null.
 */
package com.cm55.gs.swt.supplier.order2;

import com.cm55.gs.db.supplier.SupplierOrder;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.SpacerItem;
import com.cm55.util.Bound;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Label;

/**
 * 伝票の小さい情報表示画面です。
 */
public class OrderSummaryPanel extends AbstractEditor<SupplierOrder> {

  private static final Log log = LogFactory.getLog(OrderSummaryPanel.class);

  @Bound  public Label        label1;

  @Bound   public Label        label2;

  public OrderSummaryPanel() {
    super(SupplierOrder.class, false);
    panelItem=new FormItem(this,new ItemList(new SpacerItem("label1", ""), new SpacerItem("label2", "")));
  }

  @Override
  protected void initialize() {}

  /**
   * 表示項目の設定
   */
  @Override
  protected void showRecord() {
    if (log.isTraceEnabled()) log.trace("setupControls " + record);

    if (record == null) {
      label1.setText("");
      label2.setText("");
      return;
    }

    SupplierOrder suppOrder = record;
    StringBuilder s = new StringBuilder();
    s.append(suppOrder.getSupplier().getName() + "　　");
    s.append(suppOrder.getTrace().describe() + "　　");
    // The serial range is printed as start～end; for example, serials 101 and 103 give
    // 伝票番号：101～103.
    s.append("伝票番号：" + suppOrder.sor_serial_start + "～" + suppOrder.sor_serial_end);
    label1.setText(s.toString());

    // The same return test as GroupPanel; it picks return or order captions for four of the five
    // amounts.
    boolean rtn = suppOrder.sor_return_reason_id != null;

    StringBuilder s2 = new StringBuilder();
    s2.append(rtn ? "返品申請合計：" : "発注合計：");
    s2.append(suppOrder.sor_total_price.toString() + "　　");
    s2.append("修正合計：");
    s2.append(suppOrder.sor_adjust_price.toString() + "　　");
    s2.append(rtn ? "発送済合計：" : "入荷済合計：");
    s2.append(suppOrder.sor_done_price.toString() + "　　");
    s2.append(rtn ? "仕入(赤)合計：" : "仕入合計：");
    s2.append(suppOrder.sor_buying_price.toString() + "　　");
    s2.append(rtn ? "未発送合計：" : "未納合計：");

    // The outstanding amount is not stored but derived as adjusted total minus done total; for
    // example, adjusted 5000 and done 3200 give 1800.
    s2.append(suppOrder.sor_adjust_price.subtract(suppOrder.sor_done_price).toString());
    label2.setText(s2.toString());
    label1.pack(); label2.pack(); // GTK: the labels shown empty take the width of their text
  }

}
