/*
 * Shows a toggle button that opens a choice dialog holding one toggle button per configured
 * dialog, and each of those buttons opens or closes its own parameter dialog. Labels and dialog
 * classes are parallel arrays, and dialogs holds the open instance at the same index or null. When
 * the choice dialog opens, the subclass's getOpenStates decides which dialogs to reopen; when it
 * closes, closeAllUserDialogs closes them all and hands the recorded open flags to
 * restoreOpenStates. Disposed events clear the matching slot and unselect its button, keeping the
 * array and the buttons in step.
 */
package com.cm55.gs.swt.dialog;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Dialog;
import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.MenuBarLayout;
import com.cm55.grid.RadioButtonDef;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.BaseDialog.ParamDialog;
import com.cm55.gs.swt.WindowState;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Converter;
import com.cm55.util.EventHandler;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;

/**
 * メニューのようにたくさんのダイアログボックスを開く。
 * データを返さない。
 *
 */
public abstract class MultiDialogButton extends BasePanel {

  private static final Log log = LogFactory.getLog(MultiDialogButton.class);

  /** コントロールボタン*/
  @Bound
  public Button controlButton;
  
  @Bound
  public ArrayList<Button> userButtons = new ArrayList<Button>();

  private String title; // ボタンのタイトル
  private String[] labels; // ボタンラベル
  private Class<? extends ParamDialog>[] dialogClasses; // ユーザダイアログクラス
  /**
   * Same length as dialogClasses; a null slot means that dialog is closed.
   */
  private BaseDialog [] dialogs; // ユーザダイアログ
  private HelpLauncher help;
  protected ChoiceDialog dialogPanel; // 各ダイアログボタンがあるダイアログ
  
  
  /**
   * Constructor
   * @param title タイトル
   * @param dialogDefs ダイアログ定義配列
   */
  public MultiDialogButton(String title,  DialogDef[] dialogDefs, HelpLauncher help) {
    // Splits the definitions into parallel arrays of names and classes in the same order, so index
    // i labels and opens the same dialog.
    this(title, 
        new Converter<DialogDef, String>(String.class) {
          @Override
          public String convert(DialogDef unit) {return unit.name;}
        }.toTypedArray(dialogDefs),
        new Converter<DialogDef, Class>(Class.class) {
          @Override
          public Class convert(DialogDef unit) {return unit.clazz;}
        }.toTypedArray(dialogDefs),
        help
    );
  }

  /**
   * コンストラクタ
   * @param title ボタンのタイトルで同時にダイアログのタイトルとなる
   * @param labels ユーザダイアログボタンのラベル
   * @param dialogClasses ユーザダイアログボタンを押下時に開くユーザダイアログクラス（ラベルに対応）
   * @param help ヘルプ
   */
  private MultiDialogButton(String title, String [] labels, Class[] dialogClasses, HelpLauncher help) {
    // Index i of labels must match index i of dialogClasses, because each choice button carries
    // its index and that index selects the class to open.
    assert(labels.length == dialogClasses.length);
    this.title = title;
    this.labels = labels;
    this.dialogClasses = dialogClasses;
    this.dialogs = new BaseDialog[dialogClasses.length];
    panelItem = new FormItem(this,
        new RadioButtonDef("controlButton", title, "controlPressed")
    );
    this.help = help;
  }
  
  /**
   * Returns one flag per dialog to reopen when the choice dialog opens, or null to reopen none.
   */
  protected abstract boolean [] getOpenStates();
  /**
   * Receives one flag per dialog, recording which were open when the choice dialog closed.
   */
  protected abstract void restoreOpenStates(boolean [] openStates);
  
  /**
   * セッションがセットされるとコールされる。
   */
  @Override
  protected void initialize() {}
  
  private final void initPanel() {}
  
  public void close() {
    // Returns early unless the control button is selected, so dialogPanel is touched only after a
    // press has created it.
    if (!controlButton.getSelection()) return;
    controlButton.setSelection(false);
    dialogPanel.close();
  }
  
  
  /**
   * ボタンが押された時
   */
  @EventHandler public void controlPressed(SelectionEvent e) {
    if (!controlButton.getSelection()) {
      dialogPanel.close();
      return;
    }
    
    // Reset for each new choice dialog, because userButtons.get(i) below and in userDialogDisposed
    // must be the button for dialog i.
    userButtons = new ArrayList<Button>();
    dialogPanel = new ChoiceDialog(controlButton);
    dialogPanel.open(session);
    
    boolean [] opening = getOpenStates();
    if (opening == null) return;
    
    // Bounded by both lengths, so flags are applied only over the overlap; with three dialogs and
    // flags {true, false}, only dialog 0 reopens.
    for (int i = 0; i < dialogs.length && i < opening.length; i++) {
      boolean isOpen = opening[i];
      if (!isOpen) continue;
      openUserDialog(i);
      userButtons.get(i).setSelection(true);
    }
  }
  
  
  /**
   * ユーザダイアログを開閉する
   */
  public void toggleUserDialog(int userIndex, boolean enabled) {
    if (log.isTraceEnabled()) log.trace("toggleUserDialog " + userIndex);

    // 選択解除時はダイアログを閉じる
    if (!enabled) { 
      // Deselecting a button whose dialog is already gone does nothing.
      if (dialogs[userIndex] == null) return;
      dialogs[userIndex].close();
      dialogs[userIndex] = null;
      return;
    }

    // ダイアログが既に開いていたら終了
    if (dialogs[userIndex] != null) return;
    
    openUserDialog(userIndex);
  }
  
