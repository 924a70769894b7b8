package com.cm55.gs.swt.delivery;

import com.cm55.gs.db.delivery.UndeliveredReason;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;

import org.eclipse.swt.widgets.Control;

public class DeliveryDialog extends SelectionDialog<UndeliveredReason> {

    public DeliveryDialog(Control parentControl, String title, String groupName, String message) {
        super(parentControl, title, groupName, message);
    }
    
    @Override
    public UndeliveredReason open(Session conn)  {
        
        // 選択メニューを表示して選択させる
        selectMenu = new ReasonSelectDialog(getShell(), conn);
        runSelection(conn);
        if (selected == null) return null;        
        return selected;
    }
}
