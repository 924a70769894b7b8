/*
 * Wraps a line-wrapping text area inside a scroll pane. Text and editability calls go to the inner
 * area, while realize returns the scroll pane.
 */
package com.cm55.ui.swing;

import com.cm55.ui.TextArea;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextAreaWidget extends SwingWidget<JScrollPane> implements TextArea {

  private static final Logger log = LoggerFactory.getLogger(TextAreaWidget.class);

  private JTextArea textArea = new JTextArea() {
    @Override
    public Dimension getPreferredSize() {
      // A fixed 40 by 40 preferred size keeps the area from asking for room to fit its text, so
      // the surrounding layout decides the visible size and the scroll pane scrolls the rest.
      return new Dimension(40, 40);
    }
  };

  public TextAreaWidget() {
    textArea.setLineWrap(true);

    component = new JScrollPane(textArea);
  }

  public boolean getEditable() {
    return textArea.isEditable();
  }

  public TextArea setEditable(boolean editable) {
    textArea.setEditable(editable);
    return this;
  }

  public TextArea setContent(String text) {
    textArea.setText(text);
    return this;
  }

  public String getText() {
    return textArea.getText();
  }

  @Override
  public JScrollPane realize() {
    if (log.isTraceEnabled()) log.trace("realize");
    return component;
  }

}
