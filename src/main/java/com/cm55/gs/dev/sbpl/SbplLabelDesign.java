/*
 * Wires the SBPL support together: SbplRoot is the root element, SbplLabelControl is built from
 * the control map, DeviceLabel serves preview and RawPrinterLabel serves raw output. The returned
 * printer adds a trailer after all batches: an optional eject-and-cut block and, in debug mode,
 * raw dumping on the printer.
 */
package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.report.Printer2;
import com.cm55.third.digester.Element2;

import java.util.Map;

public class SbplLabelDesign implements LabelDesign.Support.Sbpl {

  @Override
  public Class<? extends Element2> getRootElementClass() {
    return SbplElement.SbplRoot.class;
  }
  
  @Override
  public LabelControl createLabelControl(Map<String, String> controlMap) {
    return new SbplLabelControl(controlMap);
  }
  
  @Override
  public boolean hasGraphicsRealizer() {
    return true;
  }


  @Override
  public DeviceLabel createGraphicsRealizer() {
    return new DeviceLabel();
  }

  @Override
  public boolean hasRawRealizer() {
    return true;
  }

  @Override
  public RawPrinterLabel createRawRealizer() {
    return new RawPrinterLabel();
  }

  @Override
  public SbplLabelPrinter createLabelPrinter(LabelControl labelControl, LabelRenderer fmGenerator) {
    return new SbplLabelPrinter(labelControl, fmGenerator) {

      @Override
      protected void printTrailer(Printer2 rawPrinter, int offX, int offY) throws Exception {
        SbplLabelControl labelControl = (SbplLabelControl) control;
        if (labelControl.getEjectCut()) {
          // A new SbplCommands starts with no flags, which ejectCut requires, and it sends its own
          // complete block after the last label.
          SbplCommands sbplCmd = new SbplCommands(rawPrinter);
          sbplCmd.ejectCut();
        }
        if (labelControl.getDebug()) {
          rawPrinter.setRawDump(true);
        }
      }

    };
  }

}
