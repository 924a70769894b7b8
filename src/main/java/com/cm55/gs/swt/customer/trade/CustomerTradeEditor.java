/*
 * Panel with an empty initialize and a nested Editor dialog titled 顧客取引編集 that hosts a new
 * instance and is typed on TradeModel. Editor's setInput does nothing with the model, and
 * getOutput always returns null.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.bl.closing.TradeModel;
import com.cm55.gs.swt.panel.BasePanel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Control;

/**
 * 取引情報
 */
public class CustomerTradeEditor extends BasePanel {

  private static final Log log = LogFactory.getLog(CustomerTradeEditor.class);

  @Override
  protected void initialize() {

  }

  private final void postInitialize() {

  }

  public static class Editor extends BaseEditorDialog<CustomerTradeEditor, TradeModel> {
    public Editor(Control parent) {
      super(parent, "顧客取引編集", new CustomerTradeEditor());
    }

    @Override
    protected void setInput(TradeModel tm) {}

    @Override
    protected TradeModel getOutput() {
      return null;
    }
  }
}
