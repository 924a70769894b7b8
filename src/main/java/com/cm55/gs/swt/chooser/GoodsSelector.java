/*
 * A one-goods picker for condition and editor panels: a label naming the chosen goods, a button
 * that opens the goods selection dialog, and, when clearable, a button that clears the choice.
 * A pick or a clear by the user goes through onSelect, which keeps the goods, shows it and calls
 * changed; subclasses override either hook. setValue shows a goods without user involvement.
 */
package com.cm55.gs.swt.chooser;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.grid.ItemGroup;
import com.cm55.grid.Label2;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.goods.GoodsSelectionPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.Bound;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Button;

/**
 * 商品一つを選択するパネル
 */
public class GoodsSelector extends BasePanel {

  @Bound public Label2 goodsLabel;
  @Bound public Button selectButton;
  @Bound public Button clearButton;

  /** 選択ダイアログのフォント。nullなら既定 */
  protected final Font font;

  /** 選択中の商品 */
  protected Goods value;

  public GoodsSelector(Font font) {
    this(font, false);
  }

  /**
   * @param clearable 選択をクリアするボタンを置く
   */
  public GoodsSelector(Font font, boolean clearable) {
    this.font = font;
    panelItem = new FormItem(this, new Layouts.CompositeItemBuilder(
      null,
      new LabelItem("goodsLabel", ""),
      clearable ?
        new ItemGroup(new ButtonItem("selectButton", "選択", "select"), new ButtonItem("clearButton", "クリア", "clear")) :
        new ButtonItem("selectButton", "選択", "select")
    ));
  }

  public Goods getValue() {
    return value;
  }

  /** 商品を表示する。nullならクリア */
  public void setValue(Goods goods) {
    value = goods;
    goodsLabel.setText(goods == null ? "" : goods.gds_code + "：" + goods.getFullName());
  }

  /** 利用者が選択またはクリアした */
  protected void onSelect(Goods goods, boolean byUser) {
    setValue(goods);
    changed();
  }

  /** 選択が変更された */
  protected void changed() {
  }

  @EventHandler
  public void select(SelectionEvent e) {
    new GoodsSelectionPanel.GoodsSelector() {
      @Override
      protected void onGoodsSelected(Goods goods) {
        onSelect(goods, true);
      }
    }.open(getShell(), session, font);
  }

  @EventHandler
  public void clear(SelectionEvent e) {
    onSelect(null, true);
  }

  @Override
  protected void applyEnabled() {
    selectButton.setEnabled(isEnabled());
    if (clearButton != null) clearButton.setEnabled(isEnabled());
  }
}
