/*
 * Formats the date cell of the payment allocation grid: it reads the allocation at the row from
 * the panel's store and shows its receiving's remit date, or the trace date when no remit date is
 * set.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.orm.data.Table2;
import com.cm55.gs.orm.data.TradeColumn;
import com.cm55.gs.swt.customer.trade.TradePanels.PayAllocationPanel;

class PayDateColumn extends TradeColumn {
  final PayAllocationPanel panel;

  PayDateColumn(PayAllocationPanel panel, String title, Table2 table) {
    super(title, table);
    this.panel = panel;
  }

  @Override public String format(int row) {
    var alloc = panel.allocStore.query.getRecord(row);
    var rec =alloc.getReceiving();
    if (rec.crc_remit_date != null) return rec.crc_remit_date.toString();

    // 入金日が未定。この場合、トレースの日付を表示する
    return alloc.getTrace().trc_date.toString();
  }
}
