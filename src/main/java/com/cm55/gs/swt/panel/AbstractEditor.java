/*
 * Base panel for showing or editing one record of a given class. load takes the record (or
 * loadById finds it, or makes a new one for a null id) and hands it to the afterShow,
 * populateFields, showRecord, loadEntity and refresh hooks; the record stands in record. save
 * returns an EditorResult carrying the id written; its close runs once the edit is confirmed.
 * The nested dialogs host an editor: EditorFactory edits by id and returns the saved id,
 * EditorDialog shows a record with a close button, PickerDialog shows the record selected in its
 * store, titled with the record's label.
 */
package com.cm55.gs.swt.panel;

import com.cm55.grid.DialogMode;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.SelectionChange;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.util.EventHandler;

import org.eclipse.swt.widgets.Control;

/**
 * レコード一件を表示・編集するパネルの基本クラス
 */
public abstract class AbstractEditor<T extends Record> extends BasePanel {

  /** 対象レコードのクラス */
  protected final Class<T> recordClass;

  /** 編集モードであればtrue、表示のみならfalse */
  protected final boolean editorMode;
  /** 編集可能ならtrue。初期値はeditorMode */
  protected boolean editable;

  /** 対象レコード */
  protected T record;

  protected AbstractEditor(Class<T> recordClass, boolean editorMode) {
    this.recordClass = recordClass;
    this.editorMode = editorMode;
    this.editable = editorMode;
  }

  /** 編集可能とするかを設定し、自身を返す */
  public AbstractEditor<T> setEditable(boolean value) {
    editable = value;
    return this;
  }

  public Class<T> getRecordClass() {
    return recordClass;
  }

  public T getRecord() {
    return record;
  }

  /** レコードを表示する。nullは表示のクリア */
  public boolean load(T value) {
    record = value;
    afterShow();
    if (value != null) populateFields();
    showRecord();
    loadEntity();
    refresh();
    return true;
  }

  public boolean setTarget(T value) {
    return load(value);
  }

  public boolean setRecord(T value) {
    return load(value);
  }

  /** IDでレコードを読み込んで表示する。nullなら新規レコードとする。setTargetを上書きしたエディタにも渡る */
  public boolean loadById(Long id) {
    if (id == null) return setTarget(session.getStore(recordClass).create());
    T value = recordClass.cast(session.getStore(recordClass).findOne("f_id=?", new Object[] { id }));
    return setTarget(value);
  }

  public boolean setTargetId(Long id) {
    return loadById(id);
  }

  /** 表示後処理 */
  protected void afterShow() {
  }

  /** レコードの値をコントロールに設定する */
  protected void populateFields() {
  }

  /** レコードの表示 */
  protected void showRecord() {
  }

  /** 表示の更新。エディタによって名前が異なり、この順で呼び出される */
  protected void loadEntity() {
  }

  protected void refresh() {
  }

  /** 
   * コントロールの値をレコードに書き戻して保存する。
   * 表示専用のエディタでは何もせず、表示中レコードのIDを返す。
   */
  public EditorResult save() {
    return new SaveResult(record == null ? null : record.f_id);
  }

  /** 編集結果 */
  public static class EditorResult {
    public final Long id;
    public EditorResult() {
      this(null);
    }
    public EditorResult(Long id) {
      this.id = id;
    }
    /** 編集が確定した時に呼び出される。削除などの後処理を行う */
    public void close() {
    }
  }

  /** 保存結果 */
  public static class SaveResult extends EditorResult {
    public SaveResult(Long id) {
      super(id);
    }
  }

  /** 削除結果 */
  public static class DeleteResult extends EditorResult {
  }

  /**
   * エディタをOK/キャンセル付きのダイアログで開き、ID指定で編集する。
   * 保存されたレコードのIDを返す。キャンセル時はnull
   */
  public static class EditorFactory<P extends AbstractEditor<?>> extends BaseEditorDialog<P, Long> {
    public EditorFactory(Control parentControl, String title, P panel) {
      super(parentControl, title, panel);
    }
    public EditorFactory(Control parentControl, DialogMode modalFlag, String title, P panel) {
      super(parentControl, modalFlag, title, panel);
    }
    @Override
    protected void setInput(Long id) {
      panel.loadById(id);
    }
    @Override
    protected Long getOutput() {
      EditorResult result = panel.save();
      if (result == null) return null;
      result.close();
      return result.id;
    }
  }

  /**
   * エディタを閉じるボタン付きのダイアログに表示する。
   */
  public static class EditorDialog<T extends Record> extends AbstractPanelDialog<AbstractEditor<T>> {
    public EditorDialog(Control parentControl, String title, AbstractEditor<T> panel) {
      super(parentControl, title, panel);
    }
    public EditorDialog(Control parentControl, String title, DialogMode modalFlag, AbstractEditor<T> panel) {
      super(parentControl, modalFlag, title, panel);
    }
    public void open(Session session, T record) {
      panel.init(session, getShell());
      panel.load(record);
      restoreBounds(session);
    }
    @Override
    public void loadContent(Session session) {
      super.loadContent(session);
    }
  }

  /**
   * 対象レコードのラベルをタイトルに付けて表示するウインドウ。
   */
  public static abstract class PickerDialog<T extends Record> extends EditorDialog<T> {
    protected final String title;
    protected final Class<T> recordClass;
    public PickerDialog(Control parentControl, String title, Class<T> recordClass, AbstractEditor<T> panel) {
      // 親を塞がない：親での選択に追従し、ボタンの二度押しで閉じる
      super(parentControl, title, null, panel);
      this.title = title;
      this.recordClass = recordClass;
    }
    @Override
    public void open(Session session, T record) {
      if (record != null) setTitle(title + "：" + formatLabel(record));
      super.open(session, record);
    }
    /** 対象レコードのストアで選択中のレコードを表示し、以後の選択に追従する */
    @Override
    public void loadContent(Session session) {
      Store<T> store = session.getStore(recordClass);
      store.addListener(SelectionChange.class, this, "recordSelection");
      panel.init(session, getShell());
      if (store.getPendingChange() != null) recordSelection(store.getPendingChange());
      restoreBounds(session);
    }
    @EventHandler
    public void recordSelection(SelectionChange<T> e) {
      if (getShell().isDisposed() || !e.isUnique() && !e.cleared) return;
      // 選択解除（顧客のない個人など）なら表示をクリアする
      T record = e.cleared ? null : e.loadUnique();
      setTitle(record == null ? title : title + "：" + formatLabel(record));
      panel.load(record);
    }
    @Override
    protected void onDisposed() {
      if (session != null) session.getStore(recordClass).removeListener(SelectionChange.class, this);
      super.onDisposed();
    }
    protected abstract String formatLabel(T record);
  }
}
