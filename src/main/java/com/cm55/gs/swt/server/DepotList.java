/*
 * A drop-down list of depots that uses the array given to setDepots when there is one, and
 * otherwise only the displayed depots from the store. Each depot is labelled with its dpt_name,
 * and setDepot selects a depot by matching its f_id.
 */
package com.cm55.gs.swt.server;

import com.cm55.gs.db.server.Depot;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

import java.util.Objects;

public class DepotList extends ObjectListBase<Depot> {

  /** setDepotsで与えられた選択対象。nullならストアから読む */
  private Depot[] givenDepots;

  public DepotList(boolean blankFlag, String title) {
    super(blankFlag, title);
  }

  public DepotList(String title) {
    super(title);
  }
  @Override
  protected void fetchItems() {
    Depot.DepotStore store = (Depot.DepotStore) session.getStore(Depot.class);
    if (givenDepots != null)
      objects = givenDepots;
    else
      objects = store.findDisplayed();
    labels = new Converter<Depot, String>(String.class) {
      @Override
      public String convert(Depot from) {
        return from.dpt_name;
      }
    }.toTypedArray(objects);
  }

  /** 選択中のデポ。未選択・指定無しならnull */
  public Depot getDepot() {
    return getValue();
  }

  /** 同じIDのデポを選択する。無いかnullなら先頭（指定無し）になる */
  public void setDepot(Depot depot) {
    Depot found = null;
    if (depot != null && objects != null) {
      for (Depot d : objects) {
        // There is no break, so a later depot with the same f_id replaces an earlier match. If
        // nothing matches, null selects the first entry.
        if (Objects.equals(d.f_id, depot.f_id)) found = d;
      }
    }
    select(found, false);
  }

  /** 選択対象のデポを指定して選択肢を作り直す */
  public void setDepots(Depot[] depots) {
    givenDepots = depots;
    reload();
  }
}
