/*
 * Selects an undelivered reason by installing a ReasonSelectDialog, built from the session, as the
 * selection menu and then running the base dialog; returns the chosen reason, or null when nothing
 * is chosen.
 */
package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveredReason;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog2;

import org.eclipse.swt.widgets.Control;

public class DeliveryDialog extends SelectionDialog2<UndeliveredReason> {

    public DeliveryDialog(Control parentControl, String title, String groupName, String message) {
        super(parentControl, title, groupName, message);
    }
    
    @Override
    public UndeliveredReason showDialog(Session conn)  {
        
        // 選択メニューを表示して選択させる
        selectMenu = new ReasonSelectDialog(getShell(), conn);
        // selectMenu has to be assigned before this call, because the base dialog uses it.
        super.showDialog(conn);
        if (result == null) return null;        
        return result;
    }
}
