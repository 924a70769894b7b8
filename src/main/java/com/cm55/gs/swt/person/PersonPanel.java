/*
 * Shows or edits one person: name, reading, mobile phone, mail address and remarks. ViewPanel
 * shows them as labels; EditPanel edits them, dispatches a NameYomi whenever the name or reading
 * changes, and save writes the phone and mail first, then the person with their ids and with the
 * household id given by setHouseholdId. editPerson opens an EditPanel in a dialog.
 */
package com.cm55.gs.swt.person;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabelControl;
import com.cm55.grid.LabelItem;
import com.cm55.grid.RowItems;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.gs.swt.panel.MailField;
import com.cm55.gs.swt.panel.PhoneField;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.widgets.Control;

/**
 * Subclass constructors assign phoneField and mailField before showRecord can use them.
 */
public abstract class PersonPanel extends AbstractEditor<Person> {

  protected PhoneField phoneField;
  protected MailField mailField;

  protected PersonPanel(boolean editorMode) {
    super(Person.class, editorMode);
  }

  @Override
  protected void showRecord() {
    // The phone and mail sub-editors load by the ids stored in the person; with no record both get
    // null and show nothing.
    if (record != null) {
      phoneField.loadById(record.psn_phone_id);
      mailField.loadById(record.psn_mail_id);
    } else {
      phoneField.load(null);
      mailField.load(null);
    }
  }

  /** 表示のみ */
  public static class ViewPanel extends PersonPanel {
    @Bound
    public LabelControl nameLabel, yomiLabel, remarksLabel;

    public ViewPanel() {
      super(false);
      addChildren(phoneField = new PhoneField.Viewer());
      addChildren(mailField = new MailField.Viewer());
      panelItem = new FormItem(this, new RowItems(new Item[] {
        new LabelItem(null, "氏名："), new FieldItem("nameLabel", LabelControl.class),
        new LabelItem(null, "フリガナ："), new FieldItem("yomiLabel", LabelControl.class),
        new LabelItem(null, "携帯電話："), phoneField.getPanelItem(),
        new LabelItem(null, "メール："), mailField.getPanelItem(),
        new LabelItem(null, "備考："), new FieldItem("remarksLabel", LabelControl.class)
      }));
    }

    @Override
    protected void showRecord() {
      // When the panel is already disposed, the method returns before touching the labels.
      if (isDisposed()) return;
      nameLabel.setText(record == null ? "" : record.psn_name);
      yomiLabel.setText(record == null ? "" : record.psn_yomi);
      remarksLabel.setText(record == null || record.psn_remarks == null ? "" : record.psn_remarks);
      // Called after the person's own labels are set, so the phone and mail viewers fill in last.
      super.showRecord();
    }
  }

  /** 編集 */
  public static class EditPanel extends PersonPanel {
    @Bound
    public TextEdit nameEdit, yomiEdit, remarksEdit;

    /**
     * Filled from the record by showRecord and replaceable by setHouseholdId; save writes whatever
     * it holds.
     */
    private Long householdId;

    public EditPanel() {
      super(true);
      addChildren(phoneField = new PhoneField.Editor());
      addChildren(mailField = new MailField.Editor());
      panelItem = new FormItem(this, new RowItems(new Item[] {
        new LabelItem(null, "氏名："), new FieldItem("nameEdit", TextEdit.class),
        new LabelItem(null, "フリガナ："), new FieldItem("yomiEdit", TextEdit.class),
        new LabelItem(null, "携帯電話："), phoneField.getPanelItem(),
        new LabelItem(null, "メール："), mailField.getPanelItem(),
        new LabelItem(null, "備考："), new FieldItem("remarksEdit", TextEdit.class)
      }));
    }

    @Override
    protected void initialize() {
      // Both fields share one handler, so a change to either dispatches the current pair.
      nameEdit.addListener(TextEdit.TextChangedEvent.class, this, "nameYomiChanged");
      yomiEdit.addListener(TextEdit.TextChangedEvent.class, this, "nameYomiChanged");
    }

    @EventHandler
    public void nameYomiChanged(TextEdit.TextChangedEvent e) {
      // NameYomi carries both current texts, not just the field that changed.
      dispatch(new NameYomi(nameEdit.getText(), yomiEdit.getText()));
    }

    /** 保存時に書き込む世帯ID */
    public void setHouseholdId(Long householdId) {
      this.householdId = householdId;
    }

    @Override
    protected void showRecord() {
      // Because this overwrites householdId, setHouseholdId must be called after a record is shown
      // for its value to reach save.
      householdId = record == null ? null : record.psn_household_id;
      nameEdit.setText(record == null ? "" : record.psn_name);
      yomiEdit.setText(record == null ? "" : record.psn_yomi);
      remarksEdit.setText(record == null || record.psn_remarks == null ? "" : record.psn_remarks);
      super.showRecord();
    }

    @Override
    protected void applyEnabled() {
      nameEdit.setEnabled(enabled);
      yomiEdit.setEnabled(enabled);
      remarksEdit.setEnabled(enabled);
      // The sub-editors get the same flag, so their text fields follow the person's enabled state.
      phoneField.setEnabled(enabled);
      mailField.setEnabled(enabled);
    }

    @Override
    public EditorResult save() {
      // The phone and mail are written first so that their ids can be stored in the person.
      EditorResult phoneResult = phoneField.save();
      // A cleared mail address is not deleted here; MailField returns a DeleteResult whose close
      // deletes the stored Mail record.
      EditorResult mailResult = mailField.save();
      record.psn_name = nameEdit.getText();
      record.setYomi(yomiEdit.getText());
      record.psn_remarks = remarksEdit.getText();
      // The ids come from the results of the two sub-editor saves.
      record.psn_phone_id = phoneResult.id;
      record.psn_mail_id = mailResult.id;
      record.psn_household_id = householdId;
      record.write(this);
      // The results are closed only after the person is written, so a pending mail deletion runs
      // after the person record is stored.
      phoneResult.close();
      mailResult.close();
      // The returned id is the person's own, which editPerson hands back.
      return new SaveResult(record.getId());
    }
  }

  /**
   * Each EditDialog holds its own new EditPanel.
   */
  private static class EditDialog extends EditorFactory<EditPanel> {
    public EditDialog(Control control) {
      super(control, "個人の編集", new EditPanel());
    }
  }

  /** 個人を編集する。保存された個人のIDを返す。キャンセルならnull */
  public static Long editPerson(Control parentControl, Session session, Long personId) {
    // The dialog loads the person with personId into its EditPanel, using the given session.
    return new EditDialog(parentControl).executeWith(session, personId);
  }
}
