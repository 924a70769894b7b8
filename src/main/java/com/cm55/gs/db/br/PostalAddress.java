/*
 * Record of the table br_postal_address (郵便住所). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.br;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * 郵便住所
 */
@Table2(tableName="br_postal_address", sequence="pad", comment="郵便住所")
public class PostalAddress extends Record {
}
