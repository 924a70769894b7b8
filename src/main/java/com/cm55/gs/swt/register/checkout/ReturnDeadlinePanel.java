/*
 * Shows and changes the return deadline of a lending before it is completed. CompleteLendingDialog
 * wraps this panel: its input, the LendingModel, goes to setModel, and its output comes from
 * confirm, which writes the chosen number of days back to the model and returns true. The deadline
 * is kept as a count of days from the date taken in setModel, and the label is rebuilt whenever
 * that count changes.
 */
package com.cm55.gs.swt.register.checkout;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.Label2;
import com.cm55.gs.bl.lending.LendingModel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.AbstractInputDialog;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.calendar.DatePicker.Range;
import com.cm55.gs.swt.register2.FontHelper;
import com.cm55.util.EDate;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Logger;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Control;

public class ReturnDeadlinePanel extends BasePanel {
  
  // ======================================================================
  // 貸出ダイアログ
  // ======================================================================
  public static class CompleteLendingDialog extends 
    AbstractInputDialog<ReturnDeadlinePanel, LendingModel, Boolean> {
    
    public CompleteLendingDialog(Control parent, Font font) {
      super(parent, "貸出完了", new ReturnDeadlinePanel());
      // The caller's font is applied to the whole shell before packing, so the shell size fits the
      // text in that font.
      FontHelper.applyFont(getShell(), font);
      skipBounds = true;
      getShell().pack();
    }

    @Override // AbstractInputDialog
    protected void setInput(LendingModel model) {
      this.panel.setModel(model);
    }

    @Override // AbstractInputDialog
    protected Boolean getOutput() {
      return panel.confirm();
    }

  }  
  
  private static final Logger logger = LoggerFactory.getLogger(ReturnDeadlinePanel.class);

  @Bound
  public Label2 expectedLabel;
  
  private LendingModel model;
  private EDate baseDate;
  private int days;

  public ReturnDeadlinePanel() {
    Item expectedItem = new LabeledItem(null, "貸出期限", 
      new Layouts.CompositeItemBuilder(
        new ButtonItem(null, "期限変更", "changeExpected"),
        new LabelItem("expectedLabel", "\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f\uff3f"),
        null
      )
    );
    panelItem = new FormItem(this, new ItemList(new Item[] {expectedItem}));
  }

  @Override
  protected void initialize() {
    
  }
  
  public void setModel(LendingModel model) {
    this.model = model;
    // The current date is captured on each setModel call and is the base for both the shown date
    // and the count derived from a picked date.
    this.baseDate = new EDate();
    this.days = model.getDays();
    updateExpectedLabel();
  }
  
  private void updateExpectedLabel() {
    String text = "当日返却";
    if (days != 0) {
      // Zero reads as same-day return; for days 3 the label shows the base date plus three days,
      // then 3泊4日.
      text = baseDate.plusDays(days) + " まで　　" + days+"泊" + (days+1)+"日";
    }
    expectedLabel.setText(text);    
  }
  
  @EventHandler
  public void changeExpected(SelectionEvent ev) {
    EDate nextDate = DatePicker.pickDate(getShell(), Range.FUTURE);
    if (nextDate == null) return;
    // A picked date becomes a day count from the base; if the picker returns null, the old count
    // and label remain.
    this.days = baseDate.daysUntil(nextDate);
    updateExpectedLabel();
  }
  
  public Boolean confirm() {
    // Within this panel the model's days change only here.
    model.setDays(days);
    return true;
  }
  
}
