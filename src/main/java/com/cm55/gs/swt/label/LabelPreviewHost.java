package com.cm55.gs.swt.label;

import com.cm55.grid.FieldItem;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class LabelPreviewHost extends FieldItem {

  private static final Logger log = LoggerFactory.getLogger(LabelPreviewHost.class);

  protected LabelControl labelControl;

  @Override
  public Control createControl(Composite parent) {
    return labelControl = new LabelControl(parent);
  }

  public void showDrawing(LabelControl.Drawing drawing) {
    labelControl.setDrawing(drawing);
  }

}
