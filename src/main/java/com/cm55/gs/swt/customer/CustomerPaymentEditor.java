/*
 * Edits one customer payment method: name, reading, and four option checkboxes. afterShow copies
 * entity fields into the widgets. save checks them, copies them back and writes the entity.
 * PaymentEditorDialog wraps a new editor in a titled dialog.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.customer.PaymentMethod;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.gs.swt.viewer.YomiField;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class CustomerPaymentEditor extends AbstractEditor<PaymentMethod> {

  private static final Logger LOG = LoggerFactory.getLogger(CustomerPaymentEditor.class);

  @Bound
  public CategoryNameInput nameEdit;

  @Bound
  public YomiField yomiEdit;

  @Bound
  public Button addPointsCheck;

  @Bound
  public Button transferFeeCheck;

  @Bound
  public Button availOnCounterCheck;

  @Bound
  public Button changeAbleCheck;


  public CustomerPaymentEditor() {
    super(PaymentMethod.class, true);

    // A label/field row; the FieldItem ids bind to the @Bound nameEdit and yomiEdit.
    Item nameItem = new RowItems(new Item[] {
      new SpacerItem(null, "名称"),
      new FieldItem("nameEdit", CategoryNameInput.class),
      new SpacerItem(null, "よみ"),
      new FieldItem("yomiEdit", YomiField.class),
    });

    // Each ButtonItem2 id binds to the @Bound checkbox field of the same name.
    Item checkItem = new ItemList(new Item[] {
      new ButtonItem2("addPointsCheck", "入金時にポイントを付加する", null),
      new ButtonItem2("transferFeeCheck", "支払手数料を差し引かれる可能性あり", null),
      new ButtonItem2("availOnCounterCheck", "レジでの対面販売で使用可能", null),
      new ButtonItem2("changeAbleCheck", "お釣りが可能（レジ対面販売のみ）", null)

    });

    panelItem = new FormItem(this, new LabeledItem(null, "", new ItemList(new Item[] {
      nameItem, checkItem
    })));
  }

  @Override
  protected void afterShow() {
    // No null check: an entity must be set before show, unlike editors that blank their fields for
    // null.
    nameEdit.setText(record.cpm_name);
    yomiEdit.setText(record.cpm_yomi);
    addPointsCheck.setSelection(record.cpm_add_points);
    transferFeeCheck.setSelection(record.cpm_transfer_fee);
    availOnCounterCheck.setSelection(record.cpm_avail_on_counter);
    changeAbleCheck.setSelection(record.cpm_change_able);
  }

  @Override
  public EditorResult save() {

    // システムポイントである場合、ポイント付加にチェックできない
    if (record.isSystem(PaymentMethod.PaymentSystem.POINTS) &&
        addPointsCheck.getSelection()) {

      // ポイントだったらポイント付加無し
      MessageDialogs.showWarning(getShell(), "ポイントでの支払いにポイントは付加できません");
      // Returning null refuses the save: nothing is copied or written when the points payment
      // method has add-points checked.
      return null;
    }

    record.cpm_name = nameEdit.getText();
    record.cpm_yomi = yomiEdit.getText();
    record.cpm_add_points = addPointsCheck.getSelection();
    record.cpm_transfer_fee = transferFeeCheck.getSelection();
    record.cpm_avail_on_counter = availOnCounterCheck.getSelection();
    record.cpm_change_able = changeAbleCheck.getSelection();
    // Every field is copied from the widgets first, so write stores the values as edited.
    record.write(this);
    return new EditorResult(record.f_id);
  }

  public static class PaymentEditorDialog extends AbstractEditor.EditorFactory<CustomerPaymentEditor> {

    public PaymentEditorDialog(Control parentControl) {
      super(parentControl, "顧客支払方法", new CustomerPaymentEditor());
    }
  }
}
