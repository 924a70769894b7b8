/*
 * Turns a data source of type C into an import column list.
 */
package com.cm55.gs.swt.imp;

import com.cm55.gs.db.imp.ImportTemplate;

/**
 * カラムリストを供給する
 */
public interface ColumnListProvider<C> {
  ImportTemplate.AList toColumnList(C dataSource);
}
