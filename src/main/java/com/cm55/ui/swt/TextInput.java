/*
 * A one-line text field. setText puts the text in the field, scrolled to its end while
 * autoScroll is on. Key traversal, text verification and key presses go to the protected hooks,
 * which a subclass overrides to take the keys itself.
 */
package com.cm55.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class TextInput extends SwtWidget<Text> implements com.cm55.ui.TextInput {

  /** trueならテキスト設定時に末尾までスクロールする */
  protected boolean autoScroll = true;

  private String text = "";
  private int limit = Text.LIMIT;

  @Override
  protected Text create(Composite parent) {
    var field = new Text(parent, SWT.SINGLE | SWT.BORDER);
    field.setTextLimit(limit);
    field.setText(text);
    field.addTraverseListener(e -> keyTraversed(e));
    field.addVerifyListener(e -> verifyText(e));
    field.addKeyListener(new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        TextInput.this.keyPressed(e);
      }
    });
    return field;
  }

  /** フォーカス移動キー */
  protected void keyTraversed(TraverseEvent event) {
  }

  /** 入力文字の検証。doitをfalseにすると入力されない */
  protected void verifyText(VerifyEvent event) {
  }

  /** キー押下 */
  protected void keyPressed(KeyEvent event) {
  }

  @Override
  public com.cm55.ui.TextInput clear() {
    return setText("");
  }

  @Override
  public com.cm55.ui.TextInput setText(String value) {
    text = value;
    if (control != null) {
      control.setText(value);
      if (autoScroll) control.setSelection(value.length());
    }
    return this;
  }

  @Override
  public com.cm55.ui.TextInput setLimit(int maxLength) {
    limit = maxLength;
    if (control != null) control.setTextLimit(maxLength);
    return this;
  }

  @Override
  public int getLimit() {
    return limit;
  }
}
