/*
 * Asks for an integer in a modal dialog with a prompt and one IntegerField. Pressing Return stores
 * getInt in value and closes the dialog. getNumber shows the dialog and returns that value, or
 * null if the dialog was closed with Escape.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.Item;
import com.cm55.grid.Layouts;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class PriceInputDialog extends Dialog {

	@Bound public NumberField numberText;

	public class NumberField extends IntegerField {
		public NumberField() {
			tabTraversal = false;
		}
		@Override
		public Control createControl(Composite parent) {
			Control control = super.createControl(parent);
			control.addTraverseListener(new TraverseListener() {
				public void keyTraversed(TraverseEvent e) {
					if (e.detail != SWT.TRAVERSE_RETURN) return;
					int n = getInt();
					// No sign check is made here, so any integer read is stored before closing.
					PriceInputDialog.this.value = n;
					PriceInputDialog.this.close();
				}
			});
			return control;
		}
	}
	
	public PriceInputDialog(Control parentControl, String title) {
		super(parentControl, title, DialogMode.PRIMARY_MODAL, false);

		setEscapeClosable(true);
		Item itemTree = 
			new Layouts.ColumnLayout(
				new SpacerItem(null, title + "を入力してください"), 
				new FieldItem("numberText", NumberField.class),
				null
			);
		new DialogBuilder().applyLayout(getShell(), this, new MenuBarLayout(itemTree));

		getShell().pack();
	}

	/**
	 * Stays null unless Return was pressed.
	 */
	private Integer value = null;
	
	public PriceInputDialog enableNumberText() {
		// Allows negative input in the field and returns this for chaining.
		numberText.setAllowNegative(true);

		return this;
	}
	/**
	 * Returns this, for example to continue a chain.
	 */
	public  PriceInputDialog getSelf(){
		return this;		
	}
	public Integer getNumber() {
		super.showCentered();
		return this.value;
	}

	/** getNumberと同じ */
	public Integer open() {
		return getNumber();
	}
}
