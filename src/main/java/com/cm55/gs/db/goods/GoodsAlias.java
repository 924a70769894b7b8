/*
 * Record of the table gs_goods_alias (商品別名). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 商品別名
 */
@Table2(tableName="gs_goods_alias", sequence="gal", comment="商品別名")
public class GoodsAlias extends Record {
}
