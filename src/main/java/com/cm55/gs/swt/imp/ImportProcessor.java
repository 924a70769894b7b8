/*
 * Hook that the import dialog runs as its last check before advancing.
 */
package com.cm55.gs.swt.imp;

public interface ImportProcessor {
  /**
   * バリデーションを行う。
   * @return 続行してよい場合true
   */
  public boolean validate();
}
