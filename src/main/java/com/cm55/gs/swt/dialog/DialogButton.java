/*
 * Shows a toggle button that opens a result dialog of a configured class when selected and closes
 * it when deselected. The dialog is built by reflection from a constructor taking a Control and is
 * loaded from the panel's session. It stays in dialog until its disposed event clears the field
 * and unselects the button, so getDialogResult reads content only while a dialog is held.
 */
package com.cm55.gs.swt.dialog;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.Dialog;
import com.cm55.grid.FormItem;
import com.cm55.grid.RadioButtonDef;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.BaseDialog.ResultDialog;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import java.lang.reflect.Constructor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * データを入力した後に更に別のダイアログボックスを開くボタン
 *
 */
public class DialogButton extends BasePanel {
  private static final Log log = LogFactory.getLog(DialogButton.class);

  @Bound
  public Button controlButton;
  
  protected String title; // タイトル
  /**
   * Must have a public constructor taking one Control; controlPressed finds it with getConstructor
   * and passes the button's shell.
   */
  protected Class<? extends ResultDialog> dialogClass; // 別ダイアログボックス用コントローラのクラス
  protected BaseDialog dialog; // ダイアログ

  /**
   * コンストラクタ
   * @param title タイトル
   * @param dialogClass 別ダイアログボックス用コントローラのクラス
   */
  public DialogButton(String title, Class<? extends ResultDialog> dialogClass) {
    this.title = title;
    this.dialogClass = dialogClass;
    panelItem = new FormItem(this,
        new RadioButtonDef("controlButton", title, "controlPressed"));
  }

  /**
   * セッションがセットされるとコールされる。
   */
  @Override
  protected void initialize() {if (log.isTraceEnabled()) log.trace("sessionSet");}
  
  private final void onInit() {
  }

  /**
   * ボタンが押された時
   */
  @EventHandler public void controlPressed(SelectionEvent e) {
    if (log.isTraceEnabled()) log.trace("controlPressed " + controlButton.getSelection());
    // Deselecting the button closes the current dialog instead of opening a new one.
    if (!controlButton.getSelection()) {
      dialog.close();
      return;
    }
    
    try {
      Constructor<?> c = dialogClass.getConstructor(Control.class);
      dialog = (BaseDialog)c.newInstance(controlButton.getShell());
      // The listener is registered by method name, so userDialogDisposed clears dialog and
      // unselects the button when this dialog is disposed.
      dialog.addListener(Dialog.DisposedEvent.class, this, "userDialogDisposed");
      assert session != null;
      ((ResultDialog)dialog).loadContent(session);
      onDialogOpened();
      
    } catch (Throwable t) {throw new RuntimeException(t);}
  }
  
  /**
   * Hook for subclasses, called after the dialog has been created and loaded from the session.
   */
  protected void onDialogOpened() {
    
  }

  public BaseDialog getDialog() {
    return dialog;
  }
  
  public Object getDialogResult() {
    // Returns null while no dialog is held; otherwise any checked failure from getContent is
    // rethrown unchecked.
    if (dialog == null) return null;
    try {
      return ((ResultDialog)dialog).getContent();
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  @EventHandler public void userDialogDisposed(Dialog.DisposedEvent<BaseDialog> ev) {
    if (log.isTraceEnabled()) log.trace("userDialogDisposed");
    dialog = null;
    controlButton.setSelection(false);
  }

}
