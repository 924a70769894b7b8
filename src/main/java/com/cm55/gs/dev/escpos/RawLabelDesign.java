/*
 * Declares the ESC/POS label support: EscPosElement.RootElement is the root XML element,
 * EscPosLabelControl is built from the control map, and both a preview realizer and a raw realizer
 * are offered. The returned label printer is an EscPosLabelPrinter whose finishPrint hook reads
 * the label control, turning on raw dumping on the printer when debug is set.
 */
package com.cm55.gs.dev.escpos;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.report.Printer2;
import com.cm55.third.digester.Element2;

import java.util.Map;

/**
 * EscPos用ラベルデザインクラス。
 */
public class RawLabelDesign implements LabelDesign.Support.EscPos {

  @Override
  public Class<? extends Element2> getRootElementClass() {
    return EscPosElement.RootElement.class;
  }

  @Override
  public LabelControl createLabelControl(Map<String, String> controlMap) {
    return new EscPosLabelControl(controlMap);
  }

  @Override
  public boolean hasGraphicsRealizer() {
    return true;
  }

  @Override
  public RawGraphicsRealizer createGraphicsRealizer() {
    return new RawGraphicsRealizer();
  }

  @Override
  public boolean hasRawRealizer() {
    return true;
  }

  @Override
  public RawRealizer createRawRealizer() {
    return new RawRealizer();
  }

  @Override
  public EscPosLabelPrinter createLabelPrinter(LabelControl labelControl, LabelRenderer fmGenerator) {
    return new EscPosLabelPrinter(labelControl, fmGenerator) {
      @Override
      protected void finishPrint(Printer2 rawPrinter, int offX, int offY) throws Exception {
        // The cast expects the control passed in to be the EscPosLabelControl that
        // createLabelControl builds for this design.
        EscPosLabelControl labelControl = (EscPosLabelControl) control;
        if (labelControl.getEjectCut()) throw new RuntimeException();
        if (labelControl.getDebug()) rawPrinter.setRawDump(true);
      }
    };
  }

}
