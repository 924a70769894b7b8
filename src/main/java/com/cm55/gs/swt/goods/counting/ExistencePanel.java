/*
 * Edits an ExistenceCondition using a depot selector and two radio groups: one for whether stock
 * exists, one for how many locations. ExistenceDialog wraps the panel, passing its input to
 * loadType and building its output with createType. createType shows an error and returns null
 * when no depot is chosen.
 */
package com.cm55.gs.swt.goods.counting;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.ItemList;
import com.cm55.grid.Layouts;
import com.cm55.grid.MessageDialogs;
import com.cm55.grid.RadioGroup;
import com.cm55.grid.RadioOptions;
import com.cm55.gs.bl.goods.condition.ExistenceCondition;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.server.DepotFilterList;
import com.cm55.util.Bound;

import org.eclipse.swt.widgets.Control;

/**
 * 存在数値の編集
 * 
 */
public class ExistencePanel extends BasePanel {

  /******************************************************************************
   * コントロール
   */

  protected DepotFilterList depoSelector;
  
  /**
   * Index 1 means stock exists and maps to hasInventory.
   */
  @Bound
  public RadioGroup inventoryRadios;

  /**
   * Indices 0, 1, 2 mean no location, one location, several; the index is passed through as the
   * condition's location count.
   */
  @Bound
  public RadioGroup locCountRadios;

  public static class ExistenceDialog extends BasePanel.BaseEditorDialog<ExistencePanel, ExistenceCondition> {

    public ExistenceDialog(Control parent) {
      super(parent, "ロケ存在", new ExistencePanel());
      skipBounds = true;
      // Sizes the shell to fit the panel's content.
      getShell().pack();
    }
  
    @Override
    public void setInput(ExistenceCondition t) {
      panel.loadType(t);
    }
  
    @Override
    public ExistenceCondition getOutput() {
      // May be null when no depot is selected; see createType.
      return panel.createType();
    }
  }
  
  public ExistencePanel() {     

    // The selector is registered as a child, and its item is placed first, above the two radio
    // groups.
    addChildren(depoSelector = new DepotFilterList(false, "デポ選択"));
    Item itemList = new ItemList(new Item[] {
      depoSelector.getPanelItem(),
      new RadioOptions("inventoryRadios", new String[] { "在庫無", "在庫有" }),
      new RadioOptions("locCountRadios", new String[] { "ロケ無し", "ロケ単数", "ロケ複数" })
    });
    
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(itemList, null, null));
  }

  
  @Override
  protected void initialize() {
  }

  private final void resetState() {
  }

  
  /******************************************************************************
   * 読み出し
   */
  
  /**
   * 値をロードする
   */
  public void loadType(ExistenceCondition type) {
    // A null input is replaced by a fresh condition, so the radios still get a selection from its
    // defaults.
    if (type == null) type = new ExistenceCondition();
    // 管理デポを選択する
    if (type.getDepot() != null) depoSelector.setValue(type.getDepot());
    // 在庫有/無
    if (type.hasInventory()) inventoryRadios.select(1);
    else inventoryRadios.select(0);
    // ロケーション有無
    locCountRadios.select(type.getLocCount());
  }
  
  
  /******************************************************************************
   * 作成
   */
  
  /**
   * 値を作成する
   */
  public ExistenceCondition createType() {        
    // Validation happens here, not on load: an unset depot aborts with an error dialog.
    if (depoSelector.getValue() == null) {
      MessageDialogs.showError(getShell(), "デポが選択されていません");
      return null;
    }
    // Arguments are depot, has-stock flag and location-count index, in that order.
    return new ExistenceCondition(depoSelector.getValue(), inventoryRadios.getSelectionIndex() == 1, locCountRadios.getSelectionIndex());
  }
}
