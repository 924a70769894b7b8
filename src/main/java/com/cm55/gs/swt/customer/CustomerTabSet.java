/*
 * A "customer information" button that opens a fixed set of dialogs (basic info, histories,
 * points, contacts, user columns), with a help page. Which dialogs are open is kept in one static
 * array, shared by every CustomerTabSet instance.
 */
package com.cm55.gs.swt.customer;

import com.cm55.gs.help.HelpLauncher;
import com.cm55.gs.swt.customer.contact.ContactHistoryPanel;
import com.cm55.gs.swt.customer.info.CustomerHistoryPanel;
import com.cm55.gs.swt.customer.info.SalesSummaryPanel;
import com.cm55.gs.swt.customer.info.UnreceivedHistoryPanel;
import com.cm55.gs.swt.customer.receipt.ReceivedHistoryPanel;
import com.cm55.gs.swt.dialog.MultiDialogButton;
import com.cm55.gs.swt.usercolumn.CustomerColumnComponents;

/**
 * 顧客に関する各種情報の編集ダイアログ。
 */
public class CustomerTabSet extends MultiDialogButton {


  /**
   * Static, so all instances share the state; null until restoreOpenStates is first called, and
   * getOpenStates returns it as is.
   */
  private static boolean[] enabledTabs;

  @Override
  protected boolean[] getOpenStates() {
    return enabledTabs;
  }
  @Override
  protected void restoreOpenStates(boolean[] value) {
    enabledTabs = value;
  }

  public CustomerTabSet() {
    super("顧客情報", new DialogDef[] {
      new DialogDef("基本情報", CustomerEditor.CustomerBasicDialog.class),
      new DialogDef("販売履歴", CustomerHistoryPanel.CustomerHistoryWindow.class),
      new DialogDef("販売集計", SalesSummaryPanel.SalesSummaryWindow.class),
      new DialogDef("売掛履歴", UnreceivedHistoryPanel.UnreceivedHistoryWindow.class),
      new DialogDef("請求履歴", RequestHistoryPanel.RequestHistoryDialog.class),
      new DialogDef("入金消込履歴", ReceivedHistoryPanel.ReceivingHistoryWindow.class),
      new DialogDef("ﾎﾟｲﾝﾄ情報", CustomerRewardsPanel.RewardsWindow.class),
      new DialogDef("ｺﾝﾀｸﾄ履歴", ContactHistoryPanel.ContactHistoryDialog.class),
      new DialogDef("ユーザ列", CustomerColumnComponents.CustomerColumnPanel.class),
    }, new HelpLauncher("window/common/CustomerInfo.html"));
  }
}
