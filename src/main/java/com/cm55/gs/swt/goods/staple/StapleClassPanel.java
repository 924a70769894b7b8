/*
 * Sets one staple kind on a list of goods: the launcher takes the goods ids, the panel shows how
 * many there are and a staple kind selector ("none" clears it). OK locks the goods, writes
 * gds_staple_id on each and returns true; a refused lock keeps the dialog open.
 */
package com.cm55.gs.swt.goods.staple;

import com.cm55.grid.FormItem;
import com.cm55.grid.LabelItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.swt.AccessChecker;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.grid.Label2;
import com.cm55.util.Bound;

import org.eclipse.swt.widgets.Control;

/**
 * 定番区分の一括設定
 */
public class StapleClassPanel extends BasePanel {

  @Bound public Label2 countLabel;

  private StapleSelector stapleSelector;

  /** 対象商品のID */
  private Long[] goodsIds = new Long[0];

  public StapleClassPanel() {
    addChildren(stapleSelector = new StapleSelector("定番区分"));
    panelItem = new FormItem(this, new Layouts.ColumnLayout(
        new LabelItem("countLabel", ""), stapleSelector.getPanelItem(), null));
  }

  /** 対象商品を設定する */
  public void setGoodsIds(Long[] ids) {
    goodsIds = ids == null ? new Long[0] : ids;
    countLabel.setText("対象商品数：" + goodsIds.length);
  }

  /** 選択された定番区分を対象商品に設定する。ロックできなければnull */
  public Boolean applyStaple() {
    if (!AccessChecker.lockRecordIds(getShell(), session, goodsIds)) return null;
    Staple staple = stapleSelector.getValue();
    for (Long id : goodsIds) {
      Goods goods = (Goods) session.getById(id);
      if (goods == null) continue;
      goods.gds_staple_id = staple == null ? null : staple.f_id;
      goods.write(this);
    }
    return true;
  }

  public static class Launcher extends AbstractInputDialog<StapleClassPanel, Long[], Boolean> {
    public Launcher(Control parentControl) {
      super(parentControl, "定番区分設定", new StapleClassPanel());
    }

    @Override
    protected void setInput(Long[] input) {
      panel.setGoodsIds(input);
    }

    @Override
    protected Boolean getOutput() {
      return panel.applyStaple();
    }
  }
}
