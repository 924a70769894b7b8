/*
 * Import template for free order rows, built directly on ImportTemplate. It supplies the column
 * set from GoodsColumnFunc.orderColumns for the given context, and the nested AList creates
 * new instances.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

@Persistent
public class FreeOrderImportTemplate extends ImportTemplate {

  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(FreeOrderImportTemplate.class);
  
  @Override
  public ColumnSet createReader(ImportContext ctx) {
    return GoodsColumnFunc.orderColumns(ctx);
  }
 
  /**
   * Lets the template list create fresh free order templates.
   */
  @Persistent
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    @Override
    protected ImportTemplate newTemplate() {
      return new FreeOrderImportTemplate();
    }
  }

}
