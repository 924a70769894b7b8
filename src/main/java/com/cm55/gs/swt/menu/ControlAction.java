/*
 * A context-menu action that knows the control its menu sits on. The context menus set control,
 * pass it the right click (onMouseEvent), and tell it when the menu shows (onDoubleClick) and
 * hides (onRefresh); on showing, updateEnabled lets the action enable or disable itself.
 */
package com.cm55.gs.swt.menu;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Control;

/**
 * コントロールに付くコンテキストメニューのアクション
 */
public abstract class ControlAction extends Action {

  /** メニューが配置されたコントロール */
  public Control control;

  protected ControlAction(String text) {
    super(text);
  }

  /** 右クリックされた */
  protected void onMouseEvent(MouseEvent e) {
  }

  /** メニューが表示された。有効状態を更新する */
  protected void onDoubleClick() {
    updateEnabled();
  }

  /** 表示前に有効・無効を設定する */
  protected void updateEnabled() {
  }

  /** メニューが閉じられた */
  protected void onRefresh() {
  }
}
