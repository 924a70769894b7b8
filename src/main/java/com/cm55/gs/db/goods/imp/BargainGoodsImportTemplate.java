/*
 * Import template for bargain goods rows. Its only job is to supply the column set that
 * GoodsColumnFunc.bargainColumns builds for the given import context, and the nested AList creates
 * new instances of it.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

/**
 * 特売商品をインポートするテンプレート
 *
 */
@Persistent
public class BargainGoodsImportTemplate extends GoodsImportTemplate {

  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(BargainGoodsImportTemplate.class);
  
  @Override
  public ColumnSet createReader(ImportContext ctx) {
    return GoodsColumnFunc.bargainColumns(ctx);
  }
 
  /**
   * Lets the template list create fresh bargain templates.
   */
  @Persistent
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    @Override
    protected ImportTemplate newTemplate() {
      return new BargainGoodsImportTemplate();
    }
  }

}
