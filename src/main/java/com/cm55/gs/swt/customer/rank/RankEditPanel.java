/*
 * Edits a single customer rank. showRecord copies the record's name, price class name and three
 * flags (no urikake, no credit, needs confirmation) into a text field, a label and check buttons,
 * and clears them all when there is no record. save copies the name and the three flags back,
 * writes the record and returns its id in a SaveResult. The price class is shown but never written
 * back. The Launcher opens this panel through EditorFactory.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.viewer.CategoryNameInput;
import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.ItemList;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
* 顧客ランク編集パネル。
* 
*/
public class RankEditPanel extends AbstractEditor<CustomerRank> {

  private static final Logger log = LoggerFactory.getLogger(RankEditPanel.class);
  
  public static class Launcher extends EditorFactory<RankEditPanel> {
    public Launcher(Control parent) {
      super(parent, "顧客ランク",  new RankEditPanel());
    }        
  }
  
  @Bound public CategoryNameInput nameText;
  @Bound public Button urikakeCheck;
  @Bound public Button creditCheck;
  @Bound public Button confirmCheck;
  @Bound public Label2 priceClassLabel;

  public RankEditPanel() {
    super(CustomerRank.class, true);
    
    Item nameItem = new LabeledItem(null, "",
      new RowItems(new Item[] {
        new LabelItem(null,"名称："),
        new FieldItem("nameText", CategoryNameInput.class),
        new LabelItem(null,"価格種類："),
        new LabelItem("priceClassLabel","")
      })
    );    
    
    Item checkItem = new LabeledItem(null,"",
      new ItemGroup(new Item[] {
        new ButtonItem2("urikakeCheck","売掛不可",null),
        new ButtonItem2("creditCheck","クレジット不可",null),
        new ButtonItem2("confirmCheck","事務所確認",null)
      })
    );        
    panelItem = new FormItem(this, new ItemList(new Item[] {
      nameItem, checkItem
    }));    
  }

  @Override
  protected void showRecord() {
    if (record == null) {
      nameText.setText("");
      priceClassLabel.setText("");
      urikakeCheck.setSelection(false);
      creditCheck.setSelection(false);
      confirmCheck.setSelection(false);
    } else {
      nameText.setText(record.crn_name);
      // The price class is looked up from the record and shown as read-only text; no widget here
      // edits it.
      priceClassLabel.setText(record.getPriceClass().name);
      urikakeCheck.setSelection(record.crn_no_urikake);
      creditCheck.setSelection(record.crn_no_credit);
      confirmCheck.setSelection(record.crn_need_confirmation);
    }
  }

  @Override
  public EditorResult save() {

    // save reads the record directly, so it expects showRecord to have loaded a record. The name
    // is stored exactly as typed, without trimming.
    record.crn_name = nameText.getText();
    record.crn_no_urikake = urikakeCheck.getSelection();
    record.crn_no_credit = creditCheck.getSelection();
    record.crn_need_confirmation = confirmCheck.getSelection();

    record.write(this);
    return new SaveResult(record.f_id);      
  }
  
}
