/*
 * Record of the table gs_inv_snapshot_detail (在庫スナップショット明細). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its 在庫スナップショット only, and takes
 * the default store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 在庫スナップショット明細
 */
@Table2(tableName="gs_inv_snapshot_detail", sequence="isd", comment="在庫スナップショット明細")
public class InventorySnapshotDetail extends Record {

  /** 在庫スナップショットID */
  @Column(references=InventorySnapshot.class, comment="在庫スナップショットID", indexed=true)
  public Long isd_inv_snapshot_id;
}
