/*
 * Base for label engines that draw a finished label onto a Printer2: setPrinter binds the printer,
 * realize turns a label element tree into a Drawer that writes to it.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.db.label.LabelEngine;
import com.cm55.gs.report.Printer2;
import com.cm55.third.digester.Element2;

public abstract class LabelRenderer extends LabelEngine {

  protected LabelRenderer() {}

  /** 印刷先のプリンタを設定する */
  public abstract void setPrinter(Printer2 printer);

  /** 要素ツリーを具体化する */
  public abstract Drawer realize(Element2 rootElement);
}
