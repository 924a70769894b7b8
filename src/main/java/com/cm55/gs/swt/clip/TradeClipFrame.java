/*
 * Window that lists clipped customer trades and hands the selected ones to other screens as
 * CustomerTrade records. A shared holder creates the single frame with a TradeClipPanel.
 * getInstance shows it. loadTrades reads the current selection through requireSelection and
 * fetches the matching trades from the session's trade store.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.customer.CustomerTrade;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.util.ArrayUtil;
import com.cm55.util.ProgressInfo;

public class TradeClipFrame extends RecordClipFrame<CustomerTrade, TradeClipPanel> {

  private TradeClipFrame() {
    super("取引クリップ", Icons.goodsIcon, new TradeClipPanel());
  }

  /**
   * The holder's createFrame is the only caller of the private constructor.
   */
  static WindowFrame.FrameHolder<TradeClipFrame> holder = new WindowFrame.FrameHolder<TradeClipFrame>() {
    @Override
    protected TradeClipFrame createFrame() { return new TradeClipFrame(); }
  };

  public static TradeClipFrame getInstance() {
    return holder.showFrame();
  }

  /** 選択された取引リストを返す */
  @Override
  public CustomerTrade[] queryRecords(Session session) {
    Long[] ids = requireSelection();
    if (ids == null) return new CustomerTrade[0];
    CustomerTrade.TradeStore store = (CustomerTrade.TradeStore) session.getRelated(CustomerTrade.class);
    return ArrayUtil.dropNulls(store.getRecords((ProgressInfo) null, ids));
  }

  /** 取引クリップで選択された取引リストを返す */
  public static CustomerTrade[] loadTrades(Session session) {
    return holder.ensureFrame().queryRecords(session);
  }

}
