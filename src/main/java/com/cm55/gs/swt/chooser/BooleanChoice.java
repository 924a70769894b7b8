/*
 * A framed check box for a condition that is either applied or not. Each toggle reaches
 * onChoiceChanged with the new state; the box starts unchecked.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.ButtonItem2;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;

/**
 * チェックボックス一つの選択
 */
public abstract class BooleanChoice extends BasePanel {

  @Bound public Button checkButton;

  public BooleanChoice(String title, String checkText) {
    panelItem = new FormItem(this, new LabeledItem(null, title,
      new ButtonItem2("checkButton", checkText, "checkChanged")));
  }

  @EventHandler
  public void checkChanged(SelectionEvent e) {
    onChoiceChanged(checkButton.getSelection());
  }

  /** チェックが変更された */
  protected abstract void onChoiceChanged(boolean value);
}
