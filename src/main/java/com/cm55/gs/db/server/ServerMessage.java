/*
 * Record of the table gs_server_message (サーバメッセージ). It holds a place in RootIds' table numbers; no job of the program
 * reads or writes its rows, so it maps the table with its id only and takes the default store.
 */
package com.cm55.gs.db.server;

import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Table2;

/**
 * サーバメッセージ
 */
@Table2(tableName="gs_server_message", sequence="smg", comment="サーバメッセージ")
public class ServerMessage extends Record {
}
