/*
 * Edits a Staff record: the base class hands the record's person to a nested
 * PersonHouseholdEditor, and StaffEditor adds an active checkbox and saves both parts.
 * StaffEditDialog wraps a new StaffEditor in an editor dialog.
 */
package com.cm55.gs.swt.staff;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.staff.Staff;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.person.PersonHouseholdEditor;
import com.cm55.util.Bound;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

public abstract class StaffEditPanel extends AbstractEditor<Staff> {

  protected StaffEditPanel(boolean canModify) {
    super(Staff.class, canModify);
  }

  @Override
  protected void initialize()
  {
  }

  protected PersonHouseholdEditor editor;

  @Override
  protected void showRecord()
  {
    // editor must already be assigned by the subclass constructor, as StaffEditor does, or this
    // dereference fails.
    editor.load(record.getPerson());
  }
  
  /**
   * スタッフ編集パネル。
   */
  public static class StaffEditor extends StaffEditPanel {

    @Bound
    public Button activeCheck;

    public StaffEditor()
    {
      super(true);
      //基本情報
      Item staffPanel = new LabeledItem("スタッフ", new ItemList(new Item[] {
        new ButtonItem2("activeCheck", "アクティブ", null)
      }));
      this.addChildren(editor = new PersonHouseholdEditor.PersonHouseholdEditPanel(true));
      panelItem = new FormItem(this, new Layouts.ColumnLayout(staffPanel, editor.getPanelItem(), null));
    }

    @Override
    protected void showRecord() {
      super.showRecord();
      activeCheck.setSelection(record.stf_active);
    }

    @Override
    public EditorResult save()
    {
      // The checkbox value is copied into the record before it is written, so toggling has no
      // effect until save.
      record.stf_active = activeCheck.getSelection();
      record.write(this);
      // The staff record is written before the nested person editor saves, and the nested result
      // is closed at once.
      editor.save().close();
      return new EditorResult(record.f_id);
    }

  }

  public static class StaffEditDialog extends EditorFactory<StaffEditor> {
    public StaffEditDialog(Control parentControl) {
      super(parentControl, "スタッフ編集", new StaffEditor());
    }

  }
  
  
}
