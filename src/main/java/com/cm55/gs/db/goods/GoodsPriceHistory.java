/*
 * Record of the table gs_goods_price_hist (商品価格履歴). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 商品価格履歴
 */
@Table2(tableName="gs_goods_price_hist", sequence="gph", comment="商品価格履歴")
public class GoodsPriceHistory extends Record {
}
