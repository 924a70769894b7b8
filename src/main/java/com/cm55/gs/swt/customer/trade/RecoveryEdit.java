/*
 * Edits a Recovery value (method, date and remarks) in a panel that works on a clone of the value
 * it is given. MethodField wraps the panel in an editor dialog, feeding it through loadInfo and
 * reading it back through collectInfo. The buttons call the changeMethod, changeDate and clear
 * handlers by name, and each handler updates both the clone and its label. collectInfo rejects a
 * method without a date or a date without a method.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.db.customer.CustomerTrade.Recovery;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.calendar.DatePicker;
import com.cm55.gs.swt.menu.SelectionDialog.SelectionCallback;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.ButtonItem;
import com.cm55.grid.Layouts.ColumnLayout;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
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

// [取引関連] 
public class RecoveryEdit extends BasePanel {
  /**
   * Dialog wrapper used as the editor for a Recovery field.
   */
  public static class MethodField extends BasePanel.BaseEditorDialog<RecoveryEdit, Recovery> {
    public MethodField(Control control) {
      super(control, "回収方法", new RecoveryEdit());
      setWidth(400);
    }
    @Override
    protected void setInput(Recovery info) {
      panel.loadInfo(info);      
    }

    @Override
    protected Recovery getOutput() {
      // A null result means collectInfo rejected the input after showing a warning.
      return panel.collectInfo();
    }
  }
  
  private static final Logger log = LoggerFactory.getLogger(RecoveryEdit.class);
  
  private Recovery info;
  @Bound
  public Button methodButton;
  @Bound
  public Label2 methodLabel;
  @Bound
  public Label2 dateLabel;
  @Bound
  public CategoryNameInput remarksEdit;
  
  /**
   * Created in initialize, because it needs the shell and session.
   */
  private NameSelectDialog methodSelector;
  
  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/common/RecoveryEdit.html");
  }
  
  @Override
  protected void initialize() {
    methodSelector = new NameSelectDialog(getShell(), session);
  }
  
  public RecoveryEdit() {
    Item mainItem = new RowItems(
      new ButtonItem("methodButton", "回収方法", "changeMethod"),
      new LabelItem("methodLabel", ""),
      new ButtonItem(null, "回収日", "changeDate"),
      new LabelItem("dateLabel", ""),
      new SpacerItem(null, "備考"),
      new FieldItem("remarksEdit", CategoryNameInput.class)
    );
    panelItem = new FormItem(this, new LabeledItem(null, "回収編集", new ColumnLayout(null, 
      mainItem,
      new ActionItem(new ButtonItem(null, "全消去", "clear"))
    )));      
  }
  
  public void loadInfo(Recovery info) {
    // Edits go to a clone, so the caller's Recovery is not changed by this panel. The handlers
    // require loadInfo to have run first, since info starts null. Null parts leave their labels
    // untouched.
    this.info = (Recovery)info.clone();
    if (this.info.getRecoveryMethod() != null) methodLabel.setText(this.info.getRecoveryMethod().rmd_name);
    if (this.info.getDate() != null) dateLabel.setText(this.info.getDate().toString());
    if (this.info.getRemarks() != null) remarksEdit.setText(this.info.getRemarks());
  }
  
  @EventHandler
  public void changeMethod(SelectionEvent e) {
    // The callback runs only when a method is picked, and then updates both the id and the label.
    methodSelector.show(methodButton, SWT.DOWN, new SelectionCallback<RecoveryMethod>() {
      @Override
      public void accept(RecoveryMethod method) {
        info.setMethodId(method.f_id);
        methodLabel.setText(method.rmd_name);
      }
    });
  }
  
  @EventHandler
  public void changeDate(SelectionEvent e) {
    EDate date = DatePicker.pickDate(getShell(), DatePicker.Range.DONTCARE, info.getDate());
    // A null result means no date was picked, so the current date stays.
    if (date == null) return;
    info.setDate(date);
    dateLabel.setText(date.toString());
  }
  
  @EventHandler
  public void clear(SelectionEvent e) {
    // Clearing all three together passes the pairing check in collectInfo.
    info.setMethodId(null);
    info.setDate(null);
    info.setRemarks(null);
    methodLabel.setText("");
    dateLabel.setText("");
    remarksEdit.setText("");
  }
  
  public Recovery collectInfo() {
    // The check fails when exactly one of the two is set; a method with no date gives true !=
    // false, so the user is warned and null is returned.
    if ((info.getMethodId() == null) != (info.getDate() == null)) {
      MessageDialogs.showWarning(getShell(), "回収方法・日付の両方を指定してください");
      return null;
    }
    // Remarks are copied from the field only once the check has passed.
    info.setRemarks(remarksEdit.getText());
    return info;
  }
}
