/*
 * Supplies the location variable-column setup, that is, its root column set and its saved column
 * arrays. Loading tries SettingsStore first, then DbUtil, and finally builds a default. Saving
 * writes only to SettingsStore, under the same LocationVarColumn class-name key.
 */
package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.ColumnSet;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationVarColumnBase extends VarColumnBase {

  @Override
  public ColumnSet createRoot(VarColContext context) {
    return LocationVarColumn.createColumns(context);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<VarColArray> loadArrays() {

    List<VarColArray> result = (List<VarColArray>) SettingsStore.getByKey(session, LocationVarColumn.class.getName());
    // Reached only when the settings store has nothing under the key; the same key is tried in the
    // stored data.
    if (result == null) result = (List<VarColArray>) DbUtil.loadData(session, LocationVarColumn.class.getName());
    // With neither source holding data, the result is one VarColArray built from getColumns().
    if (result == null) {
      result = new ArrayList<VarColArray>();
      result.add(new VarColArray(getColumns()));
    }
    return result;
  }

  @Override
  public void saveArrays(List<VarColArray> arrays) {
    SettingsStore.putByKey(session, LocationVarColumn.class.getName(), arrays);
  }
}
