/*
 * Radio buttons for choosing a ChartKind. Each change is remembered in a static field and sent to
 * listeners as a ChartKindEvent.
 */
package com.cm55.gs.swt.chart;

import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;

public class ChartKindPanel extends BasePanel {
 
  public class ChartKindEvent {
    public final ChartKind kind;
    /**
     * The constructor is private, so only this panel creates these events.
     */
    private ChartKindEvent(ChartKind kind) {
      this.kind = kind;
    }
  }

  /**
   * Static, so every new panel starts on the last kind chosen in any panel.
   */
  private static int selectedIndex = 0;

  
  @Bound public RadioGroup buttons;

  public ChartKindPanel() {
    panelItem = new FormItem(this, new RadioOptions(
      "buttons", ChartKind.DESCRIPTIONS, "changed", true)
    );
  }

  @Override
  protected void initialize() {
    buttons.select(selectedIndex);
  }
  
  @EventHandler
  public void changed(SelectionEvent event) {
    selectedIndex = buttons.getSelectionIndex();
    this.dispatch(new ChartKindEvent(selectedKind()));
  }

  public ChartKind selectedKind() {
    // Radio position i maps to ChartKind.values()[i], so DESCRIPTIONS must list the kinds in enum
    // order.
    return ChartKind.values()[buttons.getSelectionIndex()];
  }
  
}
