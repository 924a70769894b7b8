/*
 * A drop-down single-choice list. A choice made by the user is dispatched as a ControlRef after
 * the selection index is updated; select sets it from code without an event, and the index is -1
 * until a choice is made.
 */
package com.cm55.ui.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

import com.cm55.ui.ControlRef;
import com.cm55.ui.SelectList;

class ComboList extends SwtWidget<Combo> implements SelectList {

  private final String[] entries;
  private int selection = -1;

  ComboList(String[] entries, Object target, String method) {
    this.entries = entries;
    addListener(ControlRef.class, target, method);
  }

  @Override
  protected Combo create(Composite parent) {
    var combo = new Combo(parent, SWT.READ_ONLY | SWT.DROP_DOWN);
    combo.setItems(entries);
    if (selection >= 0) combo.select(selection);
    combo.addListener(SWT.Selection, e -> {
      selection = combo.getSelectionIndex();
      dispatch(new ControlRef(this));
    });
    return combo;
  }

  /** 一つだけを選ぶリストなので、複数選択にはならない */
  @Override
  public SelectList setMultiple(boolean multiple) {
    return this;
  }

  @Override
  public int getSelectionIndex() {
    return selection;
  }

  @Override
  public void select(int index) {
    selection = index;
    if (control != null) control.select(index);
    if (control != null && index < 0) control.deselectAll();
  }
}
