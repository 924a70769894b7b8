/*
 * Finding the persons whose name is like a given one, as the person import does for each row;
 * the search is PersonSearch's.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.orm.Session;

import java.util.Set;

/**
 * 名前による個人検索（PersonSearch）
 */
public class NameSearcher extends PersonSearch {

  public NameSearcher(Session session) {
    super(session);
  }

  /** 直前の検索で見つかった個人ID */
  public Set<Long> getIds() {
    return getResultIds();
  }
}
