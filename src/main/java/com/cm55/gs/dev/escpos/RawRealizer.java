/*
 * Raw-output realizer for ESC/POS designs: setPrinter records the printer and builds a fresh
 * PrintState for it, and realize passes this realizer to the root EscPosElement's rawRealize.
 */
package com.cm55.gs.dev.escpos;

import com.cm55.gs.db.label.Drawer;
import com.cm55.gs.report.Printer2;
import com.cm55.gs.swt.label.design.LabelRenderer;
import com.cm55.third.digester.Element2;

public class RawRealizer extends LabelRenderer {

  public Printer2 printer;
  public PrintState printState;
  
  @Override
  public void setPrinter(Printer2 rawPrinter) {
    this.printer = rawPrinter;
    printState = new PrintState(rawPrinter);
  }
  
  @Override
  public Drawer realize(Element2 rootElement) {
    return ((EscPosElement)rootElement).rawRealize(this);
  }

}
