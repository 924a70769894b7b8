/*
 * Text field for a name (category, title, remark). With checkInput on, isValid refuses a blank
 * name unless allowEmpty is set; the search fields turn the check off or refuse blanks.
 */
package com.cm55.gs.swt.viewer;

import com.cm55.grid.TextEdit;

/**
 * 名称入力フィールド
 */
public class CategoryNameInput extends TextEdit {

  /** 入力内容を検査する */
  protected boolean checkInput = true;

  /** 空白の名称を許す */
  protected boolean allowEmpty = false;

  @Override
  public boolean isValid() {
    if (!checkInput) return true;
    return allowEmpty || getText().trim().length() > 0;
  }
}
