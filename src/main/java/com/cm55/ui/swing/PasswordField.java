/*
 * A password entry field that dispatches a ControlRef carrying this widget when the field's action
 * fires on Enter.
 */
package com.cm55.ui.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPasswordField;

import com.cm55.ui.ControlRef;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * パスワードフィールド
 */
public class PasswordField extends SwingWidget<JPasswordField> implements com.cm55.ui.PasswordField {

  private static final Logger log = LoggerFactory.getLogger(TextField.class);
  
  public PasswordField() {
    this.component = new JPasswordField();
    
    component.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispatch(new ControlRef(PasswordField.this));
      }      
    });
    
  }
  
  /**
   * テキストを設定する
   */
  @Override
  public com.cm55.ui.PasswordField setPlaceholder(String text) {
    if (log.isTraceEnabled()) log.trace("setText");
    // The placeholder is written into the field as its real content, so getPassword returns those
    // characters until the user edits them.
    component.setText(text);
    return this;
  }

  /**
   * パスワードを取得する
   */
  @Override
  public char[] getPassword() {
    return component.getPassword();
  }
  
  @Override
  public JPasswordField realize() {
    return component;
  }

}
