/*
 * Wraps an SWT Button, a toggle by default, so selection reports a change through notifyModified
 * and then the onSelectionChanged hook. After the last mouse button is released, focus moves to a
 * linked control when one is set, so the button does not keep it. createControl must run before
 * setSelection or setText, which use the created button. Focus and selection hooks are empty for
 * subclasses to fill in.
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
 * お手軽ボタン
 *
 */
public class ButtonWrapper extends CustomControl {

  protected Button button;

  /**
   * ボタンスタイル
   */
  protected int style = SWT.TOGGLE;

  /**
   * Set through setFocusTarget; while null, mouse release leaves focus where it is.
   */
  protected Control linkedControl;

  /**
   * コントロールを生成して返す。
   *
   * @param parent 親コンポジット
   * @return 生成したボタン
   */
  @Override
  public Control createControl(Composite parent) {

    button = new Button(parent, style);

    button.addFocusListener(new FocusListener() {
      @Override
      public void focusGained(FocusEvent e) {
        ButtonWrapper.this.focusGained(e);
      }
      @Override
      public void focusLost(FocusEvent e) {
        ButtonWrapper.this.focusLost(e);
      }
    });

    button.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        // The modification is reported before the hook receives the new toggle state.
        notifyModified();
        onSelectionChanged(button.getSelection());
      }
    });

    button.addMouseListener(new MouseAdapter() {

      @Override
      public void mouseUp(MouseEvent e) {
          // 離したボタン以外のマウスボタンが押されていなければフォーカスを移す
          int depressed = e.stateMask & ~ (1 << 18+e.button);
          // stateMask at mouseUp still includes the released button, so the shift clears that bit;
          // for button 1 it is 1 << 19, the bit SWT uses for BUTTON1. The mask then drops modifier
          // keys, so 0 means no other mouse button is still held.
          depressed &= SWT.BUTTON_MASK;
          if ((depressed == 0) && (linkedControl != null)) {
              linkedControl.setFocus();
          }
      }
    });

    return button;
  }

  @Override
  public void setFocusTarget(Control control) {
    this.linkedControl = control;
  }

  /**
   * フォーカスを受け取ったときの処理
   */
  protected void focusGained(FocusEvent e) {
  }

  /**
   * フォーカスを失ったときの処理
   */
  protected void focusLost(FocusEvent e) {
  }

  /**
   * 選択状態が変更されたときの処理
   */
  protected void onSelectionChanged(boolean newSelection) {
  }

  public void setSelection(boolean on) {
    button.setSelection(on);
  }

  public void setText(String text) {
    button.setText(text);
  }

}
