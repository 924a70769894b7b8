/*
 * Shows a sales summary report in the shared sum panel, with a goods-info button added below it.
 * The nested dialog loads a report into the panel and restores the saved window bounds.
 */
package com.cm55.gs.swt.sum;

import com.cm55.grid.FormItem;
import com.cm55.grid.Item;
import com.cm55.grid.LabeledItem;
import com.cm55.grid.Layouts;
import com.cm55.gs.bl.summary.SalesSummaryReport;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.gs.swt.goods.GoodsInfoButton;

import org.eclipse.swt.widgets.Control;

public class SpecialSumPanel extends SalesSumPanel2<SalesSummaryReport> {

  protected GoodsInfoButton infoButton;

  public SpecialSumPanel() {
    super(false);

    addChildren(infoButton = new GoodsInfoButton());

    Item lower = new FormItem(this, new LabeledItem(null, "", new Layouts.CompositeItemBuilder(infoButton.getPanelItem(), null, null)));
    // Only the middle slot is filled, holding the info button row; the first and third slots are
    // passed as null.
    buildLayout((Item) null, lower, (Item) null);
  }

  public static class SpecialSumDialog extends BasePanel.AbstractPanelDialog<SpecialSumPanel> {

    public SpecialSumDialog(Control parentControl) {
      super(parentControl, "特売集計", new SpecialSumPanel());
    }

    public void open(Session session, SalesSummaryReport sum) {
      // The panel is initialised with the session and shell before the title and model are set;
      // bounds are restored last.
      panel.init(session, getShell());
      getShell().setText(sum.getTitle());
      panel.setModel(sum);
      restoreBounds(session);
    }
  }

}
