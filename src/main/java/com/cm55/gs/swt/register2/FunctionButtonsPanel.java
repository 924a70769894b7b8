/*
 * Base panel that builds a row of buttons, one for each hotkey whose assigned function the
 * subclass accepts. The buttons run `executeFunction`, the same entry point subclasses use for
 * their keys. Feedback goes through the shared warning label. `createFuncButtons` must run before
 * anything reads `keyDefinitions`, and the bound `registerEdit` must exist before the buttons
 * receive their data.
 */
package com.cm55.gs.swt.register2;

import com.cm55.grid.ButtonControl;
import com.cm55.grid.FieldItem;
import com.cm55.grid.ItemList;
import com.cm55.grid.Item;
import com.cm55.grid.KeyCode;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.DbUtil;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.Pair;

import java.util.ArrayList;
import java.util.Set;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Label;

/**
 * 機能ボタンパネル
 */
public abstract class FunctionButtonsPanel extends BasePanel implements RegisterTab {
  private static final Logger logger = LoggerFactory.getLogger(FunctionButtonsPanel.class);

  /** フォント */
  protected Font font;
  
  /** 入力フィールド */
  @Bound 
  public KeyInputField registerEdit;
  
  /** 警告ラベル */
  @Bound 
  public Label warningLabel;
  
  /** キー割り付け */
  protected KeyDefinitions keyDefinitions;
  
  /**
   * The grid sets its user data from the `Pair` given to its `FieldItem`, so that pair is always a
   * key and a function.
   */
  public class FunctionButton extends ButtonControl {
    
    protected KeyCode key;
    
    protected RegisterFunction function;

    @Override
    public void setUserData(Object userData) {
      @SuppressWarnings("unchecked")
      Pair<KeyCode,RegisterFunction> pair = (Pair<KeyCode, RegisterFunction>) userData;
      key = pair.first;
      function = pair.second;
      // The label joins the key's abbreviation and the function's abbreviation with a colon.
      button.setText(pair.first.abbreviation + ":" + pair.second.abbreviation);
      // Focus goes back to the input field after a click, so typing continues there;
      // `registerEdit` must already be bound.
      setFocusTarget(registerEdit.getControl()); // フォーカスは割り付け先へ
    }

    @Override
    protected void onSelected(SelectionEvent e) {
      // A stale warning is cleared before the function runs, so only warnings that the function
      // itself raises remain.
      clearWarning();
      executeFunction(function);
    }
  }
    
  /**
   * Loads the key assignments into `keyDefinitions` and creates buttons for the function keys
   * first, then the typing keys, which keeps that order on screen. A key with no function, or
   * whose function is not in `funcSet`, gets no button.
   */
  protected Item createFuncButtons(Session session, Set<RegisterFunction> funcSet) {
    if (logger.isTraceEnabled()) logger.trace("createFuncButtons");
    DbUtil.BasicStoreAccess prefStore = (DbUtil.BasicStoreAccess) session.getRelated(DbUtil.class);
    keyDefinitions = prefStore.getInstance(KeyDefinitions.class, true);
    ArrayList<Item> funcItems = new ArrayList<Item>();
    for (KeyCode key: KeyCode.FUNCTION_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (logger.isTraceEnabled()) logger.trace(key+"   "+func);
      if (func != null && funcSet.contains(func)) {
        funcItems.add(new FieldItem(null, FunctionButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
      }
    }
    for (KeyCode key: KeyCode.TYPING_KEYS) {
      RegisterFunction func = keyDefinitions.getFunction(key);
      if (logger.isTraceEnabled()) logger.trace(key+"   "+func);
      if (func != null && funcSet.contains(func)) {
        funcItems.add(new FieldItem(null, FunctionButton.class, new Pair<KeyCode, RegisterFunction>(key, func)));
      }
    }
    // 横に並べ、レジの文字の大きさで一行に収まらなければ折り返す
    return new ItemList(Layouts.FLOW, funcItems.toArray(new Item[0]));
  }
  
  protected abstract void executeFunction(RegisterFunction function);
  
  /**
   * まだできていない機能のとき。
   */
  protected void showNotReady(RegisterFunction function) {
    MessageDialogs.showInfo(warningLabel.getShell(), "まだ作成していません　。。。 " + function);
  }

  protected void clearWarning() {
    warningLabel.setText("");
  }
  
  /**
   * 警告する
   */
  protected void showWarning(String warning) {
    // Leaves the text visible until the next `clearWarning`, which runs on every button press; the
    // layout then gives the label the room its text needs.
    warningLabel.setText(warning);
    warningLabel.requestLayout();
    MessageDialogs.beep(warningLabel);
  }
  
  public void setFont(Font font) {
    this.font = font;
  }

  public void setFocus() {
    registerEdit.setFocus();
  }

}
