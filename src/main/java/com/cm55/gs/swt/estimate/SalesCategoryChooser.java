/*
 * Fills an ObjectListBase with every sales category from the store under the title 販売区分選択. The
 * objects and labels are index-aligned arrays, and each label is the category's sct_name.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.gs.db.customer.SalesCategory;
import com.cm55.gs.swt.chooser.ObjectListBase;
import com.cm55.util.Converter;

/**
 * SalesCategoryの選択ダイアログ
 *
 */
public class SalesCategoryChooser extends ObjectListBase<SalesCategory> {

  SalesCategoryChooser() {
    super("販売区分選択");
  }
  
  @Override
  protected void loadItems() {
    SalesCategory.SalesCategoryStore store = (SalesCategory.SalesCategoryStore) session.getStore(SalesCategory.class);
    this.objects = store.getAll(null);
    this.labels = new Converter<SalesCategory, String>(String.class) {
      @Override
      protected String convert(SalesCategory cat) {
        return cat.sct_name;
      }
    }.toTypedArray(objects);
  }
  
}
