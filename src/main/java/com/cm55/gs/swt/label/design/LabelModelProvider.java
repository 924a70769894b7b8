/*
 * Builds the data model that label templates are generated from: a map holding system, company and
 * lending entries.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.CompanyInfo;
import com.cm55.gs.db.label.LendingLabelSource;
import com.cm55.gs.db.label.SystemInfo;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * ラベルEditor用のモデルプロバイダ。
 * 
 *
 */
public class LabelModelProvider extends LabelModelSource {

  private static final Logger log = LoggerFactory.getLogger(LabelModelProvider.class);

  public LabelModelProvider(Session session) {
    super(session);
  }

  @Override
  public Object buildModel(Long targetId, Object extraData) {
    // A new map is built on every call; targetId picks the lending record, and extraData is not
    // read.
    Map<String, Object> map = new HashMap<>();
    map.put("system", new SystemInfo());
    map.put("company", new CompanyInfo(session));
    map.put("lending", new LendingLabelSource(session, targetId));
    return map;
  }
  
}
