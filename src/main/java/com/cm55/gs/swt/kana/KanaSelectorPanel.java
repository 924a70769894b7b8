/*
 * Shows one button for each character in KanaCharacters.kanaRowStarts, labelled with that
 * character. Pressing a button dispatches a ButtonSelection carrying that character's index in the
 * same array.
 */
package com.cm55.gs.swt.kana;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.DialogBuilder;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.SingleItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.CustomControl;
import com.cm55.gs.db.br.KanaCharacters;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * ５０音パネル。各種音をボタンで選択する
 */
public class KanaSelectorPanel extends CustomControl {

  /**
   * index is the position in KanaCharacters.kanaRowStarts, not a character code.
   */
  public static class ButtonSelection {
    public final int index;
    private ButtonSelection(int index) {
      this.index = index;
    }
  }

  @Override
  protected Control createControl(Composite parent) {
    Item[] buttons = new Item[KanaCharacters.kanaRowStarts.length];
    for (int i = 0; i < KanaCharacters.kanaRowStarts.length; i++) {
      // 押されたときはメソッド名"buttonPressed"で呼び出される
      buttons[i] = new ButtonItem(null, "" + KanaCharacters.kanaRowStarts[i], "buttonPressed");
    }
    return new DialogBuilder().createControl(parent, this,
      new SingleItem(
        new LabeledItem(
          null, "５０音", new ItemList(Layouts.FLOW, buttons)
        )
      )
    );
  }

  @EventHandler
  public void buttonPressed(SelectionEvent e) {
    Button button = (Button)e.widget;
    // The index is found again by matching the label's first character against the array. If no
    // entry matches, nothing is dispatched.
    char c = button.getText().charAt(0);
    for (int i = 0; i < KanaCharacters.kanaRowStarts.length; i++) {
      if (c == KanaCharacters.kanaRowStarts[i]) {
        dispatch(new ButtonSelection(i));
        return;
      }
    }
  }

}
