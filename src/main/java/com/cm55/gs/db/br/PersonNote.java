/*
 * Record of the table br_person_note (個人メモ). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 個人メモ
 */
@Table2(tableName="br_person_note", sequence="pnt", comment="個人メモ")
public class PersonNote extends Record {
}
