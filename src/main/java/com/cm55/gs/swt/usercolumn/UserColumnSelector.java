/*
 * A choice list of the user-defined columns, tied to one annotated property. The constructor reads
 * the property's ColumnDescription: enabled and name go to the base list, and valueType gives the
 * record class whose definitions are listed. loadItems fills objects and labels as parallel arrays
 * of definitions and titles, then selects the property's current value. changed writes the
 * selection back to the property.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.gs.binding.ColumnDescription;
import com.cm55.gs.binding.ObjectProperties;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.grid.ComboWrapper;
import com.cm55.util.Converter;

/**
 * ユーザ定義列セレクタ
 * 
 */
public class UserColumnSelector extends ObjectListBase<UserColDefTable> {

  /** プロパティ */
  protected ObjectProperties.Property property;
  
  /** テーブルNoに対応するレコードのクラス */
  protected Class<? extends Record> recordClass;

  public UserColumnSelector(
      ObjectProperties.Property property
  ) {
    super(((ColumnDescription)property.getAnnotation()).enabled(), ((ColumnDescription)property.getAnnotation()).name());
    // valueType here names the record class of the table, not the type of the property's value.
    this.recordClass = (Class<? extends Record>)((ColumnDescription)property.getAnnotation()).valueType();
    this.property = property;
  }

  @Override
  protected void loadItems() {
    // ユーザ定義列マネージャを取得
    UserColDefTable.UserColumnDefStore store =
        (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);

    // テーブルNoに対応する定義列を取得
    objects = store.findAllForTable(recordClass);
    labels = new Converter<UserColDefTable, String>(String.class) {
      @Override
      public String convert(UserColDefTable rec) {
        return rec.ucd_title;
      }
    }.toTypedArray(objects);
    
    // プロパティから現在値を取得
    UserColDefTable defTable = (UserColDefTable)property.getValue();
    select(defTable, false);
  }

  @Override
  public void comboSelection(ComboWrapper.ComboSelectionEvent e) {
    super.comboSelection(e);
    // 選択値をプロパティに設定
    property.setValue(getValue());
  }

}
