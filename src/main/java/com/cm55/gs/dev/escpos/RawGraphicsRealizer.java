/*
 * Preview realizer for ESC/POS designs: the three-argument realize stores the device, GC and
 * auxiliary size and returns this for chaining, and the one-argument realize hands the root
 * element back to its own realize.
 */
package com.cm55.gs.dev.escpos;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.swt.label.design.LabelRealizer;
import com.cm55.third.digester.Element2;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

public class RawGraphicsRealizer extends LabelRealizer {

  RawGraphicsRealizer() {}

  Device device;
  GC gc;
  double aux;
  
  @Override
  public RawGraphicsRealizer realize(Device device, GC gc, double auxSize) {
    this.device = device;
    this.gc = gc;
    this.aux = auxSize;
    return this;
  }
  
  @Override
  public Drawer realize(Element2 rootElement) {
    // Throws ClassCastException unless the root is an EscPosElement; both size limits are passed
    // as null.
    return ((EscPosElement)rootElement).realize(this, null, null);
  }
  
}
