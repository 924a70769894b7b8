package com.cm55.gs.swt.server;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

public class DepotFilterList extends ObjectListBase<Depot> {
  
  private boolean displayOnly;

  public DepotFilterList(boolean blankFlag, String title) {
    this(blankFlag, title, false);
  }

  public DepotFilterList(boolean blankFlag, String title, boolean displayOnly) {
    super(blankFlag, title);
    this.displayOnly  = displayOnly;
  }

  public DepotFilterList(String title) {
    super(title);
  }


  @Override
  protected void fetchItems() {
    Depot.DepotStore store = (Depot.DepotStore) session.getStore(Depot.class);
    if (displayOnly) 
      objects = store.selectForDisplay();
    else
      objects = store.getAll(null);
    labels = new Converter<Depot, String>(String.class) {
      @Override
      public String convert(Depot from) {
        return from.dpt_name;
      }
    }.toTypedArray(objects);
  }
}
