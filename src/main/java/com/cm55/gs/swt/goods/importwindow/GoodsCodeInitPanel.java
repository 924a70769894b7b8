/*
 * Asks the user for a starting goods code in a dialog whose output is the result of
 * applyInitialValue. Values below 1 are rejected before the store is touched. Otherwise the goods
 * store is asked to allocate that code, and the result counts as success only when the store
 * returns the same number.
 */
package com.cm55.gs.swt.goods.importwindow;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FieldItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.IntegerField;
import com.cm55.util.Bound;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class GoodsCodeInitPanel extends BasePanel {

  @Override
  protected HelpLauncher getHelp() {
    return new HelpLauncher("window/setting/GoodsCodeInit.html");
  }
  
  public static class GoodsCodeInitDialog
extends BasePanel.AbstractOutputDialog<GoodsCodeInitPanel, Boolean> {
  
  public GoodsCodeInitDialog(Control control) {
    super(control, "商品コード初期値設定", new GoodsCodeInitPanel());
    getShell().pack();
    skipBounds = true;
  }

  @Override
  protected Boolean getOutput() {
    // The output is true on success and null on every rejection, never false.
    return panel.applyInitialValue();
  }
}

  private static final Logger logger = 
  LoggerFactory.getLogger(GoodsCodeInitPanel.class);

  /**
   * コンストラクタ
   */
  public GoodsCodeInitPanel() {
    
    this.panelItem = new FormItem(this,
      new LabeledItem(null, "商品コードの初期値を決めてください",
      new FieldItem("valueEdit", IntegerField.class)));
  }
  
  @Bound
  public IntegerField valueEdit;
  
  
  public Boolean applyInitialValue() {
    int value = valueEdit.getInt();
    // A value of 0 or below shows an error and returns null without calling the store.
    if (value < 1) {      
      MessageDialogs.showError(getShell(), "初期値は１以上でなければいけません");
      return null;
    }
    
    Goods.GoodsStore goodsStore = (Goods.GoodsStore) session.getStore(Goods.class);
    int editedValue = goodsStore.allocateCode(value);
    // For example, if 100 is entered and allocateCode returns 250, the error reports 250 as the
    // next value and nothing counts as set.
    if (editedValue == value) {
      MessageDialogs.showInfo((Control) getShell(), value + " に設定されました。");
      return true;
    } else {
      MessageDialogs.showError(getShell(), "設定できません。次の値は " + editedValue + " です");
      return null;
    }
 }
}
