/*
 * A panel pairing a maker selector and a goods-group selector side by side at 50/50 width.
 * Choosing a maker filters the group list, and a null maker clears the filter. Choosing a group
 * fires a MakerGoodsSelection with both choices, but only if a maker is already selected;
 * otherwise a warning dialog is shown and nothing is fired. MakerGoodsGroupDialog shows the panel
 * as a popup and dispatches a PanelTag event when it closes.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.goods.GoodsGroup;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.swt.label.makerGroup.GroupPanel;
import com.cm55.gs.swt.label.makerGroup.MakerPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.FormItem;
import com.cm55.grid.HorizontalLayout;
import com.cm55.grid.Item;
import com.cm55.grid.MessageDialogs;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import org.eclipse.swt.widgets.Control;

public class MakerGoodsGroupPanel extends BasePanel {

  private static final Logger log = LoggerFactory.getLogger(MakerGoodsGroupPanel.class);

  public MakerGoodsGroupPanel() {

    // フォームアイテムを構築
    addChildren(makerSelector = new MakerPanel() {
      @Override
      protected void onMakerSelected(Maker maker) {
        // 選択されたメーカーで商品グループを絞り込む
        if (maker == null) goodsGroupSelector.filterByMaker(null);
        else goodsGroupSelector.filterByMaker(maker.f_id);
      }
    });
    addChildren(goodsGroupSelector = new GroupPanel() {
      @Override
      protected void onGroupSelected(GoodsGroup goodsGroup) {
        MakerGoodsGroupPanel.this.onGroupSelected(goodsGroup);
      }
    });

    panelItem = new FormItem(this, new HorizontalLayout(
      new Item[] { makerSelector.getPanelItem(), goodsGroupSelector.getPanelItem() }, new int[] { 50, 50 }
    ));
  }

  @Override
  protected void initialize() {
    if (log.isTraceEnabled()) log.trace("MakerGoodsGroupPanel.sessionSet");
  }

  /** メーカーセレクタ*/
  private MakerPanel makerSelector;
  /** 商品グループセレクタ */
  private GroupPanel goodsGroupSelector;

  private void onGroupSelected(GoodsGroup goodsGroup) {
    Maker maker = makerSelector.getSelectedMaker();
    if(maker == null) {
      MessageDialogs.showWarning(getShell(), "先にメーカーを選択してください");
      return;
    }
    // Listeners receive both the maker and the group together, so they never get a group without
    // its maker.
    this.dispatch(new MakerGoodsSelection(maker, goodsGroup));
  }

  public static class MakerGoodsSelection {
    public final Maker maker;
    public final GoodsGroup group;
    public MakerGoodsSelection(Maker maker, GoodsGroup group) {
      this.maker = maker;
      this.group = group;
    }
  }

  public static class MakerGoodsGroupDialog extends BasePanel.PopupPanel<MakerGoodsGroupPanel> {
    public MakerGoodsGroupDialog(Control parentControl) {
      super(parentControl, "メーカー・商品グループ選択", new MakerGoodsGroupPanel());
    }

    @Override
    protected void onClose() {
      super.onClose();
      // Dispatched after the base close handling, so listeners can tell the popup has closed.
      dispatch(new PanelTag());
    }
  }

  public static class PanelTag {
  }
}
