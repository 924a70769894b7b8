/*
 * Finds Maker IDs. Digit input is looked up as customer identification numbers, and the maker of
 * each customer's group is collected, skipping customers without a group and groups without a
 * maker. Otherwise the name index over the Group2 table gives group IDs, which the maker store
 * turns into maker IDs.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.customer.Customer;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.HashSet;
import java.util.Set;

public class MakerSearch extends Searcher<Maker> {
  private static final Logger LOG6 = LoggerFactory.getLogger(MakerSearch.class);

  /**
   * The index is searched on the Group2 table, and the group IDs found there are later mapped to
   * makers through findIdsByGroupIds.
   */
  private IndexSearch indexSearch = new IndexSearch(new int[] { TableMapping.getMapping(
    Group2.class).getTableNumber() });

  public MakerSearch(Session session) {
    super(session, Maker.class);
  }

  @Override
  protected Set<Long> findIds(ProgressInfo info, String text) {

    // 識別番号で検索
    String digits = extractDigits(text, true);
    if (digits != null) {
      // 識別番号から顧客を特定
      Customer.CustomerStore customerStore = (Customer.CustomerStore) session.getRelated(Customer.class);
      Customer[] customers = customerStore.searchByInput(digits);
      // Once any customer matches, the result is returned here even if it is empty; the name index
      // is searched only when no customer matches.
      if (customers.length > 0) {
        Set<Long> makerIds = new HashSet<>(customers.length);
        for (Customer customer : customers) {
          Group2 group = customer.getGroup();
          if (group == null) continue;
          Maker maker = group.getMaker();
          if (maker == null) continue;
          makerIds.add(maker.f_id);
        }
        return makerIds;
      }
    }

    // 団体を検索
    Set<Long> groups = indexSearch.searchIndex(info, text);
    // 団体からメーカーを取得
    Maker.MakerStore makerStore = (Maker.MakerStore) session.getRelated(Maker.class);
    return makerStore.findIdsByGroupIds(groups);
  }
}
