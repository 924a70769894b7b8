/*
 * The customer payments received in one month, totalled per payment method and bank: received
 * amount, transfer fee borne and discount. Payments still invalid (not yet confirmed) are left
 * out; the month is that of the payment's trace date. load reads the totals for the month set.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.bank.Bank;
import com.cm55.gs.db.customer.CustomerReceiving.ReceivingState;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.ProgressInfo;
import com.cm55.util.YearMonth;

import java.util.ArrayList;
import java.util.List;

/**
 * 月間入金集計
 */
public class ReceivingSummary {

  private final Session session;
  private YearMonth month = new YearMonth();
  private List<Row> rows = new ArrayList<>();

  public ReceivingSummary(Session session) {
    this.session = session;
  }

  public YearMonth getMonth() {
    return month;
  }

  public void setMonth(YearMonth value) {
    month = value;
    rows = new ArrayList<>();
  }

  public int size() {
    return rows.size();
  }

  public Row getRow(int index) {
    return rows.get(index);
  }

  /** 指定月の入金を支払方法・銀行ごとに集計する */
  public void load(ProgressInfo progRoot) {
    if (progRoot == null) progRoot = new ProgressInfo();
    List<Row> list = new ArrayList<>();
    QueryResult qr = session.queryResult(
      "select crc_method_id, crc_bank_id, sum(crc_amount), sum(crc_transfer_fee), sum(crc_discount)" +
      " from gs_cust_receiving left outer join gs_trace TRC on TRC.f_id=crc_trace_id" +
      " where TRC.trc_date between ? and ? and crc_state<>?" +
      " group by crc_method_id, crc_bank_id order by crc_method_id, crc_bank_id",
      month.getFirstDay(), month.getLastDay(), ReceivingState.INVALID.ordinal());
    try {
      while (qr.next()) {
        Row row = new Row();
        Long methodId = (Long)qr.getObject(0);
        Long bankId = (Long)qr.getObject(1);
        row.method = methodId == null ? null : (PaymentMethod)session.getById(methodId);
        row.bank = bankId == null ? null : (Bank)session.getById(bankId);
        row.receivedAmount = toLong(qr.getNumber(2));
        row.transferFee = toLong(qr.getNumber(3));
        row.discount = toLong(qr.getNumber(4));
        list.add(row);
      }
    } finally {
      qr.close();
    }
    rows = list;
    progRoot.done();
  }

  private static Long toLong(Number n) {
    return n == null ? 0L : n.longValue();
  }

  /** 支払方法・銀行ごとの合計 */
  public static class Row {
    public PaymentMethod method;
    public Bank bank;
    public Long receivedAmount;
    public Long transferFee;
    public Long discount;
  }
}
