/*
 * CustomControl wrapper around an SWT Label. The label exists only after createControl runs, so
 * the setters must not be called before then.
 */
package com.cm55.grid;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * Control的なラベル。
 *
 */
public class LabelControl extends CustomControl {

	protected Label label;

	@Override
	public Control createControl(Composite parent) {
		label = new Label(parent, style);
		return label;
	}

	/**
	 * Style bits for the Label constructor; a subclass must set them before createControl runs.
	 */
	protected int style =0;

	public void setText(String s) {
		// A null text is shown as an empty label.
		if (s == null) s = "";
		label.setText(s);
	}

	public void setAlignment(int value) {
		label.setAlignment(value);
	}

	public void setForeground(Color color) {
		label.setForeground(color);
	}

}
