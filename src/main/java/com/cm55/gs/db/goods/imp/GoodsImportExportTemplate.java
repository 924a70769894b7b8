/*
 * Goods template with a fixed column layout. Instead of a GoodsColumnFunc preset, it builds its
 * column tree directly from four goods column functions, and the nested AList creates new
 * instances of it.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.ColumnSet;
import com.cm55.gs.db.imp.ColumnFunc;
import com.cm55.gs.db.imp.ImportContext;
import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

/**
 * 商品エクスポート用テンプレート
 *
 */
@Persistent
public class GoodsImportExportTemplate extends GoodsImportTemplate {
  
  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(GoodsImportExportTemplate.class);
  
  @Override
  public ColumnSet createReader(ImportContext ctx) {
    // Columns are built in this array order: code, JAN code, supplier code, then name. Changing
    // the order changes the order of the tree.
    Class FUNCS[] = {
      GoodsColumnFunc.Code.class,
      GoodsColumnFunc.JanCode.class,
      GoodsColumnFunc.SuppCode.class,
      GoodsColumnFunc.Name.class,
    };
    return ColumnFunc.buildTree(ctx, FUNCS);
  }
  
  @Persistent
  public static class AList extends ImportTemplate.AList {
    private static final long serialVersionUID = 1L;
    @Override
    protected ImportTemplate newTemplate() {
      return new GoodsImportExportTemplate();
    }
  }
}
