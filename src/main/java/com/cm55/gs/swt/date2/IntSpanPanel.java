/*
 * Edits an integer range through two NoneOrIntPanel children, each of which may be left empty. The
 * constructor places the two children side by side in one form item and wraps them in a title
 * label when a title is given. setSpan and getSpan move values between the children and an
 * IntSpan. getSpan checks the fields against the SpanType level and, on bad input, shows a warning
 * and returns null, so callers must treat null as rejected input.
 */
package com.cm55.gs.swt.date2;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.tspan.IntSpan;
import com.cm55.gs.db.tspan.SpanType;
import com.cm55.gs.swt.dialog2.NoneOrIntPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

public class IntSpanPanel extends BasePanel {

  private static final Log log = LogFactory.getLog(IntSpanPanel.class);

  /**
   * Controls both the validation in getSpan and the auto-copy in intChanged.
   */
  protected SpanType level;

  protected NoneOrIntPanel startPanel;
  protected NoneOrIntPanel endPanel;

  public IntSpanPanel(SpanType level, String unit) {
    this(level, unit, null); 
  }

  public IntSpanPanel(SpanType level, String unit, String title) {
    this.level = level;

    if (log.isTraceEnabled()) log.trace("IntSpanPanel"); 
    
    addChildren(startPanel = new NoneOrIntPanel(unit));
    addChildren(endPanel = new NoneOrIntPanel(unit));
    
    Item intSpanItem = new ItemGroup(startPanel.getPanelItem(), endPanel.getPanelItem());
    // When title is null, the group is used unlabelled.
    if (title != null) intSpanItem = new LabeledItem(null, title, intSpanItem);
    
    panelItem = new FormItem(this, intSpanItem);
  }

  @Override
  protected void initialize() {
    startPanel.addWeakListener(NoneOrIntPanel.NoneOrIntChangeEvent.class, this, "intChanged");
    endPanel.addWeakListener(NoneOrIntPanel.NoneOrIntChangeEvent.class, this, "intChanged");    
  }

  /** In BOTH mode, copies a value entered on one side into the other side when it is still empty. */
  @EventHandler 
  protected void intChanged(NoneOrIntPanel.NoneOrIntChangeEvent e) {
    try {
      if (level != SpanType.BOTH) return;
      if (e.owner == startPanel && endPanel.getValue() == null) {
        endPanel.setValue(e.value);
      } else if (e.owner == endPanel && startPanel.getValue() == null) {
        startPanel.setValue(e.value);
      }
    } finally {
      // Runs in finally, so listeners hear a ChangeEvent on every edit, including the early return
      // when the level is not BOTH.
      dispatch(new ChangeEvent());
    }
  }

  /**
   * Carries no data; listeners read the current values through getSpan.
   */
  public class ChangeEvent { }
  
  public static class IntSpanDialog extends BasePanel.BaseEditorDialog<IntSpanPanel, IntSpan> {

    public IntSpanDialog(Control parentControl, SpanType level, String unit, String title) {
      super(parentControl, title, new IntSpanPanel(level, unit, title));
      skipBounds = true;
      getShell().pack();
    }

    @Override
    protected void setInput(IntSpan input) {
      panel.setSpan(input);
    }

    @Override
    protected IntSpan getOutput() {
      return panel.getSpan();
    }
  }


  /**
   * A null span clears both fields instead of leaving the old values.
   */
  public void setSpan(IntSpan intSpan) {
    if (intSpan == null) {
      startPanel.setValue(null);
      endPanel.setValue(null);
      return;
    }
    if (log.isTraceEnabled()) log.trace("setInput " + intSpan); 
    startPanel.setValue(intSpan.getStart());
    endPanel.setValue(intSpan.getEnd());
  }
  
  public IntSpan getSpan() {
    Integer start = startPanel.getValue();
    Integer end = endPanel.getValue();

    switch (level) {
      // BOTH has no break, so it falls into the SINGLE check, which then always passes because
      // both values are non-null. Any other level skips both checks.
      case BOTH: {
        if (start == null || end == null) {
          MessageDialogs.showWarning(getShell(), "両方とも指定する必要があります");
          return null;
        }
      }
      case SINGLE: {
        if (start == null && end == null) {
          MessageDialogs.showWarning(getShell(), "どちらか一方の指定が必要です");
          return null;
        }     
      }
    }
    
    // A failed IntSpan construction, such as a start of 10 with an end of 5 per the warning text,
    // becomes a warning and a null result.
    try {
      return new IntSpan(start, end);
    } catch (Exception e) {
      MessageDialogs.showWarning(getShell(), "開始・終了範囲が逆です");
      return null;
    }
  }
  
}
