package com.cm55.gs.dev.sbpl;

import com.cm55.gs.db.label.FmGenerator;
import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.report.Printer2;
import com.cm55.third.element.Element;

import java.util.Map;

public class SbplLabelDesign implements LabelDesign.Support.Sbpl {

  @Override
  public Class<? extends Element> getRootElementClass() {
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
  public SbplGraphicsRealizer createGraphicsRealizer() {
    return new SbplGraphicsRealizer();
  }

  @Override
  public boolean hasRawRealizer() {
    return true;
  }

  @Override
  public SbplRealizer createRawRealizer() {
    return new SbplRealizer();
  }

  @Override
  public SbplLabelPrinter createLabelPrinter(LabelControl labelControl, FmGenerator fmGenerator) {
    return new SbplLabelPrinter(labelControl, fmGenerator) {

      @Override
      protected void printTrailer(Printer2 rawPrinter, int offX, int offY) throws Exception {
        SbplLabelControl labelControl = (SbplLabelControl) control;
        if (labelControl.getEjectCut()) {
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
