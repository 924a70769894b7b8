/*
 * Grid column that always shows empty text for every row.
 */
package com.cm55.gs.swt.register.grid;

class ReceiveTab$4 extends ReceiveTab.SizedColumn
{
    final ReceiveTab tab;

    ReceiveTab$4(final ReceiveTab tab, final String title, final String sample) {
        tab.super(title, sample);
        this.tab = tab;
    }
    
    public String getText2(final int row) {
        return "";
    }
}
