/*
 * Paints a ScreenBuffer onto a PaintCanvas2. setScreen swaps which buffer is observed, the
 * buffer's onChanged calls queue a redraw on the display thread, and paint draws a white framed
 * box, the text rows and an underline cursor. Only every second buffer row is drawn, so the box is
 * half as many text lines tall as the buffer has rows.
 */
package com.cm55.third.phl.simulator;

import com.cm55.grid.Colors;
import com.cm55.grid.PaintCanvas2;
import com.cm55.grid.PaintCanvas2.PaintInfo;
import com.cm55.third.sjis.SymbolName;
import com.cm55.third.phl.screen.ScreenBuffer;
import com.cm55.third.phl.screen.ScreenBuffer.Cursor2;
import com.cm55.third.phl.screen.ScreenBuffer.DirtyRect;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * PHL画面を描画するPainter
 */
public class TerminalPainter implements ScreenBuffer.ChangeListener {

  protected PaintCanvas2 canvas;
  
  protected Display display;
  
  protected Font font;
  
  protected ScreenBuffer screen;
  
  public TerminalPainter(PaintCanvas2 canvas) {
    this.canvas = canvas;
    canvas.addListener(PaintInfo.class, this, "paint");
    display = canvas.getControl().getDisplay();
    font = new Font(canvas.getControl().getDisplay(), "ＭＳ ゴシック", 12, SWT.NONE);
    canvas.getControl().addDisposeListener(e -> font.dispose());
  }
  
  public void setScreen(ScreenBuffer screen) {
    // Unsubscribing from the old buffer first stops a discarded screen from causing redraws;
    // passing null detaches it and paint then draws nothing.
    if (this.screen != null) this.screen.removeListener(this);
    this.screen = screen;
    if (this.screen != null) this.screen.addListener(this);    
    if (this.screen != null) fitScreen(canvas.getControl());
    canvas.redraw();
  }
  
  /**
   * 画面全体が見えるよう、描画領域が足りなければシェルをその分広げる
   */
  private void fitScreen(Control control) {
    var gc = new GC(control);
    gc.setFont(font);
    var d = gc.stringExtent("M");
    gc.dispose();
    var area = control.getSize();
    var dw = Math.max(0, d.x * screen.getColumns() + 10 - area.x);
    var dh = Math.max(0, d.y * screen.getRows() / 2 + 10 - area.y);
    if (dw == 0 && dh == 0) return;
    var shell = control.getShell();
    shell.setSize(shell.getSize().x + dw, shell.getSize().y + dh);
  }

  @Override
  public void onChanged(DirtyRect rect) {
    // asyncExec lets a change reported on any thread queue a redraw without waiting, and the
    // disposed check skips it once the canvas is gone.
    display.asyncExec(new Runnable() {
      @Override
      public void run() {
        if (!canvas.isDisposed()) canvas.redraw();
      }
    });
  }
  
  @EventHandler
  public void paint(PaintInfo info) {
    if (screen == null) return;
    var numRows = screen.getRows();
    var numColumns = screen.getColumns();
    
    info.gc.setFont(font);
    
    var d = info.gc.stringExtent("M");
    var charWidth = d.x;
    var charHeight = d.y;
    
    var totalWidth = charWidth * numColumns;
    var totalHeight = charHeight * numRows / 2;
    
    // TARGET画面そのものの位置を設定
    int MARGIN = 4;
    // Centers the box but keeps it at least MARGIN from the edge so the 4-pixel frame stays
    // visible; a 300-pixel area with 280-pixel text gives left 10.
    var left = Math.max(0, (info.clientArea.width-totalWidth)/2);
    var top = Math.max(0, (info.clientArea.height-totalHeight)/2);
    left = Math.max(left, MARGIN);
    top = Math.max(top, MARGIN);
    
    var frame = new Rectangle(left-MARGIN, top-MARGIN, totalWidth+MARGIN*2, totalHeight+MARGIN*2);
    info.gc.setBackground(Colors.COLOR_WHITE);
    info.gc.fillRectangle(frame);    
    info.gc.drawRectangle(frame);
    
    // 画面を表示
    var y = top;
    // For a 12-row buffer, rows 1, 3, 5, 7, 9 and 11 are drawn on 6 lines, matching totalHeight as
    // charHeight times rows over 2.
    for (var row = 0; row < numRows; row += 2) {
      SymbolName sjis = screen.getRowText(row + 1);
      info.gc.drawString(sjis.toString(), left, y, true);
      y += charHeight;
    }
    Cursor2 cursor = screen.getCursor();
    if (cursor == null) return;
    var x = left + cursor.x * charWidth;
    // The cursor row is halved to match the skipped rows, and the underline sits on the cell's
    // bottom pixel row.
    y = top + (cursor.y / 2) * charHeight;
    info.gc.drawLine(x, y + charHeight-1, x + charWidth, y + charHeight-1);
    
  }
}
