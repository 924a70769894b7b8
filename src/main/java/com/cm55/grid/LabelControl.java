/*
 * CustomControl wrapper around an SWT Label. The label exists only after createControl runs, so
 * the setters must not be called before then.
 */
package com.cm55.grid;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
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
		label = new TextLabel(parent, style);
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

	/**
	 * 文字が変われば親に配置をやり直させるLabel。SpacerItemのラベルもこれで作られる。
	 */
	public static class TextLabel extends Label {
		public TextLabel(Composite parent, int style) {
			super(parent, style);
		}

		@Override
		protected void checkSubclass() {
		}

		@Override
		public void setText(String s) {
			boolean changed = !getText().equals(s);
			super.setText(s);
			if (!changed) return;
			// GTKは大きさが変わったときにしか文字を並べ直さないので、一度大きさを変えて戻す
			Point size = getSize();
			setSize(size.x + 1, size.y);
			setSize(size);
			Label2.relayout(this);
		}
	}

}
