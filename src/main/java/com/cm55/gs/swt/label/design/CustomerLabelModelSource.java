/*
 * Builds the customer label model as a map holding system, company and customer entries, all
 * created anew on each call.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.CompanyInfo;
import com.cm55.gs.db.label.CustomerLabelSource;
import com.cm55.gs.db.label.SystemInfo;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 顧客モデルを生成するためのクラス
 *
 */
public class CustomerLabelModelSource extends LabelModelSource {
  static private final Logger log = LoggerFactory.getLogger(CustomerLabelModelSource.class);

  public CustomerLabelModelSource(Session session) {
    super(session);
  }

  @Override
  public Object buildModel(Long targetId, Object extraData) {
    // モデルを構築
    Map<String,Object> map = new HashMap<>();
    map.put("system", new SystemInfo());
    map.put("company", new CompanyInfo(session));
    // Unlike the goods source, extraData is not passed on; only the session and id reach
    // CustomerLabelSource.
    map.put("customer", new CustomerLabelSource(session,targetId));
    return map;
  }
}
