/*
 * Import template for full goods registration. It supplies every goods column through
 * GoodsColumnFunc.allColumns, and the nested AList creates new instances of it.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

/**
 * 商品インポートテンプレート
 *
 */
@Persistent
public class GoodsRegisterImportTemplate extends GoodsImportTemplate {

  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(GoodsRegisterImportTemplate.class);
  
  @Override
  public ColumnSet createReader(ImportContext ctx) {
    return GoodsColumnFunc.allColumns(ctx);
  }
  
  /**
   * Only delegates, so the column count is handled exactly as in ImportTemplate.
   */
  @Override
  protected void setColumnCount(int size) {
    super.setColumnCount(size);
  }
  
  /**
   * Lets the template list create fresh registration templates.
   */
  @Persistent
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    @Override
    protected ImportTemplate newTemplate() {
      return new GoodsRegisterImportTemplate();
    }
  }

  
}
