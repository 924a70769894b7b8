/*
 * Supplies ChainedComparator instances that order customers by cst_code or by getYomi.
 */
package com.cm55.gs.bl.closing;

import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.util.ChainedComparator;

public class CustomerComparators {

	public static ChainedComparator<Customer> customerCodeComparator() {
		return new ChainedComparator<Customer>() {
			@Override
			public int doCompare(Customer a, Customer b) {
				// The sign of the difference sets the order: codes 5 and 12 give -7, so 5 comes
				// first.
				return a.cst_code - b.cst_code;
			}				
		};
	}
	
	public static ChainedComparator<Customer> yomiComparator() {
		return new ChainedComparator<Customer>() {
			@Override
			public int doCompare(Customer a, Customer b) {
				return a.getYomi().compareTo(b.getYomi());
			}				
		};		
	}
}
