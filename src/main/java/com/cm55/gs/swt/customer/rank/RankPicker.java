/*
 * Popup list of every customer rank, read from the session's rank store when it is built and
 * labelled by name; ranks and labels are paired by array position when added to the top menu.
 */
package com.cm55.gs.swt.customer.rank;

import com.cm55.gs.db.customer.CustomerRank;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.menu.SelectionDialog;
import com.cm55.util.Converter;

import org.eclipse.swt.widgets.Shell;

public class RankPicker extends SelectionDialog<CustomerRank> {
  
  public RankPicker(Shell parent, Session s) {
    super(parent);
    CustomerRank.Store rankStore = s.getStore(CustomerRank.class);
    CustomerRank[] ranks = rankStore.getAll(null);
    String[] items = new Converter<CustomerRank, String>(String.class) {
      @Override
      public String convert(CustomerRank rank) { 
        return rank.crn_name; 
      }}.toTypedArray(ranks);    
    addItems(createTopMenu(), ranks, items);    
  }
  
}
