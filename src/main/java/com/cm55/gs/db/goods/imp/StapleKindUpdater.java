/*
 * Sets the staple-kind id on the goods record of every import row, inside one entity-cache
 * transaction. Call setStapleKind before run; with no call, or with a null Staple, the id stays
 * null and run writes null into each goods. run goes over all rows rather than only the selected
 * ones, and it does not use progRoot.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.Staple;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;
import com.cm55.util.ProgressInfo;

/**
 * 一括登録商品の「定番区分」を設定する。
 */
public class StapleKindUpdater extends GoodsUpdateBase {
  
  private static final Logger log = LoggerFactory.getLogger(StapleKindUpdater.class);

  private Long stapleKindId;
  
  public StapleKindUpdater(GoodsImportSheet model, GoodsImportSheet.GoodsImportRow[] rows) {
    super(model, rows);
  }
    
  public void setStapleKind(Staple stapleKind) {
    // Only the id is kept, and a null Staple maps to a null id.
    this.stapleKindId = stapleKind == null ? null : stapleKind.f_id;
  }
  
  @Override
  public void run(ProgressInfo progRoot) {
    Session session = model.getSession();   
    Transaction savept = session.setSavePoint();
    try {
      for (GoodsImportSheet.GoodsImportRow row:rows) {
        Long goodsId = row.getGoodsId();
        assert goodsId != null;
        Goods goods = (Goods) session.getById(goodsId);
        // Goods whose staple id already matches are skipped, so unchanged records are not written.
        if (ObjectUtil.equals(goods.gds_staple_id, stapleKindId)) continue;
        goods.gds_staple_id = stapleKindId;
        goods.write(null);
      }
      // Rows are marked done only after every write has finished without throwing, and before the
      // commit.
      for (GoodsImportSheet.GoodsImportRow row:rows) row.setDone();
      savept.commit();
    } finally {
      // Runs both after the commit and when an exception skips it.
      savept.rollback();
    }
  }
}
