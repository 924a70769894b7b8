/*
 * Provides a text field that only accepts input which parses as an int, and reads the field back
 * as a number.
 */
package com.cm55.ui.swing;

import com.cm55.ui.ProgressBar2;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

class IntFieldWidget extends SwingWidget<JTextField> implements ProgressBar2 {

  private static final Logger log = LoggerFactory.getLogger(IntFieldWidget.class);

  IntFieldWidget() {
    if (log.isTraceEnabled()) log.trace("NIntFieldImpl()");
    // Overriding createDefaultModel makes the field use DigitsDocument from the moment it is
    // constructed.
    component = new JTextField() {
      @Override
      protected Document createDefaultModel() {
        return new DigitsDocument();
      }
    };

  }


  // 整数として解釈できる文字列のみ挿入を許すドキュメント
  private class DigitsDocument extends PlainDocument {
    @Override
    public void insertString(int offs, String s, AttributeSet a) throws BadLocationException {
      if (s == null) return;
      try {
        // Each inserted chunk is checked on its own and silently rejected if it does not parse, so
        // typing a lone minus sign is refused.
        Integer.parseInt(s);
        super.insertString(offs, s, a);
      } catch (Exception e) {}
    }
  }

  public ProgressBar2 setMaximum(int value) {
    if (log.isTraceEnabled()) log.trace("setValue " + value);
    component.setText(value + "");
    return this;
  }

  public int getValue() {
    String s = component.getText();
    // Typing digits one at a time can still build a string beyond int range, such as 9999999999;
    // that string and an empty field both yield 0.
    if (s.length() == 0) return 0;
    try {
      return Integer.parseInt(s);
    } catch (Exception e) {
      return 0;
    }
  }

  @Override
  public JTextField realize() {
    return component;
  }

}
