/*
 * The history of one customer trade (returns, payments, deliveries) as the detail history report
 * reads it: TradeHistory's items, by date and time, seen as slots with a date and a text.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.orm.Session;
import com.cm55.util.EDate;

/**
 * 取引の履歴（TradeHistory）
 */
public class HistoryModel extends TradeHistory {

  /** 履歴。日時順 */
  public final HistorySlot[] slots;

  public HistoryModel(Session session, Long tradeId) {
    super(session, tradeId);
    slots = items;
  }

  /** 履歴の一件。toStringはその内容 */
  public interface HistorySlot {
    EDate getDate();
  }
}
