/*
 * Record of the table gs_depot_zone (デポゾーン). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its デポ only, and takes
 * the default store.
 */
package com.cm55.gs.db.inventory;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * デポゾーン
 */
@Table2(tableName="gs_depot_zone", sequence="dzn", comment="デポゾーン")
public class DepotZone extends Record {

  /** デポID */
  @Column(references=Depot.class, comment="デポID", indexed=true)
  public Long dzn_depot_id;
}