  protected void openUserDialog(int userIndex) {
    // Callers must check the slot first; toggleUserDialog returns early when the dialog is already
    // open.
    assert dialogs[userIndex] == null;
    try {
      Class<? extends ParamDialog> clazz = dialogClasses[userIndex];
        
      // Each dialog class needs a public constructor taking one Control; it receives the control
      // button's shell.
      Constructor<? extends ParamDialog> c = clazz.getConstructor(Control.class);
      BaseDialog dialog = (BaseDialog)c.newInstance(controlButton.getShell());
      dialog.addListener(Dialog.DisposedEvent.class, this, "userDialogDisposed");
      
      assert session != null;
      ((ParamDialog)dialog).loadContent(session);
      // Stored only after loadContent succeeds, so on failure the slot stays null while the error
      // is printed and rethrown unchecked.
      dialogs[userIndex] = dialog;
      
      
    } catch (Throwable t) {t.printStackTrace();throw new RuntimeException(t);}
  }

  @EventHandler public void userDialogDisposed(Dialog.DisposedEvent<BaseDialog> ev) {
    // どのダイアログから発せられたものかをチェックする
    for (int i = 0; i < dialogs.length; i++) {
      // Matches by identity, so an event from a dialog no longer held in the array finds no slot
      // and is ignored.
      if (ev.dialog != dialogs[i]) continue;
      if (log.isTraceEnabled()) log.trace("userDialogDisposed " + i);
      dialogs[i] = null;
      // ボタンの選択を解除する
      Button b = userButtons.get(i);
      // If the button is already disposed, only the slot is cleared.
      if (!b.isDisposed()) b.setSelection(false);
      return;
    }
  }
  
  
  protected void closeAllUserDialogs() {
    if (log.isTraceEnabled()) log.trace("controlDialogClosing");
    // Records which dialogs were open before closing them; with dialogs 0 and 2 open out of three,
    // the subclass receives {true, false, true}.
    boolean [] opening = new boolean[dialogs.length];
    for (int i = 0; i < dialogs.length; i++) {
      if (dialogs[i] == null) continue;
      opening[i] = true;
      dialogs[i].close();
      dialogs[i] = null;
    }
    controlButton.setSelection(false);
    restoreOpenStates(opening);
  }

  /**
   * ユーザダイアログボタンを押した時に呼ばれる
   */
  @EventHandler public void userButtonPressed(SelectionEvent e) {
    Button button = (Button)e.widget;
    // The index is the Integer attached with withData when the choice dialog built this button.
    int userIndex = (Integer)button.getData();
    boolean enabled = button.getSelection();
    if (log.isTraceEnabled()) log.trace("buttonPressed " + userIndex + "," + enabled);
    toggleUserDialog(userIndex, enabled);
  }
  
  @EventHandler public void helpButtonPressed(SelectionEvent e) {
    if (help != null) help.show();
  }

  /**
   * ダイアログの定義を示す
   *
   */
  public static class DialogDef {
    String name;
    Class<? extends ParamDialog> clazz;
    public DialogDef(String name, Class<? extends ParamDialog> clazz) {
      this.name = name;
      this.clazz = clazz;
    }
  }
  

  /**
   * 各ダイアログボタンがあるダイアログ
   *
   */
  public class ChoiceDialog extends BaseDialog {

    /**
     * Packed size measured after the buttons are laid out, and reapplied when a saved position
     * exists.
     */
    Point size; // サイズ
    
    public ChoiceDialog(Control parentControl) {
      // サイズを予測しておく。
      super(parentControl, MultiDialogButton.this.title, null, false); 
      List<Item> items = new ArrayList<Item>();
      for (int i = 0; i < labels.length; i++) {
        ButtonItem buttonBinding = new RadioButtonDef("userButtons", labels[i], "userButtonPressed");
        items.add ((Item)buttonBinding.withData(new Integer(i)));
      }

      // The help button is added only when a launcher was given.
      if (help != null) items.add(new ButtonItem(null, "ヘルプ", "helpButtonPressed"));
      
      new DialogBuilder().applyMarginLayout(contentArea, MultiDialogButton.this, new MenuBarLayout(
          new ItemList(items.toArray(new Item[0]))));
      
      getShell().pack();
      size = getShell().getSize();
    }
    @Override
    public Object open(Session session) {
      this.session = session;
      
      
      // 必要な大きさにする
      Rectangle rect = WindowState.getBounds(this.getClass().getName());
      // With no stored bounds, showAt gets null; otherwise only the stored x and y are used and
      // the size is reset to the packed size.
      if (rect == null) {
        super.showAt(null);
        
      } else {
        getShell().setSize(size.x, size.y);
        super.showAt(new Point(rect.x, rect.y));
      }
      // Returns null because this dialog yields no data.
      return null;
    }
    
    @Override
    protected void onBeforeClose() {
      // Closing the choice dialog closes every user dialog and reports their open flags to the
      // subclass.
      closeAllUserDialogs();
    }
  }
}
