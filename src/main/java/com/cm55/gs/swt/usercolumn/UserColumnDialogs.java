/*
 * Editor of one user-defined column definition: its title, value type, alignment and whether it
 * is looked up in searches. UserDefinitionDialog.edit takes an existing definition, or null for a
 * new one, and returns it with the entered values on OK (an empty title keeps the dialog open), or
 * null on cancel, leaving the given definition untouched.
 */
package com.cm55.gs.swt.usercolumn;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.misc.Alignment;
import com.cm55.gs.db.usercol.UserColDefTable;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * Holds the panel for one user-defined column definition and the dialog that edits it.
 */
public class UserColumnDialogs {

  /** ユーザ定義列の定義を編集するパネル */
  public static class UserDefinitionPanel extends BasePanel {

    @Bound public TextEdit titleText;
    @Bound public RadioGroup typeRadios;
    @Bound public RadioGroup shiftRadios;
    @Bound public Button lookupCheck;

    /**
     * The definition being edited: the caller's record, or a new record from the store when the
     * caller passed null.
     */
    private UserColDefTable record;

    public UserDefinitionPanel() {
      // The type labels follow UserColType.values() order, so the index selected in typeRadios is
      // the value stored in ucd_type.
      String[] types = new String[UserColDefTable.UserColType.values().length];
      for (int i = 0; i < types.length; i++) types[i] = UserColDefTable.UserColType.values()[i].desc;
      panelItem = new FormItem(this, new ItemList(new Item[] {
        new LabeledItem(null, "タイトル", new FieldItem("titleText", TextEdit.class)),
        new LabeledItem(null, "型", new RadioOptions("typeRadios", types)),
        new LabeledItem(null, "表示位置", new RadioOptions("shiftRadios", Alignment.descriptions)),
        new ButtonItem2("lookupCheck", "検索に使う", null) }));
    }

    void setRecord(UserColDefTable input) {
      record = input;
      if (record == null) {
        // A null input means a new definition, so an empty record is created from the store.
        record = ((UserColDefTable.UserColumnDefStore) session.getRelated(UserColDefTable.class)).newRecord();
      }
      // A null title is shown as an empty field.
      titleText.setText(record.ucd_title == null ? "" : record.ucd_title);
      // Both radio groups select by the stored index, so ucd_type and ucd_shift must be positions
      // in UserColType.values() and Alignment.descriptions.
      typeRadios.select(record.ucd_type);
      shiftRadios.select(record.ucd_shift);
      lookupCheck.setSelection(record.ucd_lookup);
    }

    /**
     * An empty or blank title shows a warning and returns null, and the record is left unchanged.
     */
    UserColDefTable getRecord() {
      String title = titleText.getText().trim();
      if (title.length() == 0) {
        MessageDialogs.showWarning(getShell(), "タイトルを入力してください");
        return null;
      }
      // The entered values are written into the same record object that setRecord received, so a
      // caller who passed an existing definition gets that object back modified.
      record.ucd_title = title;
      record.ucd_type = typeRadios.getSelectionIndex();
      record.ucd_shift = shiftRadios.getSelectionIndex();
      record.ucd_lookup = lookupCheck.getSelection();
      return record;
    }
  }

  /** ユーザ定義列の定義ダイアログ */
  public static class UserDefinitionDialog extends BasePanel.BaseEditorDialog<UserDefinitionPanel, UserColDefTable> {

    public UserDefinitionDialog(Control parent) {
      super(parent, "ユーザ定義列", new UserDefinitionPanel());
    }

    @Override
    protected void setInput(UserColDefTable input) {
      panel.setRecord(input);
    }

    @Override
    protected UserColDefTable getOutput() {
      return panel.getRecord();
    }
  }
}
