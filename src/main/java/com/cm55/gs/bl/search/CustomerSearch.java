/*
 * Finds Customer IDs. Digit input is matched against customer identification numbers, and the
 * matching customers are returned directly. Otherwise CustomerIndexSearch searches the name index
 * over the Person and Group2 tables and hands the hits to foundSetToCustomerIds. That method
 * splits the hits by table number and asks the customer store for customers whose person or group
 * is among them.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.br.NameIndex;
import com.cm55.gs.db.br.Person;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

public class CustomerSearch extends Searcher<Customer> {
  private static final Logger LOG9 = LoggerFactory.getLogger(CustomerSearch.class);

  private Customer.CustomerStore customerStore;
  private IndexSearch indexSearch;

  public CustomerSearch(Session session) {
    super(session, Customer.class);
    // The store is fetched once here and used by foundSetToCustomerIds, while findIds looks it up
    // from the session again.
    customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
    // this is passed both as the owner that receives the hits and as the enclosing Searcher for
    // the inner IndexSearch.
    indexSearch = new CustomerIndexSearch(this, this, new int[] {
      TableMapping.getMapping(Person.class).getTableNumber(),
      TableMapping.getMapping(Group2.class).getTableNumber() });
  }

  final Set<Long> foundSetToCustomerIds(Set<NameIndex.TargetRef> foundSet) {
    if (LOG9.isTraceEnabled()) LOG9.trace("foundSetToIds " + foundSet.size());

    // 戻す顧客の識別子セット
    Set<Long> customerIdSet = new HashSet<>();

    // 個人テーブル番号
    int personTableNumber = TableMapping.getMapping(Person.class).getTableNumber();

    // 個人IDセットをつくる
    Set<Long> personIdSet = new HashSet<>(foundSet.size());
    // Person hits are taken in this pass and group hits in the next; hits from any other table are
    // ignored.
    for (NameIndex.TargetRef slot : foundSet) if (slot.tableNo == personTableNumber) personIdSet.add(slot.targetId);

    // 個人IDセットが存在したら
    if (personIdSet.size() > 0) {
      // 顧客セットに加える
      customerIdSet.addAll(customerStore.queryIds(null,
        "cst_person_id in ([)", new Object[] { personIdSet.toArray(new Long[0]) }));
    }

    // 団体テーブル番号
    int groupTableNumber = TableMapping.getMapping(Group2.class).getTableNumber();

    // 団体IDセットをつくる
    Set<Long> groupIdSet = new HashSet<Long>(foundSet.size());
    // A customer matched through both its person and its group still appears once, since the
    // results are collected in a set.
    for (NameIndex.TargetRef slot : foundSet) if (slot.tableNo == groupTableNumber) groupIdSet.add(slot.targetId);

    // 団体IDセットが存在したら
    if (groupIdSet.size() > 0) {
      // 顧客セットに加える
      customerIdSet.addAll(customerStore.queryIds(null,
        "cst_group_id in ([)", new Object[] { groupIdSet.toArray(new Long[0]) }));
    }

    return customerIdSet;
  }

  @Override
  public Set<Long> findIds(ProgressInfo progRoot, String text) {
    // デバッグ
    if (LOG9.isTraceEnabled()) LOG9.trace("doSearch[" + text + "]");

    // 識別番号で検索
    String digits = extractDigits(text, true);
    if (digits != null) {

      // 識別番号から顧客を特定
      Customer.CustomerStore store = (Customer.CustomerStore) session.getRelated(Customer.class);
      Customer[] customers = store.searchByInput(digits);

      // 顧客が見つかった場合
      if (customers.length > 0) {
        Set<Long> customerIds = new HashSet<>(customers.length);
        for (Customer customer : customers) {
          // Every matching customer is returned, whether it is tied to a person or to a group.
          customerIds.add(customer.f_id);
        }
        return customerIds;
      }
    }

    // インデックス検索。このとき、個人、団体に対応する顧客IDを返す必要がある
    return indexSearch.searchIndex(progRoot, text);
  }
}
