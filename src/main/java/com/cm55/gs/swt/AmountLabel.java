/*
 * A right-aligned label that shows monetary amounts, either from a GsAmount or a raw long value,
 * and can be blanked.
 */
package com.cm55.gs.swt;

import com.cm55.grid.LabelControl;
import com.cm55.gs.db.value.GsAmount;
import com.cm55.util.PriceFormat;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class AmountLabel extends LabelControl {

  @Override
	public Control createControl(Composite parent) {
    Control c = super.createControl(parent);
    ((Label) c).setAlignment(SWT.RIGHT);
		return c;
	}

  public void setAmount(GsAmount price) {
    // Uses the amount's own formatNonZero formatting.
    setText(price.formatNonZero());
  }
  
	public void setValue(long value) {
		setText(PriceFormat.toString(value));
	}

	public void clear() {
    setText("");
	}
}
