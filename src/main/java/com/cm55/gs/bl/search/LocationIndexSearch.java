/*
 * Runs the name-index search for LocationSearch: searcher.super binds this inner IndexSearch to
 * its enclosing Searcher, and foundSetToIds is redirected to the owner, so Person and Group2 hits
 * become Location IDs.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Location;
import com.cm55.gs.db.br.NameIndex;

import java.util.Set;

class LocationIndexSearch extends Searcher<Location>.IndexSearch {
  final LocationSearch owner;
  
  LocationIndexSearch(LocationSearch owner, Searcher<Location> searcher, int[] searchTables) {
    searcher.super(searchTables);
    this.owner = owner;
  }

  @Override
  protected Set<Long> foundSetToIds(Set<NameIndex.TargetRef> foundSet) {
    return owner.foundSetToLocationIds(foundSet);
  }
}
