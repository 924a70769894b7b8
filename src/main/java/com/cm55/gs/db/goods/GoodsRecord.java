/*
 * Maps one row of the goods image table, holding a goods ID and its image bytes, and supplies the
 * store that reads, checks, saves and deletes those rows by goods ID. Every query filters on
 * goi_goods_id built from the given ID. saveImage runs the lookup and the following write or
 * delete inside one transaction, so an image is added, replaced or removed for one goods. getGoods
 * follows the ID back to the goods record through the session's goods store.
 */
package com.cm55.gs.db.goods;

import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.TableMapping;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.Transaction;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 商品画像
 */
@Table2(tableName="gs_goods_image", entityType=GoodsRecord.GoodsImageDao.class, sequence = "goi", schema = "商品の画像を保存するテーブル")
public class GoodsRecord extends Record {
  private static final Logger log = LoggerFactory.getLogger(GoodsRecord.class);
  
  /** 対象とする商品のID */
  @Column(references = Goods.class, required=true, description= "対象とする商品のID")
  public Long goi_goods_id;
  
  /** イメージデータ */
  @Column(description= "イメージデータ")
  public byte[] goi_image_data;

  /**
   * Resolves the referenced goods through the store registered for Goods in this record's session,
   * so goi_goods_id must already be set.
   */
  public Goods getGoods() {
    Goods.GoodsStore store = (Goods.GoodsStore) getSession().getStore(Goods.class);
    return store.getRecord(goi_goods_id);
  }
  
  public static class GoodsImageDao extends Store<GoodsRecord> {

    public GoodsImageDao(Session session, TableMapping mapping) {
      super(session, mapping);
    }

    /**
     * 商品画像を読み取る
     * @param goodsId 商品ID
     * @return 指定商品の画像
     */
    public GoodsRecord findByGoodsId(Long goodsId) {
      if (log.isTraceEnabled()) log.trace("findByGoodsId "+goodsId);
      // Fetches every row whose goods ID matches. At most one row per goods is expected, and the
      // assertion below checks this only when assertions are enabled.
      GoodsRecord recs[] = getWhere(null, "goi_goods_id="+goodsId);
      if (recs.length == 0) return null;
      assert recs.length == 1;
      if (log.isTraceEnabled()) log.trace("  ... found");
      return recs[0];
    }
        
    /**
     * 画像データがあるかどうかのみ取得
     */
    public boolean hasImage(Long goodsId) {
      // 以下のSQLで1ないし0が返されたら画像有り、無しとするもの
      Integer count = ((Number) session.queryOne("select count(*) from gs_goods_image where goi_goods_id="+goodsId)).intValue();
      // Any positive row count means the goods has an image.
      if (count>0) return true; else return false;
    }
    
    /**
     * 商品画像を保存する。
     * <br>bytesがnull以外の場合保存する。
     * <br>null場合、その商品IDを持つレコードがあるならばそれを削除する。
     * @param goods_id 商品ID
     * @param bytes 商品画像バイト列
     */
    public void saveImage(Long goods_id, byte[] bytes) {
      
      Transaction savePt = session.setSavePoint();
      try {
      
        GoodsRecord rec = findByGoodsId(goods_id);
        
        // Non-null bytes add or replace the image, reusing the existing row so each goods keeps a
        // single row. Null bytes remove the row if one exists and otherwise do nothing.
        if (bytes != null){
          if (rec == null) {
            rec = newRecord();
            rec.goi_goods_id = goods_id;
          }
          rec.goi_image_data = bytes;
          rec.write(null);
        } else {
          if (rec != null) {
            rec.delete(null);
          }
        }
        // Reached only when no step threw, so a failed write or delete is never committed.
        savePt.commit();
        
      } finally {
        savePt.rollback();
      }
      
    }
    
    /**
     * 指定商品IDのレコードを削除する
     * @param sender senderオブジェクト
     * @param goodsId 商品ID
     */
    public void deleteByGoodsId(Object sender, Long goodsId) {
      // Deletes every matching row, not just the first, so no image row for the goods remains.
      for (GoodsRecord rec: getWhere(null, "goi_goods_id="+goodsId)) {
        rec.delete(null);
      }
    }
  }

}
