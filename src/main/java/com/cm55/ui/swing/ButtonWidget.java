/*
 * Wraps a push button whose clicks are forwarded to this widget's listeners as a ControlRef. The
 * extra constructors also register a target object's method for those events.
 */
package com.cm55.ui.swing;

import com.cm55.ui.Button;
import com.cm55.ui.ControlRef;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ButtonWidget extends SwingWidget<JButton> implements Button {

  public ButtonWidget(String text) {
    component = new JButton(text);
    component.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        dispatch(new ControlRef(ButtonWidget.this));
      }

    });
  }

  public ButtonWidget(String text, Object object, String methodName) {
    this(text);
    addListener(ControlRef.class, object, methodName);

  }

  public ButtonWidget(String text, Object object) {
    this(text);
    // With no method name given, the target's method named processEvent is registered.
    addListener(ControlRef.class, object, "processEvent");
  }

  public void setText(String text) {
    component.setText(text);
  }

  @Override
  public JButton realize() {
    return component;
  }

}
