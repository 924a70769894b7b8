/*
 * The label designs of 商品 labels. A class of its own so that DbUtil keeps them under their own key
 * in gs_preference, apart from the designs of the other label kinds.
 */
package com.cm55.gs.db.label;

import com.cm55.util.Persistent;

/**
 * 商品ラベルデザイン群
 */
@Persistent
public class GoodsLabelDesigns extends LabelDesigns {
  private static final long serialVersionUID = 1L;
}
