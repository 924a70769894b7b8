/*
 * Opens the individual contact list for exactly one selected customer, after loading that
 * customer's record by id.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.grid.MessageDialogs;
import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.customer.contact.IndivContactList;

class IndividualAction extends ActionSupport.Action {

    private final CustomerActionSet actionSet;

    IndividualAction(CustomerActionSet actionSet, ActionSupport support, String label) {
      support.super(label);
      this.actionSet = actionSet;
    }

  /**
   * 個別連絡先リスト
   */
  @Override
  protected void execute(ClassTree.Node node, Long[] ids) {
    // Any count other than one, whether zero ids or several, shows a warning and stops. For
    // example, two selected customers never open a list.
    if (ids.length != 1) {
      MessageDialogs.showWarning(actionSet.control.getShell(), "一人の顧客を指定してください");
      return;
    }

    // The single id is resolved through the session. The contact list factory receives the loaded
    // Customer, not the id.
    Customer customer = (Customer) actionSet.session.getById(ids[0]);
    new IndivContactList.IndivContactListFactory(actionSet.control.getShell()).loadContent(actionSet.session, customer);

  }
}
