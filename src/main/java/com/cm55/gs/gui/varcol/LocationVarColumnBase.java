package com.cm55.gs.gui.varcol;

import com.cm55.gs.db.SettingsStore;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.db.ColumnSet;

import java.util.ArrayList;
import java.util.List;

public abstract class LocationVarColumnBase extends VarColumnBase {

  @Override
  public ColumnSet computeValue(VarColContext context) {
    return LocationVarColumn.createColumns(context);
  }

  @SuppressWarnings("unchecked")
  @Override
  public List<VarColArray> loadColumns() {

    List<VarColArray> result = (List<VarColArray>) SettingsStore.load(queries, LocationVarColumn.class.getName());
    if (result == null) result = (List<VarColArray>) DbUtil.load(queries, LocationVarColumn.class.getName());
    if (result == null) result = new ArrayList<VarColArray>();
    return result;
  }

  @Override
  public void saveColumns(List<VarColArray> arrays) {
    SettingsStore.store(queries, LocationVarColumn.class.getName(), arrays);
  }
}
