/*
 * Wraps a ScrolledCanvas as a custom control whose canvas is repainted through an overridable
 * paint hook. createControl must run first, because it builds the view, and the position, size and
 * scroll methods all forward to that view. On every paint event the whole client area is cleared
 * to white and the foreground is set to black. Then paint receives a PaintInfo holding the GC, the
 * client area and the damaged rectangle.
 */
package com.cm55.grid;

import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PaintCanvas extends CustomControl {
  
  protected ScrolledCanvas view;
  
  @Override
  public Control createControl(Composite parent) {
    view = new ScrolledCanvas(parent, 0);
    Canvas canvas = view.getCanvas();
    canvas.addPaintListener(new PaintListener() {
      public void paintControl(PaintEvent e) {
        Rectangle clientArea = canvas.getClientArea();
        
        e.gc.setBackground(Colors.COLOR_WHITE);
        e.gc.fillRectangle(clientArea);
        
        e.gc.setForeground(Colors.COLOR_BLACK);
        dispatch(new PaintInfo(e.gc, clientArea, new Rectangle(e.x, e.y, e.width, e.height)));
      }
    });
    return view;
  }
  
  /**
   * Built once per paint event. paintArea is the damaged region taken from the event, while
   * clientArea is the full canvas area that was just cleared.
   */
  public static class PaintInfo {
    public GC gc;
    public Rectangle clientArea;
    public Rectangle paintArea;
    
    private PaintInfo(GC gc, Rectangle clientArea, Rectangle paintArea) {
      this.gc = gc;
      this.clientArea = clientArea;
      this.paintArea = paintArea;
    }
    @Override
    public String toString(){
      return "PaintEvent clientArea:"+clientArea+", paint:"+paintArea;
    }
  }
  
  public void setPosition(Point position) { view.setCanvasOrigin(position); }
  public void setCanvasSize(Point p) { view.setCanvasSize(p); }
  public Point getCanvasSize() { return view.getCanvasSize(); }
  public void scrollTo(Point p) { view.scrollTo(p); }

}
