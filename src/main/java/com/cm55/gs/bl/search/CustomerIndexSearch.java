/*
 * Runs the name-index search for CustomerSearch: searcher.super binds this inner IndexSearch to
 * its enclosing Searcher, and foundSetToIds is redirected to the owner, so Person and Group2 hits
 * become Customer IDs.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.customer.Customer;

import java.util.Set;

class CustomerIndexSearch extends Searcher<Customer>.IndexSearch {
  final CustomerSearch owner;
  
  CustomerIndexSearch(CustomerSearch owner, Searcher<Customer> searcher, int[] searchTables) {
    searcher.super(searchTables);
    this.owner = owner;
  }

  @Override
  protected Set<Long> foundSetToIds(Set<NameIndex.TargetRef> foundSet) {
    return owner.foundSetToCustomerIds(foundSet);
  }
}
