/*
 * Chooser for one rewards operation kind: each showDialog call builds a fresh OpeKindDialog menu
 * from the given session, opens it, and returns the chosen kind or null when none was chosen.
 */
package com.cm55.gs.swt.customer.rewards;

import com.cm55.gs.db.customer.CustomerRewardsOpeKind;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog2;

import org.eclipse.swt.widgets.Control;

public class OpeKindSelectDialog extends SelectionDialog2<CustomerRewardsOpeKind> {

  public OpeKindSelectDialog(Control parentControl) {
    super(parentControl, "顧客ポイント操作区分選択", "顧客ポイント操作区分選択",
        "顧客ポイント操作区分を選択してください");
  }

  @Override
  public CustomerRewardsOpeKind showDialog(Session session) {
    selectMenu = new OpeKindDialog(getShell(), session);
    super.showDialog(session);
    if (result == null) {
      return null;
    }
    return result;
  }
}
