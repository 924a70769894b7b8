/*
 * Pop-up menu of the loss reasons, each item labelled with its reason text. show hands the
 * chosen LossReason to the callback.
 */
package com.cm55.gs.swt.menu;

import com.cm55.gs.db.inventory.LossReason;
import com.cm55.gs.orm.Session;

import org.eclipse.swt.widgets.Shell;

/**
 * ロス理由選択メニュー
 */
public class InventoryReasonMenu extends SelectionDialog<LossReason> {

  public InventoryReasonMenu(Shell shell, Session session) {
    super(shell);
    LossReason.LossReasonStore store = (LossReason.LossReasonStore) session.getStore(LossReason.class);
    LossReason[] reasons = store.getAll(null);
    String[] labels = new String[reasons.length];
    for (int i = 0; i < reasons.length; i++) labels[i] = reasons[i].lsr_reason;
    addItems(createTopMenu(), reasons, labels);
  }
}
