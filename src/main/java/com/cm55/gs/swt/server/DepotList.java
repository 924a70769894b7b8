package com.cm55.gs.swt.server;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

public class DepotList extends ObjectListBase<Depot> {
  public DepotList(boolean blankFlag, String title) {
    super(blankFlag, title);
  }

  public DepotList(String title) {
    super(title);
  }
  @Override
  protected void fetchItems() {
    Depot.DepotStore store = (Depot.DepotStore) session.getStore(Depot.class);
    objects = store.selectForDisplay();
    labels = new Converter<Depot, String>(String.class) {
      @Override
      public String convert(Depot from) {
        return from.dpt_name;
      }
    }.toTypedArray(objects);
  }
}
