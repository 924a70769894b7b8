/*
 * A framed row of three radio buttons for a yes/no condition that may also be left open:
 * 指定無し, then the captions for false and true. Each choice reaches onValueChanged as null,
 * FALSE or TRUE; the panel starts on 指定無し.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.FormItem;
import com.cm55.grid.ItemContainer;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;

/**
 * 指定無し・偽・真の三択ラジオボタン
 */
public abstract class TriStateRadio extends BasePanel {

  @Bound public RadioGroup radioButtons;

  public TriStateRadio(String title, String falseText, String trueText) {
    panelItem = new FormItem(this, new LabeledItem(null, title, new ItemContainer.TopLeftAlign(
      new RadioOptions("radioButtons", new String[] { "指定無し", falseText, trueText }, "radioChanged"))));
  }

  @Override
  protected void initialize() {
    radioButtons.select(0);
  }

  @EventHandler
  public void radioChanged(SelectionEvent e) {
    onValueChanged(valueOf(radioButtons.getSelectionIndex()));
  }

  /** 選択位置の値。0は指定無し */
  static Boolean valueOf(int index) {
    if (index <= 0) return null;
    return index == 2;
  }

  /** 選択が変更された。指定無しならnull */
  protected abstract void onValueChanged(Boolean value);
}
