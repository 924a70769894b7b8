/*
 * Lets the user choose either no value or an integer, using a "none" check box next to an integer
 * field with a unit label. The box and the field stay in step: a zero in the field means none, and
 * checking none writes zero. Every user change fires a NoneOrIntChangeEvent carrying the value of
 * getValue at that moment.
 */
package com.cm55.gs.swt.dialog2;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.LabelItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 *  
 *  何もなし／空／指定無し、または　整数指定を提供する
 *   
 *
 */
public class NoneOrIntPanel extends BasePanel {
  
  private static final Log log = LogFactory.getLog(NoneOrIntPanel.class);
    
  public class NoneOrIntChangeEvent {
    public NoneOrIntPanel owner;
    public Integer value;
    NoneOrIntChangeEvent() {
      owner = NoneOrIntPanel.this;
      value = getValue(); 
    }
  }
  
  /** 指定無し */
  @Bound
  public Button noneButton;
  
  /** 整数入力テキスト */
  @Bound
  public IntegerField intText;

  public NoneOrIntPanel(String unit) {
    if (log.isTraceEnabled()) log.trace("NoneOrIntPanel");
    this.panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
        new ButtonItem2("noneButton", "指定無し", "noneSelection"),
        new FieldItem("intText", IntegerField.class),
        new LabelItem(null, unit)));
  }

  @Override
  protected void initialize() {
    noneButton.setSelection(true);    
    // The handler is found by its name string, so renaming intChanged breaks this link.
    intText.addListener(TextEdit.TextChangedEvent.class, this, "intChanged");    
  }

  private final void doNothing() {}
  
  @EventHandler
  public void noneSelection(SelectionEvent e) {
    // Unchecking is reverted; none is left only by typing a nonzero number.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    intText.setInt(0);
    changed();
  }
  
  @Override
  protected void applyEnabled() {
    noneButton.setEnabled(enabled);
    intText.setEnabled(enabled);
  }
  
  @EventHandler
  public void intChanged(TextEdit.TextChangedEvent e) {
    int value = intText.getInt();
    // Zero counts as none. Typing 0 checks the box so getValue returns null, while typing 5
    // unchecks it and getValue returns 5.
    noneButton.setSelection(value == 0);
    changed();
  }
  
  protected void changed() {
    dispatch(new NoneOrIntChangeEvent());
  }
  
  public Integer getValue() {
    // The check box takes precedence over the field, so a leftover number is ignored while none is
    // checked.
    if (noneButton.getSelection()) return null;
    return intText.getInt();
  }
  
  public void setValue(Integer value) {
    if (log.isTraceEnabled()) log.trace("setValue " + value);
    // Null shows as a checked box with 0 in the field; this method itself never calls changed().
    noneButton.setSelection(value == null);
    if (value == null) {
      intText.setInt(0);
    } else {
      intText.setInt(value);
    }
  }
  
}
