/*
 * Stores an extra name of up to 40 characters for a goods record in the gs_goods_extra table. Its
 * store adds nothing to the generic Store behaviour.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

@Table2(tableName="gs_goods_extra", storeClass=GoodsExtra.GoodsExtraStore.class, comment="追加商品情報", abbr="goe")
public class GoodsExtra extends Record {

  private static final Logger logger = LoggerFactory.getLogger(GoodsExtra.class);

  public GoodsExtra() {
  }

  /**
   * Because this column references Goods, it holds the ID of the goods that the extra name belongs
   * to.
   */
  @Column(refClass=Goods.class, comment="追加対象商品ID")
  public Long goe_goods_id;

  @Column(comment="商品追加名", size=40)
  public String goe_name;

  public static class GoodsExtraStore extends Store<GoodsExtra> {

    public GoodsExtraStore(Session s, TableMapping metaData) {
      super(s, metaData);
    }

  }


}
