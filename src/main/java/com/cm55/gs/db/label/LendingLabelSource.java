/*
 * Exposes one lending item to label templates. The item is fetched on first use and cached.
 * getGoods wraps the item's goods in a GoodsLabelSource, so a template can reach the goods
 * properties through this source.
 */
package com.cm55.gs.db.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.lending.LendIndiv;
import com.cm55.gs.orm.Session;
import com.cm55.util.BeanMarker;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

@BeanMarker
public class LendingLabelSource {
  private static final Logger log = LoggerFactory.getLogger(LendingLabelSource.class);

  /** セッション */
  private Session session;

  /** 貸出品ID */
  private Long lendingId;

  /** 貸出品 */
  private LendIndiv lending;

  /**
   * コンストラクタ
   */
  public LendingLabelSource(Session session, Long lendingId) {
    this.session = session;
    this.lendingId = lendingId;
  }

  /**
   * 貸出品を取得する
   */
  private LendIndiv getLending() {
    // After the first fetch, all getters share the cached item.
    if (lending != null) return lending;
    return lending = (LendIndiv) session.getById(lendingId);
  }

  /**
   * 貸出品コードを取得する
   */
  public String getCodeStr() {
    return "" + getLending().ldi_code;
  }

  /**
   * 貸出品ストアコードを取得する
   */
  public String getInstoreCode() {
    InstoreJan instore = InstoreJan.load(session);
    // The lending code is turned into an in-store code by the lending head accessor of a freshly
    // loaded InstoreJan.
    return instore.getLendingHeadAccessor().formatJanOrNull(getLending().ldi_code);
  }

  /**
   * 登録日を取得する
   */
  public String getRegisteredDateStr() {
    return getLending().ldi_registered_date.toString();
  }

  /**
   * 処分日を取得する
   */
  public String getDisposedDateStr() {
    EDate disposedDate = getLending().ldi_disposed_date;
    // An item that has not been disposed of yields an empty string.
    if (disposedDate == null) return "";
    return disposedDate.toString();
  }

  /**
   * 備考を取得する
   */
  public String getRemarks() {
    return orEmpty(getLending().ldi_remarks);
  }


  /**
   * 貸出品商品ラベル
   */
  public GoodsLabelSource getGoods() {
    // A new GoodsLabelSource is created on each call, and its constructor loads the InstoreJan
    // settings again.
    return new GoodsLabelSource(session, getLending().ldi_goods_id, null);
  }


  private String orEmpty(String x) {
    if (x == null) x = "";
    return x;
  }
}
