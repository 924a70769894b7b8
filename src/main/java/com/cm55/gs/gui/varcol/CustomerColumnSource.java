/*
 * Column source for customer columns; saved arrays live in the settings store under the
 * CustomerVarColumn class name.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomerColumnSource extends VarColumnBase {

  @Override
  public ColumnSet createRoot(VarColContext ctx) {
    return CustomerVarColumn.buildRoot(ctx);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<VarColArray> loadArrays() {
    
    var list = (List<VarColArray>) 
        SettingsStore.getByKey(session, CustomerVarColumn.class.getName());
    // If nothing is found, falls back to DbUtil data under the same key, then to one arrangement
    // of the default columns. saveArrays writes only to the settings store, so later loads read
    // from there.
    if (list == null) {
      // システム共通テーブルから移行
      list = (List<VarColArray>) 
          DbUtil.loadData(session, CustomerVarColumn.class.getName());
    }
    // なければ、作成して返す
    if (list == null) {
      list = new ArrayList<>();
      list.add(new VarColArray(getColumns()));
    }
    return list;
  }

  @Override
  public void saveArrays(List<VarColArray> list) {
    SettingsStore.putByKey(session, CustomerVarColumn.class.getName(), list);
  }
  
}
