/*
 * Wraps a read-only SWT Combo. On each selection it first moves focus to the linked control when
 * one is set, then calls notifyModified and the onItemSelected hook, and fires a
 * ComboSelectionEvent carrying the chosen index. createControl must run before the item methods,
 * which use the created combo.
 */
package com.cm55.grid;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * お手軽コンボボックス
 *
 */
public class ComboWrapper extends CustomControl {

  /**
   * Read in createControl, so a subclass must change it before the combo is created.
   */
  protected int style = SWT.READ_ONLY;

  protected Combo combo;

  protected Control linkedControl;

  /**
   * コントロールを生成して返す。
   *
   * @param parent 親コンポジット
   * @return 生成したコンボ
   */
  @Override
  protected Control createControl(Composite parent) {

    combo = new Combo(parent, style);

    combo.addSelectionListener(new SelectionAdapter() {
      @Override
      public void widgetSelected(SelectionEvent e) {
        if (linkedControl != null) {
          linkedControl.setFocus();
        }
        notifyModified();
        int index = combo.getSelectionIndex();
        onItemSelected(index);
        dispatch(new ComboSelectionEvent(index));

      }
    });

    return combo;
  }

  @Override
  public void setFocusTarget(Control control) {
    this.linkedControl = control;
  }

  /**
   * Fired to listeners after every selection; the private constructor means only this class
   * creates it.
   */
  public static class ComboSelectionEvent {
    public int index;
    private ComboSelectionEvent(int index) {
      this.index = index;
    }
  }

  /**
   * アイテムが選択されたときの処理
   * @param index
   */
  protected void onItemSelected(int index) {}

  public void setItems(String[] items) {
    combo.setItems(items);
  }

  public int getItemCount() {
    return combo.getItemCount();
  }

  public void select(int index) {
    combo.select(index);
  }

  public int getSelectionIndex() {
    return combo.getSelectionIndex();
  }

}
