/*
 * Customer-trade version of the clip panel, adding columns for clip time, trade date and time,
 * terminal, staff, customer and amount. Slots copy their display values from the trade and its
 * Trace when they are created. cacheRecords batch-reads the trades first, and a single selected
 * row schedules that trade on the session's trade store.
 */
package com.cm55.gs.swt.clip;

import com.cm55.grid.Item;
import com.cm55.gs.db.clip.TradeClip;
import com.cm55.gs.db.Trace;
import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.customer.trade.TradeInfoPanel;
import com.cm55.util.ETimestamp;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

public class TradeClipPanel extends RecordClipPanel<CustomerTrade, TradeClip.Slot> {

  private static final Logger log = LoggerFactory.getLogger(TradeClipPanel.class);

  public TradeClipPanel() {
    super(TradeClip.class);
  }

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/system/Clip.html#Trade");
  }

  /** リソースの名前設定以外は、({@link RecordClipPanel#initialize()}と同じ動作) */
  @Override protected void initialize() {
    recordTable
    .addColumn("時刻", 50, 0)
    .addColumn("取引日時", 150, 0)
    .addColumn("端末", 100, 0)
    .addColumn("スタッフ", 100, 0)
    .addColumn("顧客", 150, 0)
    .addColumn("金額", 100, 2);
    super.initialize();
  }

  /** 個別取引照会 */
  @Override
  protected Item createInfoItem() {
    TradeInfoPanel infoButton = new TradeInfoPanel();
    addChildren(infoButton);
    // The info panel is attached, and only its item is placed in the bottom row.
    return infoButton.getPanelItem();
  }

  /** 
   * スロット選択時の処理
   */
  @Override
  protected void onSlotSelected(TradeClip.Slot slot) {
   CustomerTrade.TradeStore store = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
   store.select(null, slot.id);
  }

  /**
   * レコードをキャッシュする
   */
  @Override
  protected void cacheRecords(Session session, Long[] ids) {
    // 指定したIdの取引をキャッシュする

    CustomerTrade.TradeStore store = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    if (log.isTraceEnabled()) log.trace("cache start " + System.currentTimeMillis());
    // Only the batch read matters here; newSlot fetches each trade again with getRecord.
    store.getRecords((ProgressInfo) null, ids);
    if (log.isTraceEnabled()) log.trace("cache end " + System.currentTimeMillis());
  }

  @Override
  protected TradeClip.Slot newSlot(Session session, Long id) {
    if (log.isTraceEnabled()) log.trace("newSlot " + id);  
    CustomerTrade.TradeStore tradeStore = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    CustomerTrade trade = tradeStore.getRecord(id);
    // No record means no slot, so addRecords skips the id and warns.
    if (trade == null) return null;
    TradeClip.Slot slot = new TradeClip.Slot(id);
    Trace trace = trade.getTrace();
    // The timestamp joins the trace's separate date and time fields.
    slot.timestamp = new ETimestamp(trace.trc_date, trace.trc_time);
    slot.terminalName =trace.getTerminal().trm_name;
    slot.staffName = trace.getStaff().getName();
    slot.customerName = "";
    // Trades without a customer id keep an empty customer name instead of looking up a customer.
    if (trade.ctd_customer_id != null) slot.customerName = trade.getCustomer().getName();
    slot.price = trade.ctd_sales_price;
    return slot;
  }
  
}
