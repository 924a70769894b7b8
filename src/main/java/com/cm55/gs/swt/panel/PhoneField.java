/*
 * Shows or edits the single number of a Phone record through the AbstractEditor base, which
 * receives Phone.class and a flag that is false for the read-only viewer and true for the editor.
 * Each nested subclass builds its form in its constructor and copies record.phn_number into its
 * control in setupControls. The editor also follows the enabled flag, and on save it either writes
 * the record or returns a result that deletes it when closed.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabelControl;
import com.cm55.gs.db.br.Phone;
import com.cm55.gs.orm.Record;
import com.cm55.util.Bound;
import com.cm55.util.StringUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 電話番号表示および編集
 */
public abstract class PhoneField extends AbstractEditor<Phone> {

  private static final Log log = LogFactory.getLog(PhoneField.class);

    protected PhoneField(boolean editorMode) {
      super(Phone.class, editorMode);
  }

  public static class Viewer extends PhoneField {

    @Bound
    public LabelControl numberLabel;

    public Viewer() {
      super(false);
      // The name given to FieldItem is the same as the @Bound field's name, so the two are renamed
      // together.
      panelItem = new FormItem(
        this,
        new FieldItem("numberLabel", LabelControl.class)
      );
    }

    @Override
    protected void showRecord() {
      numberLabel.setText(record == null ? "" : record.phn_number);
    }
  }

  public static class Editor extends PhoneField {

    @Bound
    public PhoneNumberTextField numberEdit;

    public Editor() {
      super(true);
      panelItem = new FormItem(
        this,
        new FieldItem("numberEdit", PhoneNumberTextField.class)
      );
    }

    @Override
    protected void showRecord() {
      if (log.isTraceEnabled()) log.trace("Editor.setupControls " + record);
      numberEdit.setText(record == null ? "" : record.phn_number);
    }

    @Override
    protected void applyEnabled() {
      numberEdit.setEnabled(enabled);
    }

    @Override
    public EditorResult save() {
      if (log.isTraceEnabled()) log.trace("Editor.write");
      // レコードに対して新しいデータを書き込む。番号が空なら削除扱いとする
      record.phn_number = StringUtil.blankToNull(numberEdit.getText());
      if (record.phn_number == null) {
        // The delete waits until close(). A record that was never stored, i.e. not EXISTING, is
        // simply left alone, such as a number typed into a new entry and then cleared.
        return new DeleteResult() {
          @Override public void close() {
            if (log.isTraceEnabled()) log.trace("Editor.write ToDelete.close");
            if (record.getEntityState() == Record.EntityStateKind.EXISTING) record.delete(Editor.this);
          }
        };
      }
      record.write(Editor.this);
      return new SaveResult(record.f_id);
    }
  }
}
