/*
 * Displays and edits a supplier's notification-mail settings through two panels that share one
 * base. The viewer fills five labels from the record. The editor loads a checkbox, address field,
 * two attachment checkboxes and a rate radio group, and rebuilds a NotifyMailFormat from them in
 * save. In both layouts each item id matches the name of a @Bound field, such as "enabledLabel"
 * and enabledLabel. In the editor, changeState runs after every load so the inputs follow the
 * enabled checkbox.
 */
package com.cm55.gs.swt.supplier;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.RowItems;
import com.cm55.grid.SpacerItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.supplier.Supplier;
import com.cm55.gs.db.supplier.Supplier.NotifyMailFormat;
import com.cm55.gs.db.supplier.Supplier.NotifyRate;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;

public abstract class NotifyMailBase extends AbstractEditor<Supplier> {

  protected NotifyMailBase(boolean editMode) {
    super(Supplier.class, editMode);
  }
  
  public static class NotifyMailViewer extends NotifyMailBase {

    public NotifyMailViewer() {
      super(false);
      panelItem = new FormItem(this,
          new LabeledItem(null, "集計通知メール", new ItemList(new Item[] {
            new SpacerItem("enabledLabel", ""),
            new SpacerItem("addressLabel", ""),
            new SpacerItem("csvLabel", ""),
            new SpacerItem("xlsLabel", ""),
            new SpacerItem("rateLabel", "")
          }))
        );
    }
    
    @Bound
    public Label enabledLabel;
    
    @Bound
    public Label addressLabel;
    
    @Bound
    public Label csvLabel;
    
    @Bound
    public Label xlsLabel;
    
    @Bound
    public Label rateLabel;
    @Override
    protected void loadEntity() {
      // Every label is cleared first, so a null record or a missing format leaves no text behind
      // from the supplier shown before.
      enabledLabel.setText(""); addressLabel.setText(""); csvLabel.setText(""); xlsLabel.setText(""); rateLabel.setText("");
      if (record == null) return;
      enabledLabel.setText(record.sup_notify_mail_enabled ? "有効" : "無効");
      NotifyMailFormat f = record.getNotifyMailFormat();
      // Without a stored format only the enabled/disabled label is filled, and the other four stay
      // empty.
      if (f == null) return;
      addressLabel.setText(f.mailAddress);
      // The attachment labels are set only when their flag is true, so an unticked option shows as
      // a blank row.
      if (f.attachCSV) csvLabel.setText("CSVファイルを添付する");
      if (f.attachXLS) xlsLabel.setText("XLSファイルを添付する");
      rateLabel.setText(f.getRate().desc);
    }    
    
  }
  
  public static class NotifyMailEditor extends NotifyMailBase {

    public NotifyMailEditor() {
      super(true);
      panelItem = new FormItem(this,
        new LabeledItem(null, "集計通知メール", new RowItems(new Item[] {
          new LabelItem(null, "有効・無効："),
          new ButtonItem2("enabledCheck", "有効にする", "changeState"),
          new LabelItem(null, "メールアドレス："),
          new FieldItem("addressText",TextEdit.class),
          new LabelItem(null, "CSVファイル添付："),
          new ButtonItem2("csvCheck", "CSVファイルを添付する", null),
          new LabelItem(null, "XLSファイル添付："),
          new ButtonItem2("xlsCheck", "XLSファイルを添付する", null),
          new LabelItem(null, "通知レート"),
          new RadioOptions("rateRadios", NotifyRate.descriptions, null)
        }))
      );
    }
    
    @Bound
    public Button enabledCheck;
    
    @Bound
    public TextEdit addressText;
    
    @Bound
    public Button csvCheck;
    
    @Bound
    public Button xlsCheck;
    
    @Bound
    public RadioGroup rateRadios;
    
    @Override
    protected void loadEntity() {
      // The inputs are reset to defaults first, with the rate set to the first radio option, so
      // early returns still show a consistent empty state.
      enabledCheck.setSelection(false);
      addressText.setText("");
      csvCheck.setSelection(false);
      xlsCheck.setSelection(false);
      rateRadios.select(0);
      
      // changeState is called on every exit path, so the other inputs are enabled or disabled to
      // match the checkbox even when nothing was loaded.
      if (record == null) {
        changeState(null);
        return;
      }
      enabledCheck.setSelection(record.sup_notify_mail_enabled);
      NotifyMailFormat f = record.getNotifyMailFormat();
      if (f == null) {
        changeState(null);
        return;
      }
      addressText.setText(f.mailAddress);
      csvCheck.setSelection(f.attachCSV);
      xlsCheck.setSelection(f.attachXLS);
      // The enum ordinal is used as the radio index, and save maps the index back through
      // NotifyRate.values(), so radio position and ordinal are treated as the same thing.
      rateRadios.select(f.getRate().ordinal());
      
      changeState(null);
    }
    
    @EventHandler
    public void changeState(SelectionEvent event) {
      boolean e = enabledCheck.getSelection();
      addressText.setEnabled(e);
      csvCheck.setEnabled(e);
      xlsCheck.setEnabled(e);
      rateRadios.setEnabled(e);
    }
    
    @Override
    public EditorResult save() {
      record.sup_notify_mail_enabled = enabledCheck.getSelection();
      NotifyMailFormat f = new NotifyMailFormat();
      f.mailAddress = addressText.getText();
      f.attachCSV = csvCheck.getSelection();
      f.attachXLS = xlsCheck.getSelection();
      f.setRate(NotifyRate.values()[rateRadios.getSelectionIndex()]);
      record.setNotifyMailFormat(f);
      return null;
    }
    
  }

}
