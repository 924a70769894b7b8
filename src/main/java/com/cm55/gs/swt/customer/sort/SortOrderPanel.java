/*
 * Supplies SorterButton with two customer orderings, by code and by reading. Each one produces a
 * ChainedComparator from CustomerComparators, and getName gives the label the button shows for
 * that order.
 */
package com.cm55.gs.swt.customer.sort;

import com.cm55.gs.bl.closing.CustomerComparators;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.ChainedComparator;
import com.cm55.gs.swt.SorterButton;

public class SortOrderPanel extends SorterButton<Customer> {

  public SortOrderPanel() {
    setSorters(new SortOrder[] {new CodeSortOrder(), new KanaSortOrder()});
  }

  /**
   * Fixes the element type to Customer so the array passed to setSorters can hold both orders.
   */
  public static abstract class SortOrder extends SorterButton.Sorter<Customer> {}
  public static class CodeSortOrder extends SortOrder {
    @Override
    public String getName() {return "コード順";}
    @Override
    public ChainedComparator<Customer> createValue() {return CustomerComparators.customerCodeComparator();}
  }
  public static class KanaSortOrder extends SortOrder {
    @Override
    public String getName() {return "よみ順";}
    @Override
    public ChainedComparator<Customer> createValue() {return CustomerComparators.yomiComparator();}
  }
}
