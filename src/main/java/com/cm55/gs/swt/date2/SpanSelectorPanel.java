/*
 * Shows an optional MonthDaySpan as a "none" toggle, a button that opens a DateSpanDialog, and a
 * label with the chosen span. Changes made through either button dispatch a SpanSupplier event,
 * from which listeners read the current value. The "none" toggle wins over the stored span: while
 * it is selected, getSpan returns null even if a span is stored.
 */
package com.cm55.gs.swt.date2;

import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.gs.db.tspan.MonthDaySpan;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

public abstract class SpanSelectorPanel extends BasePanel {

  @Bound public Button noneButton;
  @Bound public Label2 selectionLabel;
  
  /**
   * Last span chosen or set, and null when there is none. Selecting "none" does not clear it.
   */
  protected MonthDaySpan span;
  
  protected SpanSelectorPanel(String title) {
    panelItem = new FormItem(
        this, 
        new LabeledItem(
            null, 
            title,  
            new Layouts.CompositeItemBuilder(
                    new Layouts.CompositeItemBuilder(
                            new ButtonItem2("noneButton", "指定無し", "noneSelection"), 
                            new ButtonItem(null, "指定", "selectSpan"), 
                            null
                    ),       
                    new LabelItem("selectionLabel", ""), 
                    null
            )
        )
    );  
  }
  
  @Override
  protected void initialize() {
    // Starts in the "none" state with an empty label.
    noneButton.setSelection(true);
    setSpan((MonthDaySpan)null);
  }

  @EventHandler 
  public void noneSelection(SelectionEvent e) {
    // A click that would turn the toggle off is undone and ignored. Only a click that turns it on
    // notifies listeners.
    if (!noneButton.getSelection()) {
      noneButton.setSelection(true);
      return;
    }
    changed();
  }
  
  @EventHandler 
  public void selectSpan(SelectionEvent e) {
    // open returns null when the dialog yields no span, such as after a warning or a cancel. In
    // that case the current state is kept and no event is sent.
    MonthDaySpan newSpan = new DateSpanPanel.DateSpanDialog(getShell(), "誕生日範囲").open(session);
    if (newSpan == null) return;
    setSpan(newSpan);
    changed();    
  }
  
  protected void changed() {
    dispatch(new SpanSupplier());
  }
  
  /**
   * Also syncs the toggle: a null span selects "none", and any other span clears it.
   */
  public void setSpan(MonthDaySpan newSpan) {
    this.span = newSpan;
    noneButton.setSelection(span == null);
    if (span == null) {
      selectionLabel.setText("");
    } else {
      selectionLabel.setText(span.toString());
      
    }  
  }
  
  
  public MonthDaySpan getSpan() {
    try {
      // A failure reading the button state is rethrown as InternalError.
      if (noneButton.getSelection()) return null;
    } catch (Exception e) {
      throw new InternalError();
    }
    return span;
  }

  /**
   * Lets listeners pull the span when they handle the event, instead of carrying a copy of it.
   */
  public class SpanSupplier {
    SpanSupplier() {}

    public MonthDaySpan getSpan() {
      return SpanSelectorPanel.this.getSpan();
    }
  }
  
}
