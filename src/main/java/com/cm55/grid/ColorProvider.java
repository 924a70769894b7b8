/*
 * Maps an integer index to an SWT Color for indexed colouring.
 */
package com.cm55.grid;

import org.eclipse.swt.graphics.Color;

public interface ColorProvider {
  
  /**
   * 指定インデックスの色をかえす。<br/>
   * @param index インデックス
   * @return 色
   */
  Color colorAt(int index);
}
