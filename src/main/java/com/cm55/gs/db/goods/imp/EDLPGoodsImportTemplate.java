/*
 * Import template for EDLP goods rows. It supplies the column set that GoodsColumnFunc.edlpColumns
 * builds for the given import context, and the nested AList creates new instances of it.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

/**
 * EDLPをインポートするテンプレート
 *
 */
@Persistent
public class EDLPGoodsImportTemplate extends GoodsImportTemplate {

  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(EDLPGoodsImportTemplate.class);
  
  @Override
  public ColumnSet createReader(ImportContext context) {
    return GoodsColumnFunc.edlpColumns(context);
  }
 
  /**
   * Lets the template list create fresh EDLP templates.
   */
  @Persistent
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    
    @Override
    protected ImportTemplate newTemplate() {
      return new EDLPGoodsImportTemplate();
    }
  }

}
