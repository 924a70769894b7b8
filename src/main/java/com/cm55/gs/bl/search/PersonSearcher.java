/*
 * The person search of the person screen: by identification number or by name, as PersonSearch
 * does it.
 */
package com.cm55.gs.bl.search;

import com.cm55.gs.orm.Session;

/**
 * 個人検索（PersonSearch）
 */
public class PersonSearcher extends PersonSearch {

  public PersonSearcher(Session session) {
    super(session);
  }
}
