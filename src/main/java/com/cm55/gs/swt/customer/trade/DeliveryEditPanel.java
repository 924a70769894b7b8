/*
 * Edits one delivery (date, time slot and remarks) in a small form and hands the edited record
 * back through DeliveryEditDialog. setInfo clones the given record into editInfo and fills the
 * labels. The date picker, the time-slot chooser and the clear button then change editInfo and the
 * labels together. collect checks that date and time slot are set as a pair, copies the remarks
 * text in, and returns editInfo, or null when the check fails.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerTrade.Delivery;
import com.cm55.gs.db.timeslot.TimeSlot;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.panel.BasePanel.BaseEditorDialog;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.calendar.DatePicker.Range;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.Layouts;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.ItemContainer.ActionItem;
import com.cm55.util.Bound;
import com.cm55.util.EDate;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 配送を編集する。
 */
public class DeliveryEditPanel extends BasePanel {
  private static final Logger log = LoggerFactory.getLogger(DeliveryEditPanel.class);
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/DeliveryEdit.html");
  }

  /**
   * setInput passes the record to setInfo, and getOutput returns collect(), so the output is null
   * whenever the date and time-slot pair check fails.
   */
  public static class DeliveryEditDialog extends BaseEditorDialog<DeliveryEditPanel, Delivery> {
    public DeliveryEditDialog(Control control) {
      super(control, "配送編集", new DeliveryEditPanel());
      setWidth(400);
    }

    @Override
    protected void setInput(Delivery delivery) {
      panel.setInfo(delivery);
    }

    @Override
    public Delivery getOutput() {
      return panel.collect();
    }
  }
  
  @Bound public Label2 dateLabel;
  @Bound public Button timeButton;
  @Bound public Label2 timeLabel;
  @Bound public CategoryNameInput remarksEdit;
  
  
  /**
   * Clone made in setInfo; the handlers and collect read and write this copy, not the object
   * passed to setInfo.
   */
  private Delivery editInfo;
  private TimeSlotChooser timeChooser;
  
  
  public DeliveryEditPanel() {
    //初期化
    Item mainItem = new RowItems(new Item[] {
        
        //配送日
        new ButtonItem(null, "配送日", "changeDate"),
        new LabelItem("dateLabel", ""),
        
        //配達時間帯
        new ButtonItem("timeButton", "時間帯", "changeTime"),
        new LabelItem("timeLabel", ""),

        //備考
        new LabelItem(null, "備考"),
        new FieldItem("remarksEdit", CategoryNameInput.class)
        
    });
    
    panelItem = new FormItem(this,
        new LabeledItem(null, "配送編集", new Layouts.ColumnLayout(
            null, 
            mainItem,
            new ActionItem(new ButtonItem(null, "全消去", "clear"))
        )
        )
        
    );
  }

  @Override
  protected void initialize() {
    // Built from the shell and session in initialize; changeTime calls it, so initialize must have
    // run before the time button is used.
    timeChooser = new TimeSlotChooser(getShell(), session);
  }

  public void setInfo(Delivery info) {
    // A field whose value is null is not written, so its widget keeps whatever text it already
    // had.
    editInfo = (Delivery)info.clone(); 
    //配送日
    if (info.getDate() != null) dateLabel.setText(info.getDate().toString());
    //時間帯
    if (info.getTimeSlot() != null) timeLabel.setText(info.getTimeSlot().tsl_name);
    //備考
    if (info.getRemarks() != null) remarksEdit.setText(info.getRemarks());
  }
  
  @EventHandler public void changeDate(SelectionEvent e) {
    EDate date = DatePicker.pickDate(getShell(), Range.DONTCARE, editInfo.getDate());
    // A null result leaves both editInfo and the label unchanged.
    if (date == null) return;
    editInfo.setDate(date);
    dateLabel.setText(date.toString());
  }

  @EventHandler public void changeTime(SelectionEvent e) {
    // The chooser opens below timeButton; the time id and label change only when the callback
    // fires, and the slot's f_id is stored rather than the slot.
    timeChooser.show(timeButton, SWT.DOWN, new SelectionCallback<TimeSlot>() {
      
      public void accept(TimeSlot timeSlot) {
        editInfo.setTimeId(timeSlot.f_id);
        timeLabel.setText(timeSlot.tsl_name);
      }
    });
  }
  
  /**
   * Setting both date and time id to null keeps collect's pair check passing after a clear.
   */
  @EventHandler public void clear(SelectionEvent e) {
    editInfo.setDate(null);
    editInfo.setTimeId(null);
    editInfo.setRemarks(null);
    dateLabel.setText("");
    timeLabel.setText("");
    remarksEdit.setText("");
  }

  public Delivery collect() {
    // Fails when exactly one of date and time id is set. For example, a date with no time id gives
    // (false) != (true), so an error is shown and null is returned. Both null, or both set, pass.
    if ((editInfo.getDate() == null) != (editInfo.getTimeId() == null)) {
      MessageDialogs.showError(getShell(), "配送日・時間帯の両方を指定してください");
      return null;
    }
    // Remarks are read from the text field only here, so they are copied only when the check
    // passes.
    editInfo.setRemarks(remarksEdit.getText());
    return editInfo;
  }
}
