/*
 * Builds order rows for one fixed supplier, creating each manual row with that supplier and
 * handing it to the inherited row list.
 */
package com.cm55.gs.bl.supplier;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 業者発注テーブル作成用のRowレコードのマネージャ。
 *
 */
public class SupplierOrderRows extends OrderBuilder {

  private final static Logger log = LoggerFactory.getLogger(SupplierOrderRows.class);
  
  /** 業者 */
  private final Supplier supplier;
  
  public SupplierOrderRows(Session session, Supplier supplier) {
    super(session);
    assert supplier != null;
    this.supplier = supplier;
  }
  
  /** 行を作成し、発注書に追加する */
  public ManualRow addRow(Goods goods, String extraName, GsQuantity quantity, GsPrice forcedPrice) {
    // Every row added here is a ManualRow, which matches the cast in the getRow override.
    ManualRow row = new ManualRow(supplier, goods, extraName, quantity, forcedPrice, true);
    addRow(row);
    return row;
  }
  
  @Override
  public ManualRow getRow(int row) {
    return (ManualRow)super.getRow(row);
  }
}
