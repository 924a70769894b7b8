/*
 * Common abstract base for the goods import templates. It adds nothing to ImportTemplate, so each
 * subclass still supplies its own createReader.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.imp.ImportTemplate;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;
import com.cm55.util.Persistent;

/**
 * 商品インポート用テンプレートの基本クラス
 *
 */
@Persistent
abstract public class GoodsImportTemplate extends ImportTemplate {

  private static final long serialVersionUID = 1L;
	private static final Logger log = LoggerFactory.getLogger(GoodsImportTemplate.class);
  
}
