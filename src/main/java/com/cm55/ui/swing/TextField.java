/*
 * A single-line text field backed by JTextField. Text is set and read directly on the component,
 * and the field's action, fired on Enter, dispatches a ControlRef carrying this widget so
 * listeners can read the entered text.
 */
package com.cm55.ui.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;

import com.cm55.ui.ControlRef;
import com.cm55.ui.EditableText;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * テキストフィールド
 */
public class TextField extends SwingWidget<JTextField> implements EditableText {

  private static final Logger log = LoggerFactory.getLogger(TextField.class);
  
  public TextField() {
    this.component = new JTextField();
    
    component.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispatch(new ControlRef(TextField.this));
      }      
    });
    
  }
  
  @Override
  public boolean getEditable() {
    // Reports the component's editable flag; this class never changes it, so it keeps JTextField's
    // default of true.
    return component.isEditable();
  }

  
  /**
   * setText
   */
  @Override
  public void setText(String text) {
    if (log.isTraceEnabled()) log.trace("setText "+text);
    component.setText(text);
  }

  /**
   * getText
   */
  @Override
  public String getText() {
    return component.getText();
  }

  @Override
  public void selectAll() {
  }

  @Override
  public void setEchoChar(char c) {
  }
  
  @Override
  public JTextField realize() {
    return component;
  }

}
