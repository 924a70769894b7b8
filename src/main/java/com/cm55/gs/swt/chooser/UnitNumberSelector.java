/*
 * A labelled integer field followed by its unit, for condition panels ("最終来店日 [  ] 日以上").
 * Every edit calls changed; getValue reads the number, or null while the field is blank.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.IntegerField;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.LabelItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.TextEdit;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

/**
 * 単位付きの数値指定
 */
public class UnitNumberSelector extends BasePanel {

  @Bound public IntegerField numberField;

  public UnitNumberSelector(String label, String unit) {
    panelItem = new FormItem(this, new LabeledItem(null, label,
      new ItemGroup(new FieldItem("numberField", IntegerField.class), new LabelItem(null, unit))));
  }

  @Override
  protected void initialize() {
    numberField.addListener(TextEdit.TextChangedEvent.class, this, "modified");
  }

  @EventHandler
  public void modified(TextEdit.TextChangedEvent e) {
    changed();
  }

  /** 指定値。空欄ならnull */
  public Integer getValue() {
    if (numberField.getText().trim().length() == 0) return null;
    return numberField.getInt();
  }

  /** 値が変更された */
  protected void changed() {
  }
}
