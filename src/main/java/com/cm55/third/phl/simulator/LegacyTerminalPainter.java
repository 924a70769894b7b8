/*
 * Same drawing as TerminalPainter, but for a PaintCanvas and its PaintEvent; TerminalPanel holds
 * this type as its renderer. The buffer notifies onChanged, which queues a redraw, and paint
 * renders a centered white framed box with every second buffer row as one text line plus an
 * underline at the cursor.
 */
package com.cm55.third.phl.simulator;

import com.cm55.grid.Colors;
import com.cm55.third.sjis.SymbolName;
import com.cm55.third.phl.screen.ScreenBuffer;
import com.cm55.third.phl.screen.ScreenBuffer.Cursor2;
import com.cm55.third.phl.screen.ScreenBuffer.DirtyRect;
import com.cm55.ui.swt.PaintCanvas;
import com.cm55.ui.swt.PaintCanvas.PaintEvent;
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
public class LegacyTerminalPainter implements ScreenBuffer.ChangeListener {

  protected PaintCanvas canvas;
  
  protected Display display;
  
  protected Font font;
  
  /** The canvas is built after this painter, so the font's disposal is tied to it at the first paint. */
  private boolean fontDisposalSet;
  
  protected ScreenBuffer screen;
  
  public LegacyTerminalPainter(PaintCanvas canvas) {
    this.canvas = canvas;
    canvas.addListener(PaintEvent.class, this, "paint");
    display = canvas.getDisplay();
    font = new Font(canvas.getDisplay(), "ＭＳ ゴシック", 12, SWT.NONE);
  }
  
  public void setScreen(ScreenBuffer screen) {
    // Removing itself from the old buffer before adding itself to the new one leaves at most one
    // buffer notifying this painter.
    if (this.screen != null) this.screen.removeListener(this);
    this.screen = screen;
    if (this.screen != null) this.screen.addListener(this);    
    if (this.screen != null) fitScreen(canvas.<Control>getControl());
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
    // The redraw is queued rather than run inline, so the notifying thread never waits on
    // painting; a disposed canvas is skipped.
    display.asyncExec(new Runnable() {
      @Override
      public void run() {
        if (!canvas.isDisposed()) canvas.redraw();
      }
    });
  }
  
  @EventHandler
  public void paint(PaintEvent event) {
    if (!fontDisposalSet) canvas.<Control>getControl().addDisposeListener(e -> font.dispose());
    fontDisposalSet = true;
    if (screen == null) return;
    var numRows = screen.getRows();
    var numColumns = screen.getColumns();
    
    event.gc.setFont(font);
    
    var d = event.gc.stringExtent("M");
    var charWidth = d.x;
    var charHeight = d.y;
    
    var totalWidth = charWidth * numColumns;
    // Halved because paint draws one text line per pair of buffer rows; 16 rows give 8 lines.
    var totalHeight = charHeight * numRows / 2;
    
    // TARGET画面そのものの位置を設定
    int MARGIN = 4;
    var left = Math.max(0, (event.clientArea.width-totalWidth)/2);
    var top = Math.max(0, (event.clientArea.height-totalHeight)/2);
    // The extra clamp to MARGIN means a text area wider than the canvas starts at 4 rather than 0,
    // keeping the frame's left and top edges on screen.
    left = Math.max(left, MARGIN);
    top = Math.max(top, MARGIN);
    
    var frame = new Rectangle(left-MARGIN, top-MARGIN, totalWidth+MARGIN*2, totalHeight+MARGIN*2);
    event.gc.setBackground(Colors.COLOR_WHITE);
    event.gc.fillRectangle(frame);    
    event.gc.drawRectangle(frame);
    
    // 画面を表示
    var y = top;
    for (var row = 0; row < numRows; row += 2) {
      // Row numbers passed are 1, 3, 5 and so on, so the even-indexed rows are never shown.
      SymbolName sjis = screen.getRowText(row + 1);
      event.gc.drawString(sjis.toString(), left, y, true);
      y += charHeight;
    }
    Cursor2 cursor = screen.getCursor();
    if (cursor == null) return;
    var x = left + cursor.x * charWidth;
    y = top + (cursor.y / 2) * charHeight;
    event.gc.drawLine(x, y + charHeight-1, x + charWidth, y + charHeight-1);
    
  }
}
