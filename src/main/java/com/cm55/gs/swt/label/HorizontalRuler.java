/*
 * Draws horizontal-ruler ticks as vertical lines at the given x, reaching up from the ruler's last
 * pixel row by the tick length.
 */
package com.cm55.gs.swt.label;

import org.eclipse.swt.graphics.GC;

/**
 * 横定規である。
 *
 */
class HorizontalRuler extends RulerCanvas.RulerTicks {

  final RulerCanvas canvas;

  HorizontalRuler(RulerCanvas canvas) {
    canvas.super();
    this.canvas = canvas;
  }

  @Override
  protected void drawTick(GC g, int position, int length) {
    g.drawLine(position, canvas.rulerSize-1-length, position, canvas.rulerSize-1);
  }

}
