/*
 * Builds the goods label model as a map with system, company and goods entries; the goods entry is
 * created through an overridable hook.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.db.label.CompanyInfo;
import com.cm55.gs.db.label.GoodsLabelSource;
import com.cm55.gs.db.label.SystemInfo;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品モデルを生成するためのクラス
 *
 */
public class GoodsLabelModelSource extends LabelModelSource {
  static private final Logger log = LoggerFactory.getLogger(GoodsLabelModelSource.class);

  public GoodsLabelModelSource(Session session) {
    super(session);
  }

  @Override
  public Object buildModel(Long targetId, Object extraData) {
    // モデルを構築
    Map<String,Object> map = new HashMap<>();
    map.put("system", new SystemInfo());
    map.put("company", new CompanyInfo(session));
    map.put("goods", createGoodsLabel(session, targetId, extraData));
    return map;
  }

  /**
   * Protected so that a subclass can supply a different GoodsLabelSource; the id and extra data
   * are passed through unchanged.
   */
  protected GoodsLabelSource createGoodsLabel(Session session, Long targetId, Object extraData) {
    return new GoodsLabelSource(session, targetId, extraData);
  }
}
