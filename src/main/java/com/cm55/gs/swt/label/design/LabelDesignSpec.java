/*
 * Describes one label type. Previews are supported, rendering uses Report, controls are
 * GeneralLabelControl, and printing goes through the SWT-based LabelPrinting instead of printer
 * defaults.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.LabelControl;
import com.cm55.gs.db.label.LabelDesign;
import com.cm55.gs.db.label.LabelEngine;
import com.cm55.gs.db.label.LabelRenderer;
import com.cm55.gs.report.Report;
import com.cm55.third.digester.Element2;

import java.util.Map;

/**
 * ラベルの種類の識別子。
 *
 */
public class LabelDesignSpec implements LabelDesign.LabelType.Spec {

  @Override
  public Class<? extends Element2> getRenderClass() {
    return Report.class;
  }

  @Override
  public LabelControl createLabelControl(Map<String, String> attrs) {
    return new GeneralLabelControl(attrs);
  }

  @Override
  public boolean isPreviewable() {
    return true;
  }

  @Override
  public GcLabelRenderer createLabelControlSpec() {
    // LabelPrinting casts this result to LabelRealizer, so the renderer returned here must be one.
    return new GcLabelRenderer();
  }

  @Override
  public boolean usesPrinterDefault() {
    return false;
  }

  @Override
  public LabelEngine getPrinterSettings() {
    // No printer settings are supplied, which goes together with usesPrinterDefault returning
    // false.
    return null;
  }

  @Override
  public LabelPrinting createPrinting(LabelControl labelControl, LabelRenderer fmGenerator) {
    return new LabelPrinting(labelControl, fmGenerator);
  }
}
