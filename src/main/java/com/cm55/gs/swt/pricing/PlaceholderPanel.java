/*
 * A goods editor with no fields whose form holds only a spacer labelled "未作成". initialize and
 * setupColumns do nothing.
 */
package com.cm55.gs.swt.pricing;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.swt.panel.AbstractEditor;
import com.cm55.grid.FormItem;
import com.cm55.grid.SpacerItem;

public class PlaceholderPanel extends AbstractEditor<Goods> {

  public PlaceholderPanel() {
    super(Goods.class, false);
    this.panelItem = new FormItem(this,     
        new SpacerItem(null, "未作成")
    );
  }

  @Override
  protected void initialize() {
  }

  protected void setupColumns() {
  }
}
