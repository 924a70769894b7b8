/*
 * Renders a label straight to a raw printer. setPrinter stores the printer and wraps it in an
 * SbplCommands. realize casts the root element to SbplElement, so any other element type fails with
 * ClassCastException, and then passes this renderer to rawRealize.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.report.Printer2;
import com.cm55.gs.swt.label.design.LabelRenderer;
import com.cm55.third.digester.Element2;

public class RawPrinterLabel extends LabelRenderer {

  public Printer2 rawPrinter;
  public SbplCommands sbplCommands;

  @Override
  public void setPrinter(Printer2 rawPrinter) {
    this.rawPrinter = rawPrinter;
    this.sbplCommands = new SbplCommands(rawPrinter);
  }

  @Override
  public Drawer realize(Element2 rootElement) {
    return ((SbplElement)rootElement).rawRealize(this);
  }
}
