/*
 * Edits a JAN head as a pair of JAN type and prefix text. JanHeadDialog feeds its input to
 * loadPair and takes readPair as its output. Radio indices map to JanType by ordinal in both
 * directions, so JanType.descriptions must list the types in enum order.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.grid.TextEdit;
import com.cm55.gs.db.misc.JanType;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.Pair;

import org.eclipse.swt.widgets.Control;

public class JanHeadPanel extends BasePanel {

  @Bound
  public RadioGroup janTypeRadios;
  
  @Bound
  public TextEdit headText;

  /**
   * JANヘッドのダイアログ
   */
  public static class JanHeadDialog extends BasePanel.BaseEditorDialog<JanHeadPanel, Pair<JanType, String>> {

    public JanHeadDialog(Control parent) {
      super(parent, "JANヘッド", new JanHeadPanel());
      // Sizes the shell to fit the panel's content.
      skipBounds = true;
      getShell().pack();
    }
  
    @Override
    public void setInput(Pair<JanType, String> pair) {
      panel.loadPair(pair);
    }
  
    @Override
    public Pair<JanType, String> getOutput() {
      return panel.readPair();
    }
  }
  
  public JanHeadPanel() {     
    panelItem = new FormItem(this,        
        new Layouts.CompositeItemBuilder(
            new RadioOptions("janTypeRadios", JanType.descriptions),
            new FieldItem("headText", TextEdit.class), null
        ));
  }
  
  @Override
  protected void initialize() {    
  }

  private final void resetState() {
  }

  /******************************************************************************
   * 値のロード
   */
  
  public void loadPair(Pair<JanType, String> pair) {
    // No input selects JAN_13 and leaves the text unchanged.
    if (pair == null) {
      janTypeRadios.select(JanType.JAN_13.ordinal());
      return;
    }
    janTypeRadios.select(pair.first.ordinal());
    headText.setText(pair.second);
  }
  
  /******************************************************************************
   * 新規値の作成
   */

  public Pair<JanType, String> readPair() {
    // Converts the index back with values(), the inverse of ordinal() in loadPair.
    JanType janType = JanType.values()[janTypeRadios.getSelectionIndex()];
    String str = headText.getText();
    // Rejects an empty head or one longer than the type's size. If size is 8, a 9-character head
    // fails, and null is returned after an error dialog.
    if (str.length() == 0 || str.length() > janType.size) {
      MessageDialogs.showError(getShell(), "文字列の長さが違います");
      return null;
    }
    return new Pair<>(janType, str);
  }
}
