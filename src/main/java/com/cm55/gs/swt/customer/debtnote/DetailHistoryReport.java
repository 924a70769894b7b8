/*
 * Loads the HistoryModel for one customer trade and wraps each of its slots in a HistoryRow bean.
 * The rows become the data source for detailHistory.jrxml, and AccountDetailReport embeds this
 * report as its detail-history sub-report.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.gs.bl.closing.HistoryModel;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.BeanMarker;
import com.cm55.util.Printable;

import java.util.ArrayList;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

@Printable
public class DetailHistoryReport extends ReportPanel {

  protected HistoryModel history;

  public DetailHistoryReport(Session session, Long cust_trade_id) throws Exception {
    super("detailHistory.jrxml", session);
    history = new HistoryModel(session, cust_trade_id);
    ArrayList<HistoryRow> list = new ArrayList<HistoryRow>();
    for (HistoryModel.HistorySlot slot : history.slots)
      list.add(new HistoryRow(slot));
    dataSource = new JRBeanArrayDataSource(list.toArray());
  }

  @BeanMarker
  public class HistoryRow {
    HistoryModel.HistorySlot slot;

    private HistoryRow(HistoryModel.HistorySlot slot) {
      this.slot = slot;
    }

    public String getDate() {
      return slot.getDate().toString();
    }

    public String getValue() {
      return slot.toString();
    }
  }

}
