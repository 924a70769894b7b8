/*
 * A modal dialog with a message label, a text field and OK and Cancel buttons. showTextInput
 * builds it, shows it centered and returns the result field afterwards. The result is null on
 * Cancel or Escape, and also on OK when the text was never modified, even if a prefilled value was
 * shown.
 */
package com.cm55.gs.swt;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.BorderLayout;
import com.cm55.grid.Dialog;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.FieldItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Spacing;
import com.cm55.grid.TextItem;
import com.cm55.grid.DialogMode;
import com.cm55.util.Bound;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

public class TextInputBox extends Dialog {

	public class TextEditView extends TextItem {

		public TextEditView() {
			// The text item's IME mode is taken from the enclosing dialog's pendingSize field.
			imeMode = pendingSize;
		}
	}

	private int pendingSize = 42;

	@Bound
	public Label msgLabel;
	@Bound
	public TextItem textEdit;
	private String result;

	private TextInputBox(Control parent, String title, String message, String value) {
		super(parent, title, DialogMode.APPLICATION_MODAL, true);
		setEscapeClosable(true);
		// The builder fills the @Bound fields msgLabel and textEdit by name; the button strings
		// "ok" and "cancel" match the handler methods below.
		new DialogBuilder().applyLayout(getShell(), this, new BorderLayout(Spacing.DEFAULT,
				new LabelItem("msgLabel", ""),
				null,
				new FieldItem("textEdit", TextEditView.class),
				null,
				new ItemContainer(null, new ItemGroup(new Item[] {
						new ButtonItem(null, "ＯＫ","ok"),
						new ButtonItem(null,"キャンセル", "cancel")}))));

		// The prefilled value and message are set only after the builder has bound the controls.
		if (value != null) textEdit.setText(value);
		msgLabel.setText(message);
		getShell().setSize(400, 300);
	}

	public void ok(SelectionEvent e) {
		// Only an edited text is taken as the result, so OK with untouched text leaves result
		// null.
		if (textEdit.isModified()) result = textEdit.getText();
		close();
	}

	public void cancel(SelectionEvent e) {
		close();
	}

	public static String showTextInput(Control parent, String title, String message, String value) {
		TextInputBox t = new TextInputBox(parent, title, message, value);
		t.showCentered();
		return t.result;
	}
}
