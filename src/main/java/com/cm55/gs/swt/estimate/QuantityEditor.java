/*
 * A grid cell editor for whole-number quantities built on a QuantityText. Subclasses supply each
 * row's starting value and a validation rule. startEditing loads the value with zero decimal
 * places and the current read-only flag. tryCommit validates only modified text, then clears the
 * modified flag and repaints the row.
 */
package com.cm55.gs.swt.estimate;

import com.cm55.gs.db.value.GsQuantity;
import com.cm55.grid.GridControl.CustomTextEditor;
import com.cm55.gs.swt.viewer.QuantityText;

public abstract class QuantityEditor extends CustomTextEditor {
  
  protected QuantityEditor() {    
    super(QuantityText.class, null);
  }
  
  /**
   * Read only at startEditing, so changing it affects the next edit, not one already open.
   */
  protected boolean readOnly;
  
  public QuantityEditor setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    return this;
  }
  
  @Override
  public void startEditing(int row, int col) {
    
    QuantityText textEdit = (QuantityText)customText;
    textEdit.setReadOnly(readOnly);
    textEdit.setDecimalPlaces(0);
    textEdit.setQuantity(getQuantity(row));
    super.startEditing(row, col);
  }

  /**
   * 入力された数量について有効性チェックし、OKならtrue
   * @return OKならtrue
   */
  @Override
  public boolean tryCommit() {
    // Unchanged text commits without calling validateQuantity.
    if (!isModified()) return true;
    
    QuantityText textEdit = (QuantityText)customText;    
    // On rejection the modified flag stays set and the row is not repainted.
    if (!validateQuantity(editingRow,textEdit.getQuantity())) return false;

    /* modifiedフラグをクリアする */
    textEdit.clearModified();
    
    /* テーブル内容の再入力 */
    grid.invalidateRow(editingRow);
    return true;
  }
  
  public void setTextEditable(boolean editable) {
    ((QuantityText)customText).setEditable(editable);
  }
  
  protected abstract GsQuantity getQuantity(int row);
  protected abstract boolean validateQuantity(int row, GsQuantity value);
}
