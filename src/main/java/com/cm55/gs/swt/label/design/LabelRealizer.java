/*
 * Base for label engines that are bound to a device, GC and scale before they produce drawable
 * label trees.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.LabelEngine;
import com.cm55.third.digester.Element2;

import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.GC;

/**
 * 描画ツリーを具体化するリアライザ。
 */
public abstract class LabelRealizer extends LabelEngine {
  
  public abstract LabelRealizer realize(Device device, GC gc, double scale);

  /** 要素ツリーを具体化する */
  public abstract Drawer realize(Element2 rootElement);
}
