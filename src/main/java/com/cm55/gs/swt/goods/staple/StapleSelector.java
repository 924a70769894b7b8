/*
 * Drop-down of the staple kinds in their display order, with "none" first. Picking one fires
 * ObjectSelector.CategoryStateSelection with the Staple, or null for none.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

/**
 * 定番区分の選択
 */
public class StapleSelector extends ObjectListBase<Staple> {

  public StapleSelector(String title) {
    super(true, title);
  }

  @Override
  protected void loadObjects() {
    Staple.StapleKindStore store = (Staple.StapleKindStore) session.getStore(Staple.class);
    objects = store.getAll(null);
    labels = new Converter<Staple, String>(String.class) {
      @Override
      public String convert(Staple rec) {
        return rec.stk_name;
      }
    }.toTypedArray(objects);
  }
}
