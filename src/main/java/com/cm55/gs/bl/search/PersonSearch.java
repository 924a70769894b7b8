/*
 * Finds Person IDs. Digit input, with '-', '(' and ')' allowed, is looked up as customer
 * identification numbers, and the persons of the matching customers are returned. When there are
 * no digits or no customer matches, the name index over the Person table is searched.
 * HouseholdSearch reuses findIds through its own instance.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * 個人検索クラス
 */
public class PersonSearch extends Searcher<Person> {
  private static final Logger LOG8 = LoggerFactory.getLogger(PersonSearch.class);

  private IndexSearch indexSearch = new IndexSearch(new int[] { TableMapping.getMapping(
    Person.class).getTableNumber() });

  
  public PersonSearch(Session session) {
    super(session, Person.class);
  }
  
  @Override
  protected Set<Long> findIds(ProgressInfo progRoot, String text) {
    // 識別番号で検索
    String digits = extractDigits(text, true);
    if (digits != null) {
      Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
      Customer[] customers = customerStore.searchByInput(digits);
      if (customers.length > 0) {
        Set<Long> personIds = new HashSet<>(customers.length);
        for (Customer customer: customers) {
          // Customers tied to a group instead of a person are skipped, so the set can be empty
          // even though the name index is not consulted.
          if (customer.getPerson() == null) continue;
          personIds.add(customer.getPerson().f_id);
        }
        return personIds;
      }
    }

    return indexSearch.searchIndex(progRoot, text);
  }
}
