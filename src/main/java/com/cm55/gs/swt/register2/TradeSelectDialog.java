/*
 * Lets the user pick one customer trade from an array. selectTrade shows the trades in a selection
 * dialog with date/time, serial number, amount and terminal columns, and returns whatever its open
 * yields. formatTrades turns the same fields into one plain string per trade.
 */
package com.cm55.gs.swt.register2;

import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.db.server.Terminal;
import com.cm55.gs.orm.Session;
import com.cm55.grid.GridControl.Column;
import com.cm55.grid.GridControl.NumberColumn;
import com.cm55.grid.GridControl.RightTextColumn;

import java.util.ArrayList;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

/**
 * 取引選択ツール
 */
public class TradeSelectDialog {
  
  /**
   * 取引の一覧を表示し、その中から一つを選択する。
   */
  public static CustomerTrade selectTrade(Control parentControl, Font registerFont, Session session, CustomerTrade[] recs) {
    
    // Every column reads recs[row], so grid rows follow the array order.
    return new SelectionTable.SelectionDialog<CustomerTrade>(parentControl, "取引の選択", recs, new Column[] {
        new Column("日時", "1111/11/11 11:11:11 ") {
          @Override protected String getText(int row) {
            return recs[row].getTrace().toDateTimeString();
          }
        },
        new NumberColumn("No.", "1234567890") {

          @Override protected Number getNumber(int row) {
            return recs[row].ctd_serial;
          }
          
        },
        new RightTextColumn("金額", "111,111,111") {
          @Override protected String getText(int row) {
            return recs[row].ctd_sales_price.toString();
          }        
        },
        new Column("端末", null) {
          @Override protected String getText(int row) {
            // The terminal name is reached through the trade's trace.
            return recs[row].getTrace().getTerminal().trm_name;
          }        
        }
    }).open(registerFont, session);
  }
  
  protected static String[] formatTrades(CustomerTrade[] trades) {
    ArrayList<String> strings = new ArrayList<String>();
    for (CustomerTrade trade: trades) {
      Trace trace = trade.getTrace();
      Terminal terminal = trace.getTerminal();
      // Each string reads date, time, "No." plus the serial, the amount and the terminal; for
      // serial 12 the middle part is "No.12".
      strings.add(
          trace.trc_date.toString() + " " + trace.trc_time.toString() + " " +
          "No." + trade.ctd_serial + " " +
          "金額：" + trade.ctd_sales_price.toString() + " " +
          "端末：" + terminal.trm_name
      );
    }
    // The result has one entry per trade, in the same order as the input.
    return strings.toArray(new String[0]);
  } 
}
