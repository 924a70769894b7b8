/*
 * Base of the SWT widgets of the toolkit. A widget is described first and built later: realize
 * creates its SWT control under the parent composite once the window is built, and the enabled
 * state set before that is applied then. getShell climbs the parent chain up to the window.
 */
package com.cm55.ui.swt;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

import com.cm55.ui.Control2;
import com.cm55.ui.Item;
import com.cm55.ui.Shell2;
import com.cm55.util.EventBus;

public abstract class SwtWidget<T extends Control> extends EventBus implements Control2 {

  /** 親 */
  protected SwtWidget<?> parent;

  /** 作成されたコントロール。realizeまではnull */
  protected T control;

  private boolean enabled = true;

  void setParent(SwtWidget<?> parent) {
    this.parent = parent;
  }

  /** SWTコントロールを作成する */
  protected abstract T create(Composite parent);

  T realize(Composite parentComposite) {
    control = create(parentComposite);
    control.setEnabled(enabled);
    return control;
  }

  @Override
  public Item getParent() {
    return parent;
  }

  @Override
  public Shell2 getShell() {
    return parent.getShell();
  }

  @Override
  public void setEnabled(boolean value) {
    enabled = value;
    if (control != null && !control.isDisposed()) control.setEnabled(value);
  }

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public boolean isVisible() {
    return control != null && control.isVisible();
  }

  @Override
  public boolean isModified() {
    return false;
  }

  @Override
  public void layout() {
    if (control instanceof Composite) ((Composite) control).layout(true, true);
  }

  @Override
  public void redraw() {
    if (control != null && !control.isDisposed()) control.redraw();
  }

  @Override
  @SuppressWarnings("unchecked")
  public <C> C getControl() {
    return (C) control;
  }

  /** 縦の余白を取るか。描画領域とそれを含むコンテナが取る */
  boolean fillsHeight() {
    return false;
  }

  /** フォーカスを設定する */
  public void setFocus() {
    if (control != null && !control.isDisposed()) control.setFocus();
  }
}
