/*
 * Base for label engines that draw a finished label onto a Printer2 through render.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.LabelEngine;
import com.cm55.gs.report.Printer2;

public abstract class LabelRenderer extends LabelEngine {

  protected LabelRenderer() {}

  /** 印刷を実行する  */
  public abstract void render(Printer2 printer);
}
