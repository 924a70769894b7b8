/*
 * Wraps a check box whose user clicks are forwarded to this widget's listeners as a ControlRef
 * pointing at the widget.
 */
package com.cm55.ui.swing;

import com.cm55.ui.CheckBox;
import com.cm55.ui.ControlRef;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

public class CheckBoxWidget extends SwingWidget<JCheckBox> implements CheckBox {
  private static final Logger log = LoggerFactory.getLogger(CheckBoxWidget.class);

  public CheckBoxWidget(String text_) {
    component = new JCheckBox(text_);
    component.addActionListener(new ActionListener() {

      public void actionPerformed(ActionEvent e) {
        dispatch(new ControlRef(CheckBoxWidget.this));
      }

    });
  }

  /**
   * Changing the selection through setSelected fires no action event, so calling this does not
   * dispatch a ControlRef.
   */
  public void setSelection(boolean value) {
    component.setSelected(value);
  }

  public boolean getSelection() {
    return component.isSelected();
  }

  public void setText(String text_) {
    component.setText(text_);
  }

  @Override
  public JCheckBox realize() {
    return component;
  }

}
