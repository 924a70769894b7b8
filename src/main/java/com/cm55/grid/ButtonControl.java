/*
 * Wraps an SWT Button as a custom control. createControl builds the button with the current style,
 * passes focus events to overridable hooks, and reports each selection through notifyModified
 * before calling onSelected. When a mouse button is released and no other button is still held, it
 * moves focus to focusTarget.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Buttonのカスタムコントロール
 */
public class ButtonControl extends CustomControl {

  protected Button button;
  /**
   * Read only when createControl runs, so a subclass must set it before build.
   */
  protected int style = SWT.NONE;
  /**
   * This field shadows the CustomControl field of the same name. The setFocusTarget override below
   * writes only this one, and the mouseUp handler reads it.
   */
  protected Control focusTarget;

  @Override
  public Control createControl(Composite parent) {

    button = new Button(parent, style);

    button.addFocusListener(new FocusListener() {
      public void focusGained(FocusEvent e) {
        ButtonControl.this.focusGained(e);
      }
      public void focusLost(FocusEvent e) {
        ButtonControl.this.focusLost(e);
      }
    });

    // Order matters: modified listeners run first, so onSelected already sees isModified() return
    // true.
    button.addSelectionListener(new SelectionAdapter() {
      // ボタンが選択されたときの処理
      public void widgetSelected(SelectionEvent e) {
        // 変更通知
        ButtonControl.this.notifyModified();

        // onSelectedメソッド呼び出し
        ButtonControl.this.onSelected(e);
      }
    });

    button.addMouseListener(new MouseAdapter() {
      public void mouseUp(MouseEvent e) {
        // 離されたボタン以外のマウスボタンが押されていなければフォーカス先へ移す
        int mask = e.stateMask & ~(1 << (e.button + 18));
        mask = mask & (SWT.BUTTON_MASK);
        if (mask == 0) {
          // Nothing happens when no target has been set.
          if (focusTarget != null) focusTarget.setFocus();
        }
      }
    });
    return button;
  }

  @Override
  public void setFocusTarget(Control target) {
    // Does not call super, so the target is used only by this class's mouseUp handler.
    focusTarget = target;
  }

  protected void focusGained(FocusEvent e) {}

  protected void focusLost(FocusEvent e) {}

  protected void onSelected(SelectionEvent e) {}

}
