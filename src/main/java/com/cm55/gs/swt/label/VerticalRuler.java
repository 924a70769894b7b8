/*
 * Draws vertical-ruler ticks as horizontal lines at the given y, reaching left from the ruler's
 * last pixel column by the tick length.
 */
package com.cm55.gs.swt.label;

import org.eclipse.swt.graphics.GC;

/**
 * 縦定規である。
 *
 */
class VerticalRuler extends RulerCanvas.RulerTicks {

  final RulerCanvas canvas;

  VerticalRuler(RulerCanvas canvas) {
    canvas.super();
    this.canvas = canvas;
  }

  @Override
  protected void drawTick(GC g, int position, int length) {
    g.drawLine(
        canvas.rulerSize-1-length, position,
        canvas.rulerSize-1, position);
  }
}
