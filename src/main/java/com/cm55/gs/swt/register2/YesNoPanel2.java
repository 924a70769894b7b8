/*
 * Shows one key-input field that turns a key press into a yes/no answer: ENTER or ENTER2 sends
 * Result(true) and the escape key sends Result(false) as an event to listeners. The key codes come
 * from KeyDefinitions held in the session's preference store, so the field only reacts to keys
 * after initialize has run.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.Colors;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.KeyCode;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

public class YesNoPanel2 extends BasePanel {
  private static final Logger logger = LoggerFactory.getLogger(YesNoPanel2.class);

  @Bound public KeyInputField yesNoEdit;
  
  public YesNoPanel2() {
    panelItem = new FormItem(this, new FieldItem("yesNoEdit", KeyInputField.class));
  }

  @Override
  protected void initialize() {

    yesNoEdit.setBackground(Colors.COLOR_LIGHT_GREEN);

    // キー定義を取り出す。
    var prefStore = (DbUtil.BasicStoreAccess)session.getRelated(DbUtil.class);
    // Every key this panel accepts is looked up here, so changing the stored definitions changes
    // the keys on the next initialize.
    keyDefs = prefStore.getInstance(KeyDefinitions.class, true);
    
    // モードを設定する
    var mode = new KeyInputField.SimpleInputMode();
    // ENTERまたはENTER2は「OK」と等価
    mode.addSingleKeys(new KeyCode[] {
        keyDefs.getKey(RegisterFunction.ENTER),
        keyDefs.getKey(RegisterFunction.ENTER2)
        });
    // 入力フィールドにモードを設定する
    yesNoEdit.setMode(mode);
    // The escape key is set on the field itself, apart from the single-key mode, and arrives as an
    // EscapedEvent.
    yesNoEdit.escapeKey = keyDefs.getKey(RegisterFunction.ESCAPE);
    
    // 入力フィールドに対するハンドラを設定する
    yesNoEdit.addListener(KeyInputField.InputEvent.class, this, "yesNoEditEvent");
    yesNoEdit.setFocus();
  }

  protected KeyDefinitions keyDefs;
  
  /**
   * The handler is bound by its name string in initialize, so the method name must stay as it is.
   */
  @EventHandler protected void yesNoEditEvent(KeyInputField.InputEvent e) {
    // エスケープならキャンセル、単一キーが押されたらサブミット
    if (e instanceof KeyInputField.EscapedEvent) {
      dispatch(new Result(false));
      return;
    }
    if (e instanceof KeyInputField.SingleKeyEvent) {
      dispatch(new Result(true));
      return;
    }
    // 他のイベントはない
    assert false;
  }
  
  /**
   * The constructor is private, so only this panel creates results, and listeners read value to
   * tell OK from cancel.
   */
  public class Result {
    public final boolean value;
    private Result(boolean value) {
      this.value = value;
    }
  }
}
