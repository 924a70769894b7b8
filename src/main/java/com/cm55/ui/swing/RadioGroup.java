/*
 * A row of mutually exclusive radio buttons exposed as a single-choice list. The constructor lays
 * out one button per text in a one-row grid and joins them in a ButtonGroup. Each button's action
 * goes to onAction, which finds the clicked index, stores it and dispatches a ControlRef. select
 * moves the check mark from code, and selection holds -1 until a choice is made.
 */
package com.cm55.ui.swing;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import com.cm55.ui.ControlRef;
import com.cm55.ui.SelectList;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class RadioGroup extends SwingWidget<JComponent> implements SelectList {

  private static final Logger log = LoggerFactory.getLogger(RadioGroup.class);
  
  private JRadioButton[]buttons;
  private ButtonGroup group;
  
  public RadioGroup(String[]texts) {
    component = new JComponent() {};
    component.setLayout(new GridLayout(1, texts.length));
    buttons = new JRadioButton[texts.length];
    group = new ButtonGroup();
    for (int i = 0; i < texts.length; i++) {
      JRadioButton button = new JRadioButton(texts[i]);
      group.add(button);
      component.add(button);
      button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          onAction(e);
        }        
      });
      buttons[i] = button;
    }    
    selection = -1;
  }
  public RadioGroup(String[]texts, Object object, String method) {
    this(texts);
    // Registers the given object's named method as a listener for the ControlRef events that
    // onAction dispatches.
    addListener(ControlRef.class, object, method);
  }
  
  private void onAction(ActionEvent e) {
    // Selection is updated before dispatch, so listeners that call getSelectionIndex see the
    // clicked index. It stays -1 only if the source is none of these buttons.
    selection = -1;
    for (int i = 0; i < buttons.length; i++) {
      if (e.getSource() == buttons[i]) {
        selection = i;
        break;
      }      
    }    
    dispatch(new ControlRef(this));
  }

  @Override
  public SelectList setMultiple(boolean value) {
    return this;
  }

  private int selection;
  @Override
  public void select(int index) {
    // The previous button is unchecked before the new one is checked; a negative index skips the
    // button access on either side.
    if (selection >= 0) buttons[selection].setSelected(false);
    if (index < 0) group.clearSelection();
    selection = index;
    if (selection >= 0) buttons[selection].setSelected(true);
  }

  @Override
  public int getSelectionIndex() {  
    return selection;
  }
  
  @Override
  public JComponent realize() {
    return component;
  }

}
