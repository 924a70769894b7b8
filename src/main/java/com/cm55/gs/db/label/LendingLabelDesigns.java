/*
 * The label designs of 貸出 labels. A class of its own so that DbUtil keeps them under their own key
 * in gs_preference, apart from the designs of the other label kinds.
 */
package com.cm55.gs.db.label;

import com.cm55.util.Persistent;

/**
 * 貸出ラベルデザイン群
 */
@Persistent
public class LendingLabelDesigns extends LabelDesigns {
  private static final long serialVersionUID = 1L;
}
