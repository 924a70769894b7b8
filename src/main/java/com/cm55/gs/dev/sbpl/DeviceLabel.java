/*
 * Realizes a label on an SWT device. realize records the device, graphics context and scale, and
 * returns this object so that realize(Element2) can be chained after it. That casts the root element to
 * SbplElement and passes this object with two null arguments.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.swt.label.design.LabelRealizer;
import com.cm55.third.digester.Element2;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

public class DeviceLabel extends LabelRealizer {
  DeviceLabel() {
  }

  Device device;
  GC gc;
  double scale;

  @Override
  public DeviceLabel realize(Device device, GC gc, double scale) {
    this.device = device;
    this.gc = gc;
    this.scale = scale;
    return this;
  }

  @Override
  public Drawer realize(Element2 rootElement) {
    return ((SbplElement)rootElement).realize(this, null, null);
  }
}
