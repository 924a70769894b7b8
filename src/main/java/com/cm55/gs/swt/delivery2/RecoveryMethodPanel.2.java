/*
 * Edits one recovery method record: a name and three flags, shown as a name input and three
 * buttons in one row. The nested Opener puts the panel in an editor dialog that passes the record
 * in through load and takes the result from save. save writes the edits back into the record that
 * load received. If no record was loaded, it instead inserts a new record numbered by the store.
 */
package com.cm55.gs.swt.delivery2;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.gs.db.customer.RecoveryMethod;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.StringUtil;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * 回収方法
 */
public class RecoveryMethodPanel extends BasePanel {
  
  /**
   * The dialog's output is whatever save returns, so a blank name yields null after a warning
   * instead of a record.
   */
  public static class Opener extends BasePanel.BaseEditorDialog<RecoveryMethodPanel, RecoveryMethod> {
      public Opener(Control parent) {
          super(parent, "回収方法編集", new RecoveryMethodPanel());
          skipBounds = true;
          packWithMinWidth(400);
      }      
      @Override
      protected void setInput(RecoveryMethod input) { panel.load(input); }    
      @Override
      protected RecoveryMethod getOutput() { return panel.save(); }  
  }
  
  private static final Logger log = LoggerFactory.getLogger(RecoveryMethodPanel.class);

  public RecoveryMethodPanel() {
    panelItem = new FormItem(this,
      new LabeledItem(null, "",
      new RowItems(new Item[] {
        new LabelItem(null, "名称："),
        new FieldItem("nameText", CategoryNameInput.class),
        new LabelItem(null, "要期限："),
        new ButtonItem2("dateReqCheck", "要期限モード", null),
        new LabelItem(null, "配達時："),
        new ButtonItem2("onDeliveryCheck", "配達時モード", null),
        new LabelItem(null, "請求書無し："),
        new ButtonItem2("noDebtCheck", "請求書無しモード", null)
      }))
    );
  }

  /**
   * These field names match the item names given in the constructor ("nameText", "dateReqCheck",
   * …), so renaming one side means renaming the other.
   */
  @Bound public CategoryNameInput nameText;
  @Bound public Button dateReqCheck;
  @Bound public Button onDeliveryCheck;
  @Bound public Button noDebtCheck;

  @Override
  protected void initialize() {}

  /**
   * The record being edited. It stays null when the panel is opened without input, which makes
   * save create a new record.
   */
  private RecoveryMethod current;
  
  public void load(RecoveryMethod input) {
    // A null input changes nothing: the widgets keep their defaults and current keeps any earlier
    // value.
    if (input != null) {
      current = input;
      nameText.setText(input.rmd_name);
      dateReqCheck.setSelection(input.rmd_date_required);
      onDeliveryCheck.setSelection(input.rmd_on_delivery);
      noDebtCheck.setSelection(input.rmd_no_debt_note);
    }
  }
  
  public RecoveryMethod save() {
    // Whitespace-only text counts as empty, so such a name is rejected here before anything is
    // written.
    String name = StringUtil.blankToNull(nameText.getText());
    if (name == null) {
      MessageDialogs.showWarning(getShell(), "名称を入力してください");
      return null;
    }
    if (current != null) {
      current.rmd_name = name;
      current.rmd_date_required = dateReqCheck.getSelection();
      current.rmd_on_delivery = onDeliveryCheck.getSelection();
      current.rmd_no_debt_note = noDebtCheck.getSelection();
      // An existing record is updated with write. Its rmd_number is left unchanged.
      current.write(null);
      return current;     
    } else {
      RecoveryMethod.RecoveryMethodStore methodStore =
          (RecoveryMethod.RecoveryMethodStore) session.getStore(RecoveryMethod.class);
      RecoveryMethod newMethod = methodStore.newRecord();
      newMethod.rmd_name = name;
      // Only a new record gets a number, taken from the store's nextNumber.
      newMethod.rmd_number = methodStore.nextNumber();
      newMethod.rmd_date_required = dateReqCheck.getSelection();
      newMethod.rmd_on_delivery = onDeliveryCheck.getSelection();
      newMethod.rmd_no_debt_note = noDebtCheck.getSelection();
      newMethod.insert(null);
      return newMethod;
    }
  }
}
