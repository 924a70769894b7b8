/*
 * GridControl that fills cells without their own background color with a per-row color from a
 * ColorProvider, by default a RowColorProvider. Cells that bring their own background keep it.
 */
package com.cm55.grid;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

/**
 * 背景色の指定がないセルを、行ごとの色で塗るテーブル
 *
 */
public class RowColoredTable extends GridControl {


	public RowColoredTable(Composite c) {
		super(c);
	}

	protected ColorProvider rowColoring = new RowColorProvider();
	/**
	 * Must not be null, because every uncolored cell calls colorAt on it. The new provider takes
	 * effect on the next paint.
	 */
	public void setRowColoring(ColorProvider coloring) {
		this.rowColoring = coloring;
	}

  @Override
	protected void paintCellContent(GC gc, int row, int col, Rectangle rect, int flags, String s, int alignment, Color backColor, Color foreColor, boolean editable) {
  	if (backColor == null) {
  		backColor = rowColoring.colorAt(row);
  	}
  	super.paintCellContent(gc, row, col, rect, flags, s, alignment, backColor, foreColor, editable);
  }


}
