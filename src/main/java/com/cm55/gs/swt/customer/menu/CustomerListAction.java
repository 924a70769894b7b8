/*
 * Opens the user-column editor dialog for the selected customers. CustomerSlotLabel renders each
 * slot as the customer's code and name.
 */
package com.cm55.gs.swt.customer.menu;

import com.cm55.gs.db.br.ClassTree;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.swt.classtree.ActionSupport;
import com.cm55.gs.swt.usercolumn.UserColumnEditor;

/**
 * 顧客のユーザ列を編集するアクション
 *
 */
class CustomerListAction extends ActionSupport.Action {

    private final CustomerActionSet actionSet;

    CustomerListAction(CustomerActionSet actionSet, ActionSupport support, String label) {
        // Action is an inner class of ActionSupport, so this qualified super call binds the action
        // to the given support. The set is kept separately for its session and control.
        support.super(label);
        this.actionSet = actionSet;
    }

    @Override
    protected void execute(ClassTree.Node node, Long[] ids) {

        UserColumnEditor.EditorInput input = new UserColumnEditor.EditorInput(Customer.class, ids);
        UserColumnEditor panel = new CustomerSlotLabel();
        new UserColumnEditor.EditorDialog(actionSet.control.getShell(), panel).open(actionSet.session, input);

    }

}
