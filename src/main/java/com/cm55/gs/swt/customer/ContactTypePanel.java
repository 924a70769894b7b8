/*
 * A button beside the individual contact list's actions that opens the contact kind list, so the
 * kinds offered by the contact editor can be added, renamed or deleted from there.
 */
package com.cm55.gs.swt.customer;

import com.cm55.grid.ButtonItem;
import com.cm55.grid.FormItem;
import com.cm55.gs.swt.customer.contact.ContactKindPanel;
import com.cm55.gs.swt.panel.BasePanel;
import com.cm55.util.EventHandler;

import org.eclipse.swt.events.SelectionEvent;

/**
 * コンタクト区分の編集ボタン
 */
public class ContactTypePanel extends BasePanel {

  public ContactTypePanel() {
    panelItem = new FormItem(this, new ButtonItem(null, "区分設定", "editKinds"));
  }

  @EventHandler
  public void editKinds(SelectionEvent e) {
    ContactKindPanel.open(getShell(), session);
  }
}
