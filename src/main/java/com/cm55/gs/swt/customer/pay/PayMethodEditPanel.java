/*
 * Edits a PayMethod record: name, description, standard transfer fee, and whether paying with it
 * needs a source bank. populateFields copies record into the widgets, and save copies the
 * widgets back, writes the record and reports its id. Both depend on AbstractEditor having set
 * record before they run.
 */
package com.cm55.gs.swt.customer.pay;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.gs.db.pay.PayMethod;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public class PayMethodEditPanel extends AbstractEditor<PayMethod> {

  /**
   * Dialog factory titled for pay-method editing around a fresh PayMethodEditPanel.
   */
  public static class PayMethodEditDialog extends EditorFactory<PayMethodEditPanel> {
    public PayMethodEditDialog(Control parentControl) {
      super(parentControl, "支払方法編集", new PayMethodEditPanel());
    }
  }

  private final static Logger logger = LoggerFactory.getLogger(PayMethodEditPanel.class);

  @Bound public CategoryNameInput nameEdit;
  @Bound public CategoryNameInput descEdit;
  @Bound public IntegerField stdTrFeeEdit;
  @Bound public Button needsSourceButton;

  public PayMethodEditPanel() {
    super(PayMethod.class, true);

    panelItem =
      new FormItem(this,
        new LabeledItem(null, "",
          new RowItems(
            new SpacerItem(null, "名称"), new FieldItem("nameEdit", CategoryNameInput.class),
            new LabelItem(null, "説明"), new FieldItem("descEdit", CategoryNameInput.class),
            new LabelItem(null, "標準手数料"), new FieldItem("stdTrFeeEdit", IntegerField.class),
            new LabelItem(null, "自社口座"), new ButtonItem2(
              "needsSourceButton", "支払時に自社口座指定が必要", null)
          )
        )
      );
  }

  @Override
  protected void populateFields() {
    if (logger.isTraceEnabled()) logger.trace("stdTrFeeEdit " + stdTrFeeEdit + ", record " + record);
    nameEdit.setText(record.pmd_name);
    descEdit.setText(record.pmd_desc);
    // The fee is shown as an integer and saved as a new GsMoney built from that integer, so it
    // round-trips through toInteger.
    stdTrFeeEdit.setInt(record.pmd_std_tr_fee.toInteger());
    needsSourceButton.setSelection(record.pmd_needs_source_bank);
  }

  @Override
  public EditorResult save() {
    record.pmd_name = nameEdit.getText();
    record.pmd_desc = descEdit.getText();
    record.pmd_std_tr_fee = new GsMoney(stdTrFeeEdit.getInt());
    record.pmd_needs_source_bank = needsSourceButton.getSelection();
    // The id in the result is read only after write, from the record just written.
    record.write(this);
    return new SaveResult(record.f_id);
  }



}
