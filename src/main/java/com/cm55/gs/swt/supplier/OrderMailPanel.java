/*
 * Shows and edits a supplier's order-sheet mail settings: whether mail is on, the address, and
 * whether CSV and XLS files are attached. The viewer turns the record's flag and its
 * OrderMailFormat into label texts. The editor loads the same values into checkboxes and a text
 * field, and its write builds a new OrderMailFormat from those controls. changeState ties the
 * address and attachment controls to the enabled checkbox, and setupControls calls it on every
 * path so that the enable states match the loaded values.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

/**
 * 発注書メールパネル。
 */
public abstract class OrderMailPanel extends AbstractEditor<Supplier> {

  protected OrderMailPanel(boolean editMode) {
    super(Supplier.class, editMode);
    
  }

  /**
   * 発注書メール表示パネル
   */
  public static class OrderMailViewer extends OrderMailPanel {

    @Bound
    public Label enabledLabel;

    @Bound
    public Label addressLabel;

    @Bound
    public Label csvLabel;

    @Bound
    public Label xlsLabel;

    public OrderMailViewer() {
      super(false);
      panelItem = new FormItem(this,
        new LabeledItem(null, "発注書メール",
          new ItemList(new Item[] {
            new SpacerItem("enabledLabel", ""),
            new SpacerItem("addressLabel", ""),
            new SpacerItem("csvLabel", ""),
            new SpacerItem("xlsLabel", "") })));
    }

    @Override
    protected void showRecord() {
      // All labels are cleared first, so a null record or a missing format leaves no text from the
      // previous record.
      enabledLabel.setText("");
      addressLabel.setText("");
      csvLabel.setText("");
      xlsLabel.setText("");

      if (record == null) return;

      // The enabled flag is shown even when the record has no mail format.
      enabledLabel.setText(record.sup_order_mail_enabled ? "有効" : "無効");
      Supplier.OrderMailFormat f = record.getOrderMailFormat();
      if (f == null) return;

      addressLabel.setText(f.mailAddress);
      // An attachment that is not set leaves its label blank instead of showing a negative text.
      if (f.attachCSV) csvLabel.setText("CSVファイルを添付する");
      if (f.attachXLS) xlsLabel.setText("XLSファイルを添付する");
    }
  }

  /**
   * 発注書メールエディタ
   */
  public static class OrderMailEditor extends OrderMailPanel {

    @Bound
    public Button enabledCheck;

    @Bound
    public TextEdit addressText;

    @Bound
    public Button csvCheck;

    @Bound
    public Button xlsCheck;

    public OrderMailEditor() {
      super(true);
      panelItem = new FormItem(this,
        new LabeledItem(null, "発注書メール",
          new RowItems(new Item[] {
            new LabelItem(null, "有効・無効："),
            new ButtonItem2("enabledCheck", "有効にする", "changeState"),
            new LabelItem(null, "メールアドレス："),
            new FieldItem("addressText", TextEdit.class),
            new LabelItem(null, "CSVファイル添付："),
            new ButtonItem2("csvCheck", "CSVファイルを添付する", null),
            new LabelItem(null, "XLSファイル添付："),
            new ButtonItem2("xlsCheck", "XLSファイルを添付する", null)
          })));
    }
    
    @Override
    protected void showRecord() {
      // Defaults are set first, so a null record or a missing format shows unchecked, empty
      // controls.
      enabledCheck.setSelection(false);
      addressText.setText("");
      csvCheck.setSelection(false);
      xlsCheck.setSelection(false);

      if (record == null) {
        // With the checkbox just cleared, this disables the address and attachment controls.
        changeState(null);
        return;
      }

      enabledCheck.setSelection(record.sup_order_mail_enabled);
      Supplier.OrderMailFormat f = record.getOrderMailFormat();
      if (f == null) { 
        changeState(null);
        return;
      }
      
      addressText.setText(f.mailAddress);
      csvCheck.setSelection(f.attachCSV);
      xlsCheck.setSelection(f.attachXLS);

      changeState(null);
    }
    
    @EventHandler
    public void changeState(SelectionEvent event) {
      // Controls are only disabled, not cleared, so their values are still written by write.
      boolean e = enabledCheck.getSelection();
      addressText.setEnabled(e);
      csvCheck.setEnabled(e);
      xlsCheck.setEnabled(e);
    }

    
    @Override
    public EditorResult save() {

      // write expects a non-null record and always replaces the format with a new one, even while
      // mail is disabled; it returns null.
      record.sup_order_mail_enabled = enabledCheck.getSelection();
      
      Supplier.OrderMailFormat f = new Supplier.OrderMailFormat();
      f.mailAddress = addressText.getText();
      f.attachCSV = csvCheck.getSelection();
      f.attachXLS = xlsCheck.getSelection();
      
      record.setOrderMailFormat(f);
      return null;
    }
  }

}
