/*
 * Customer-classification variant of the node-selection sales summary, with its own help page and
 * a dialog that supplies a CustomerSummary.
 */
package com.cm55.gs.swt.sum;

import com.cm55.gs.bl.summary.CustomerSummary;
import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.goods.actions.GoodsView;
import com.cm55.gs.swt.panel.BasePanel;

import org.eclipse.swt.widgets.Control;

public class CustomerTreeSalesSum extends NodeSelectSumPanel {

  @Override
  protected HelpLauncher getHelp() 
  {
    return new HelpLauncher("window/counting/CustomerTreeSalesSum.html");
  }
  
  public CustomerTreeSalesSum() {
    // Passes a GoodsView and no additional item, so no extra buttons appear beside the summary.
    super(new GoodsView(), null);
  }


  public static class CustomerTreeSalesSumWindow extends BasePanel.AbstractPanelDialog<CustomerTreeSalesSum> {

    public CustomerTreeSalesSumWindow(Control parentControl) {
      super(parentControl, "顧客分類別売上集計", new CustomerTreeSalesSum());
    }

    @Override
    public void loadContent(Session session) {
      panel.init(session, getShell());
      // This summary type is what makes the panel customer-based; the session is attached first.
      panel.setSummary(new CustomerSummary(session));
      restoreBounds(session);
    }
  }

}
