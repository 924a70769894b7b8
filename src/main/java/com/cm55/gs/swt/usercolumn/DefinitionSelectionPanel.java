/*
 * Condition editor of an extraction window for one user-defined column: a combo lists the
 * user-defined columns of a record class (first entry: none), a text field takes the value to
 * look for. Every change hands the binding of column and value to onSelectionChanged, or null
 * when no column is chosen or the value is empty.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.grid.ComboWrapper;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.orm.Record;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

/**
 * ユーザ定義列の値による条件
 */
public abstract class DefinitionSelectionPanel extends BasePanel {

  @Bound public ComboWrapper defCombo;
  @Bound public TextEdit valueText;

  private final Class<? extends Record> recordClass;

  private UserColDefTable[] defs = new UserColDefTable[0];

  public DefinitionSelectionPanel(String title, Class<? extends Record> recordClass) {
    this.recordClass = recordClass;
    panelItem = new FormItem(this, new LabeledItem(null, title, new RowItems(new Item[] {
      new FieldItem("defCombo", ComboWrapper.class),
      new FieldItem("valueText", TextEdit.class) })));
  }

  @Override
  protected void initialize() {
    UserColDefTable.UserColumnDefStore store =
        (UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class);
    defs = store.findAllForTable(recordClass);
    String[] labels = new String[defs.length + 1];
    labels[0] = "指定無し";
    for (int i = 0; i < defs.length; i++) labels[i + 1] = defs[i].ucd_title;
    defCombo.setItems(labels);
    defCombo.select(0);
    defCombo.addListener(ComboWrapper.ComboSelectionEvent.class, this, "defSelected");
    valueText.addListener(TextEdit.TextChangedEvent.class, this, "valueChanged");
  }

  @EventHandler
  public void defSelected(ComboWrapper.ComboSelectionEvent e) {
    changed();
  }

  @EventHandler
  public void valueChanged(TextEdit.TextChangedEvent e) {
    changed();
  }

  private void changed() {
    int index = defCombo.getSelectionIndex();
    String value = valueText.getText().trim();
    if (index <= 0 || value.length() == 0) {
      onSelectionChanged(null);
      return;
    }
    onSelectionChanged(new UserColDefTable.UserColBinding(recordClass, defs[index - 1], value));
  }

  /** 条件が変更された。条件無しならnull */
  protected abstract void onSelectionChanged(UserColDefTable.UserColBinding binding);
}
