/*
 * Cycles row backgrounds through three colors by row modulo 3, so row 4 gets light yellow. Rows
 * must be non-negative.
 */
package com.cm55.grid;

import org.eclipse.swt.graphics.Color;

public class RowColorProvider implements ColorProvider {

  public static final Color[] rowColors = new Color[] {
    Colors.COLOR_WHITE,
    Colors.COLOR_LIGHT_YELLOW,
    Colors.COLOR_LIGHT_CYAN,
  };
  
  @Override
  public Color colorAt(int row) {
    return rowColors[row % rowColors.length];
  }

}
