/*
 * Grid column that always shows empty text for every row.
 */
package com.cm55.gs.swt.register.grid;

class ReceiveTabBlankColumn extends ReceiveTab.SizedColumn
{
    final ReceiveTab tab;

    ReceiveTabBlankColumn(final ReceiveTab tab, final String title, final String sample) {
        tab.super(title, sample);
        this.tab = tab;
    }
    
    public String getText(final int row) {
        return "";
    }
}
