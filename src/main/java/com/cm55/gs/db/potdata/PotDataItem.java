/*
 * Record of the table gs_pot_data_item (POTデータ項目). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id and the id of its POTデータ only, and takes
 * the default store.
 */
package com.cm55.gs.db.potdata;

import com.cm55.gs.db.pot.PotDataRecord;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * POTデータ項目
 */
@Table2(tableName="gs_pot_data_item", sequence="pdi", comment="POTデータ項目")
public class PotDataItem extends Record {

  /** POTデータID */
  @Column(references=PotDataRecord.class, comment="POTデータID", indexed=true)
  public Long pdi_pot_data_id;
}
