/*
 * Shows or edits the address of a Mail record through the AbstractEditor base, as PhoneField does
 * for a phone number: Viewer shows it in a label, Editor in a text field that follows the enabled
 * flag. On save the editor writes the record, or, when the address was cleared, returns a result
 * that deletes a stored record when closed.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabelControl;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.br.Mail;
import com.cm55.gs.orm.Record;
import com.cm55.util.Bound;
import com.cm55.util.StringUtil;

/**
 * メールアドレス表示および編集
 */
public abstract class MailField extends AbstractEditor<Mail> {

  protected MailField(boolean editorMode) {
    super(Mail.class, editorMode);
  }

  public static class Viewer extends MailField {

    @Bound
    public LabelControl addressLabel;

    public Viewer() {
      super(false);
      panelItem = new FormItem(this, new FieldItem("addressLabel", LabelControl.class));
    }

    @Override
    protected void showRecord() {
      addressLabel.setText(record == null || record.mal_address == null ? "" : record.mal_address);
    }
  }

  public static class Editor extends MailField {

    @Bound
    public TextEdit addressEdit;

    public Editor() {
      super(true);
      panelItem = new FormItem(this, new FieldItem("addressEdit", TextEdit.class));
    }

    @Override
    protected void showRecord() {
      addressEdit.setText(record == null || record.mal_address == null ? "" : record.mal_address);
    }

    @Override
    protected void applyEnabled() {
      addressEdit.setEnabled(enabled);
    }

    @Override
    public EditorResult save() {
      // アドレスが空なら削除扱いとする。削除は確定時に行う
      record.mal_address = StringUtil.blankToNull(addressEdit.getText());
      if (record.mal_address == null) {
        return new DeleteResult() {
          @Override public void close() {
            if (record.getEntityState() == Record.EntityStateKind.EXISTING) record.delete(Editor.this);
          }
        };
      }
      record.write(Editor.this);
      return new SaveResult(record.f_id);
    }
  }
}
