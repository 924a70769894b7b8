/*
 * Hosts a RulerCanvas in a custom-control slot. createControl builds the canvas and keeps it in
 * labelControl, and showDrawing forwards each drawing to that canvas, so showDrawing works only
 * after createControl has run.
 */
package com.cm55.gs.swt.label;

import com.cm55.grid.CustomControl;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LabelPreviewHost extends CustomControl {

  private static final Logger log = LoggerFactory.getLogger(LabelPreviewHost.class);

  protected RulerCanvas labelControl;

  @Override
  public Control createControl(Composite parent) {
    return labelControl = new RulerCanvas(parent);
  }

  public void showDrawing(RulerCanvas.Drawing drawing) {
    labelControl.setDrawing(drawing);
  }

}
