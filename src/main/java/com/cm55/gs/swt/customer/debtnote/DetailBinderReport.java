/*
 * Builds the list of per-trade detail sheets for a debit note. It reads the target trade ids back
 * from the database ordered by their trace date and time, builds one AccountDetailReport per id
 * and uses those report objects as the bean rows of its data source.
 */
package com.cm55.gs.swt.customer.debtnote;

import com.cm55.gs.db.customer.CustomerDebitNote;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.report.ReportPanel;
import com.cm55.util.Printable;

import java.util.ArrayList;
import java.util.Set;

import net.sf.jasperreports.engine.data.JRBeanArrayDataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 各トランザクションの請求明細書のリスト。対象トランザクションを日時順に並べ、それぞれの請求明細書を含む。
 */
@Printable
public class DetailBinderReport extends ReportPanel {

  private static final Log log = LogFactory.getLog(DetailBinderReport.class);

  public DetailBinderReport(Session session, CustomerDebitNote note, Set<Long> targetTrades) throws Exception {
    // jrxmlファイルをロード
    super("detailBinder.jrxml", session);

    ArrayList<Long> idList = new ArrayList<Long>();
    note.getBinder();
    // The id array is the only query argument and fills the in-list. The left outer join keeps
    // trades that have no matching trace row.
    QueryResult qr = session
        .queryResult("select TRADE.f_id from gs_cust_trade TRADE left outer join gs_trace TRACE on TRADE.ctd_trace_id=TRACE.f_id where TRADE.f_id in ([) order by TRACE.trc_date,TRACE.trc_time", new Object[] { targetTrades.toArray(new Long[0]) });
    try {
      while (qr.next()) {
        idList.add((Long) qr.getObject(0));
      }
    } finally {
      // The query result is closed even when reading a row fails.
      qr.close();
    }

    ArrayList<Object> beans = new ArrayList<Object>();
    for (Long id : idList) {
      // Each bean is a complete sub-report with its own parameters and data sources.
      beans.add(new AccountDetailReport(session, id));
    }
    dataSource = new JRBeanArrayDataSource(beans.toArray());
  }
}
