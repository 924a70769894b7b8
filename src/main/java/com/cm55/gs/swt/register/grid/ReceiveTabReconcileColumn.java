/*
 * Grid column that shows each trade's status mark and, on click, changes that trade's reconciled
 * amount, limiting a new reconciliation to the part of the received amount not yet allocated.
 */
package com.cm55.gs.swt.register.grid;

import com.cm55.gs.bl.closing.ReceivableModel;
import com.cm55.gs.db.value.GsMoney;

class ReceiveTabReconcileColumn extends ReceiveTab.SizedColumn
{
    final ReceiveTab tab;

    ReceiveTabReconcileColumn(final ReceiveTab tab, final String title, final String sample) {
        tab.super(title, sample);
        this.tab = tab;
    }
    
    public String getText(final int row) {
        return this.tab.handlerView.getHandler(row).getStatusMark();
    }
    
    @Override
    public int getAlignment(final int row) {
        return ALIGN_CENTER;
    }
    
    @Override
    protected boolean isEditable(final int row) {
        return true;
    }
    
    @Override
    public void onClick(final int row) {
        // Clicks are refused with an error asking for the received amount first until a pay method
        // is set.
        if (this.tab.payMethod == null) {
            this.tab.showError("まず預かり金額を指定してください");
            return;
        }
        final ReceivableModel.TradeHandler handler = this.tab.handlerView.getHandler(row);
        // A trade that already has a positive reconciled amount is toggled straight away, without
        // checking the remaining balance.
        if (handler.getReconciled().isPositive()) {
            handler.toggleReconciled();
            return;
        }
        // Remaining = received amount minus the view's current total; e.g. received 10000 and
        // total 7000 leave 3000, and a receivable up to 3000 is toggled while a larger one is
        // reconciled for just 3000.
        final GsMoney restAmount = this.tab.receivedAmount.subtract(this.tab.handlerView.getTotal());
        final GsMoney receivable = handler.getReceivable();
        if (restAmount.compareTo(receivable) >= 0) {
            handler.toggleReconciled();
            return;
        }
        handler.setReconciled(restAmount);
    }
}
