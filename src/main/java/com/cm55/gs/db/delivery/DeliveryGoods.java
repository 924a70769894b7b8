/*
 * Record of the table gs_deliv_goods (配送商品区分). It holds a place in RootIds' table numbers; the
 * goods lines of a delivery themselves are DeliveryRecord rows (gs_delivery_goods), which the
 * screens that write DeliveryGoods read the same way. No job reads or writes this table's rows, so
 * it maps the table with its id and its delivery only, and takes the default store.
 */
package com.cm55.gs.db.delivery;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 配送商品区分
 */
@Table2(tableName="gs_deliv_goods", sequence="dlg", comment="配送商品区分")
public class DeliveryGoods extends Record {

  /** 配送ID */
  @Column(references=Delivery.class, comment="配送ID", indexed=true)
  public Long dlg_delivery_id;
}
