/*
 * Asks for a single GsValue of type T in a modal dialog with a prompt and one text field. Pressing
 * Return reads the field as clazz, keeps the value only if it is not negative, and closes the
 * dialog. getValue shows the dialog and returns the kept value. It returns null if nothing was
 * kept or the dialog was closed with Escape.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.value.GsValue;
import com.cm55.gs.swt.ValueTextField;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class ValueInputDialog<T extends GsValue<T>> extends Dialog {

	/**
	 * Passed to newValue to build the typed value from the field's text.
	 */
	protected Class<T> clazz;

	@Bound public ValueField valueText;
	
	public class ValueField extends ValueTextField<T> {
		public ValueField() {
			tabTraversal = false;
		}
		@Override
		public Control createControl(Composite parent) {
			Control control = super.createControl(parent);
			control.addTraverseListener(new TraverseListener() {
				public void keyTraversed(TraverseEvent e) {
					if (e.detail != SWT.TRAVERSE_RETURN) return;
					T v = newValue(ValueInputDialog.this.clazz);
					// A negative entry still closes the dialog but leaves value null.
					if (v.isNotNegative()) {
						ValueInputDialog.this.value = v;
					}
					ValueInputDialog.this.close();
				}
			});
			return control;
		}
	}
	
	public ValueInputDialog(Control parentControl, String title, Class<T> clazz) {
		super(parentControl, title, DialogMode.PRIMARY_MODAL, false);
		this.clazz = clazz;

		setEscapeClosable(true);
		Item itemTree = 
			new Layouts.ColumnLayout(
				new SpacerItem(null, title + "を入力してください"), 
				new FieldItem("valueText", ValueField.class),
				null
			);
		new DialogBuilder().applyLayout(getShell(), this, new MenuBarLayout(itemTree));

		getShell().pack();
	}

	private T value = null;
	
	public ValueInputDialog<T> setValueEditable(boolean editable) {
		// Allows negative input in the field and returns this for chaining.
		valueText.setAllowNegative(true);

		return this;
	}
	
	public ValueInputDialog<T> setValue(boolean useDouble) {
		// Returns this so calls can be chained before getValue.
		valueText.setUseDouble(useDouble);

		return this;
	}

	public T getValue() {
		// value is read after showCentered returns, then handed back.
		super.showCentered();
		return this.value;
	}

	/** getValueと同じ */
	public T open() {
		return getValue();
	}
}
