/*
 * Shows the user-defined columns of one record class as choices in a selection dialog. The
 * constructor gets the definitions from the session's definition store and maps each one to its
 * title. The definitions and titles go to addItems as parallel arrays, so label i stands for
 * definition i.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

/**
 * ユーザ定義列を選択する。
 * <ul>
 * <li>その時点で定義されたユーザ定義列名を表示する
 * </ul>
 * 
 */
public class UserColumnChooser extends SelectionDialog<UserColDefTable> {

  public UserColumnChooser(Shell parent, Session session, Class<? extends Record> recordClass) {
    super(parent);
    // ユーザ定義列マネージャを取得
    UserColDefTable.UserColumnDefStore store =
        (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);
    // テーブルNoに対応する定義列を取得
    UserColDefTable[] defs = store.findAllForTable(recordClass);
    String[] names = new Converter<UserColDefTable, String>(String.class) {
      @Override
      public String convert(UserColDefTable t) {
        return t.ucd_title;
      }
    }.toTypedArray(defs);

    addItems(createTopMenu(), defs, names);
  }
}
