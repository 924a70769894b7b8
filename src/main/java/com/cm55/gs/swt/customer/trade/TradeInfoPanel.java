/*
 * A dialog button labelled 取引情報 that is tied to the read-only trade picker dialog
 * TradeDetailPanel.BasicInfoEditor.
 */
package com.cm55.gs.swt.customer.trade;

import com.cm55.gs.swt.BaseDialog;
import com.cm55.gs.swt.dialog.DialogButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TradeInfoPanel extends DialogButton {

  private static final Log log = LogFactory.getLog(TradeInfoPanel.class);

  protected BaseDialog panel;

  public TradeInfoPanel() {
    super("取引情報", TradeDetailPanel.BasicInfoEditor.class );
  }
}
