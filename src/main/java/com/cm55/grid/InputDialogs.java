/*
 * Modal dialog that asks for one value through a message label, an editor field and OK/Cancel
 * buttons, built by DialogBuilder with the fields bound by name. Each static show method builds
 * the dialog, blocks in showCentered and then reads result. ok sets result from the editor and
 * cancel sets it to null, and any other way of closing the dialog also leaves it null. The
 * variants choose the editor class, the IME flags or a masked echo.
 */
package com.cm55.grid;

import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * 入力ダイアログ
 * 
 * showCenteredが終わった時点で入力値が得られる
 *
 */
public class InputDialogs extends Dialog {
	private int imeMode;
  @Bound public Label msgLabel;
  @Bound public TextEdit textEdit;
  
  private Object result;

  /**
   * Default editor. It copies the enclosing dialog's imeMode into its own imeMode when it is created.
   */
  public class PlainTextEdit extends TextEdit {
  	public PlainTextEdit() {
  		selectAllOnFocus = false;
  		imeMode = InputDialogs.this.imeMode;
  	}
  }
  
  private InputDialogs(Control parentControl, String title, String message, Class textClass, Object value, int imeMode) 
  {
    super(parentControl, title, DialogMode.APPLICATION_MODAL, true);
    // A null textClass selects the plain text editor.
    if (textClass == null) textClass = PlainTextEdit.class;
    // This must be assigned before applyLayout, because that call creates the PlainTextEdit, which
    // reads imeMode at that moment.
    this.imeMode = imeMode;
    
    setEscapeClosable(true);
		new DialogBuilder().applyLayout(getShell(), this,
    	new MenuBarLayout(
    		new ItemList(
    			new Item[] {
    				new SpacerItem("msgLabel", ""),
    				new FieldItem("textEdit", textClass),
    				new ItemContainer(null,
    					new ItemGroup(new Item[] {
    						new ButtonItem(null, "ＯＫ", "ok"),
    						new ButtonItem(null, "キャンセル", "cancel")
    					})
    	      ),
    			}
    		)));
    // A String preset puts the caret after its last character with nothing selected; for example,
    // "abc" gives a selection of 3..3.
    if (value != null) {
    	textEdit.setValue(value);
    	if (value instanceof String) {
    		String strValue = (String)value;
    		textEdit.setSelection(strValue.length(), strValue.length());
    	}    	
    }
    msgLabel.setText(message);
    // The pack runs after the message is set, so the shell is sized to fit the message text.
    getShell().pack();
  }
  
  @EventHandler public void ok(SelectionEvent e) {
    result = textEdit.getValue();
    close();
  }
  
  @EventHandler public void cancel(SelectionEvent e) {
    result = null;
    close();
  }
  
  public static String showInputWithIme(Control parent, String title, String message, String value, int imeMode) {
  	InputDialogs box = new InputDialogs(parent, title, message, null, value, imeMode);
    box.showCentered();
    return (String)box.result;
  }
  
  public static String showInput(Control parent, String title, String message, String value) {
  	// Default input passes the DBCS, NATIVE and ROMAN flags. showInputNoIme passes SWT.NONE
  	// instead.
  	return showInputWithIme(parent, title, message, value, SWT.DBCS | SWT.NATIVE | SWT.ROMAN);
  }
  
  public static String showInputNoIme(Control parent, String title, String message, String value) {
  	return showInputWithIme(parent, title, message, value, SWT.NONE);
  }
  
  /**
   * Returns whatever the custom editor's getValue produced, or null if OK was not pressed.
   */
  @SuppressWarnings("unchecked")
  public static <T> T showCustomInput(Control parent, String title, String message, Class customClass, Object value) {
  	InputDialogs box = new InputDialogs(parent, title, message, customClass, value, SWT.NONE);
  	box.showCentered();
  	return (T)box.result;
  }
  
  public static String showPasswordInput(Control parent, String title, String message) {
    InputDialogs box = new InputDialogs(parent, title, message, null, null, SWT.NONE);
    // The echo character is set before the blocking show, so every typed character is masked.
    box.textEdit.setEchoChar('*');
    box.showCentered();
    return (String)box.result;
  }
  
}
