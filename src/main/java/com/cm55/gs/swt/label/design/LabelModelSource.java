/*
 * Base for builders that turn a target id and optional extra data into a model object, using the
 * Session given at construction.
 */
package com.cm55.gs.swt.label.design;

import com.cm55.gs.orm.Session;

/**
 * 帳票モデルを生成するためのクラス
 *
 */
public abstract class LabelModelSource {

  protected Session session;
  public LabelModelSource(Session session) {
    this.session = session;
  }

  /**
   * モデリングを実行する
   *
   * @param targetId ターゲットid (商品ID/顧客ID)
   * @param extraData 追加データ
   * @return モデル
   */
  public abstract Object buildModel(Long targetId, Object extraData);



}
