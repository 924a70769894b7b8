/*
 * Finds Group2 IDs. Input that reduces to digits is first looked up as a customer identification
 * number, and the groups of the matching customers are returned, skipping customers without a
 * group. If there are no digits or no customer matches, the name index is searched over the Group2
 * table alone.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

public class GroupSearch extends Searcher<Group2> {
  private static final Logger LOG3 = LoggerFactory.getLogger(GroupSearch.class);
  
  private Searcher.IndexSearch indexSearch = new Searcher.IndexSearch(
    new int[] { TableMapping.getMapping(Group2.class).getTableNumber() });
  
  public GroupSearch(Session session) {
    super(session, Group2.class);
  }

  @Override
  protected Set<Long> findIds(ProgressInfo progRoot, String text) {
    String digits = extractDigits(text, true);
    if (digits != null) {
      Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
      Customer[] customers = customerStore.searchByInput(digits);
      if (customers.length > 0) {
        Set<Long> groupIds = new HashSet<Long>(customers.length);
        for (Customer customer: customers) {
          // If every matching customer lacks a group, an empty set is returned and the name index
          // is not consulted.
          if (customer.getGroup() == null) continue;
          groupIds.add(customer.getGroup().f_id);
        }
        return groupIds;
      }
    }
    
    return indexSearch.searchIndex(progRoot, text);
  }

}
