/*
 * Finds Household IDs by running a private PersonSearch's findIds with the same text, so both its
 * identification-number path and its name-index path apply. The household store then maps the
 * found persons to their households.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.db.br.Household;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ProgressInfo;

import java.util.Set;

/**
 * 世帯検索クラス
 * 
 */
public class HouseholdSearch extends Searcher<Household> {
  private static final Logger LOG4 = LoggerFactory.getLogger(HouseholdSearch.class);
  
  // 個人検索クラス
  private PersonSearch personSearch;
  
  /**
   * The PersonSearch is made on the same session for each HouseholdSearch and registers its own
   * deletion listener.
   */
  public HouseholdSearch(Session session) {
    super(session, Household.class);
    
    // 個人検索を作成
    personSearch = new PersonSearch(session);
  }
  
  @Override
  protected Set<Long> findIds(ProgressInfo progRoot, String text) {
    // まず、個人を検索
    Set<Long> personIds = personSearch.findIds(progRoot, text);
    // 個人から世帯
    Household.HouseholdStore store = (Household.HouseholdStore) session.getRelated(Household.class);
    return store.findHouseholdIdsByPersonIds(personIds);
  }
}
