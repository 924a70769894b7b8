/*
 * Finding the customers whose name is like a given one, as the person import does for each row to
 * warn of possible duplicates by customer id; the search is CustomerSearch's.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.orm.Session;

import java.util.Set;

/**
 * 名前による顧客検索（CustomerSearch）
 */
public class NameSearcher extends CustomerSearch {

  public NameSearcher(Session session) {
    super(session);
  }

  /** 直前の検索で見つかった顧客ID */
  public Set<Long> getIds() {
    return getResultIds();
  }
}
