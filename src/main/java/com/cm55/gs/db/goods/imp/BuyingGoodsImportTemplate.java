/*
 * Import template for goods buying rows, built directly on ImportTemplate. It supplies the column
 * set from GoodsColumnFunc.purchaseColumns for the given context, and the nested AList creates new
 * instances of it.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

/**
 * 商品仕入れをインポートするテンプレート
 *
 */
@Persistent
public class BuyingGoodsImportTemplate extends ImportTemplate {

  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(BuyingGoodsImportTemplate.class);
  
  @Override
  public ColumnSet createReader(ImportContext ctx) {
    return GoodsColumnFunc.purchaseColumns(ctx);
  }
 
  /**
   * Lets the template list create fresh buying templates.
   */
  @Persistent
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    @Override
    protected ImportTemplate newTemplate() {
      return new BuyingGoodsImportTemplate();
    }
  }

}
