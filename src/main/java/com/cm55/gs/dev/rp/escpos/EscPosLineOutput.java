/*
 * Connects the shared line layout to an ESC/POS printer, reading and updating the printer's font
 * state and sending text through the printer's send.
 */
package com.cm55.gs.dev.rp.escpos;

import com.cm55.escpos.FontSelect;
import com.cm55.gs.dev.rp.TextPrinter;

class EscPosLineOutput extends TextPrinter {

  final EscPosPrinter printer;
  EscPosLineOutput(EscPosPrinter printer) {
    this.printer = printer;
  }

  @Override
  protected void prepare() {
    // Metrics stay cached on the printer until selectFont clears them, so the size command is resent
    // only after a font change.
    if (printer.fontWidth != null && printer.fontHeight != null) return;
    printer.fontWidth = printer.model.getCharWidth(FontSelect.FONT_A_0);
    printer.fontHeight = printer.model.getCharHeight(FontSelect.FONT_A_0);
    if (printer.LOG.isTraceEnabled()) printer.LOG.trace("prepare "+ printer.font+", "+printer.fontWidth+", "+printer.fontHeight);

    // Starts from FONT_A_0 metrics and doubles the enlarged axis; for example BIG sends 2x2 and
    // turns base width w into 2w.
    switch (printer.font) {
      case WIDE: printer.send(printer.commands.new CharacterSize(2, 1)); printer.fontWidth *= 2; break;
      case TALL: printer.send(printer.commands.new CharacterSize(1, 2)); printer.fontHeight *= 2; break;
      case BIG: printer.send(printer.commands.new CharacterSize(2, 2)); printer.fontWidth *= 2; printer.fontHeight *= 2; break;
      default: printer.send(printer.commands.new CharacterSize(1, 1)); break;
    }
    printer.lineOutput.setCharWidth(printer.fontWidth);
  }

  @Override
  protected void outputLine(byte[] bytes) {

    if (printer.LOG.isTraceEnabled()) try { printer.LOG.trace("lineOut "+new String(bytes, "Windows-31J")); } catch (Exception ex) { ex.printStackTrace();}
    printer.send(printer.commands.new RawData(bytes));
    // Advances by the font height set in prepare plus 6 dots after each line.
    printer.send(printer.commands.new PrintAndFeed(printer.fontHeight + 6));
  }


}
