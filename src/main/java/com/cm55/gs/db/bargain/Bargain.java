/*
 * Maps a bargain table row whose bargain data is kept as a byte blob. The blob is decoded into a
 * BargainData on each read and encoded again on write. copy duplicates a row into a newly stored
 * record.
 */
package com.cm55.gs.db.bargain;

import com.cm55.gs.db.util.MapCodec;
import com.cm55.gs.orm.Column;
import com.cm55.gs.orm.Record;
import com.cm55.gs.orm.Session;
import com.cm55.gs.orm.Store;
import com.cm55.gs.orm.Table2;
import com.cm55.gs.orm.TableMapping;
import com.cm55.util.ByteCodec;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 特売テーブル
 *
 * bgn_bargain_data({@link BargainData}からシリアライズした内容)を保持している.<br>
 * 実際の作業ではgetBargainData()を経由する.
 *
 *
 */
@Table2(
      tableName="gs_bargain",
      entityType=Bargain.BargainStore.class,
      uniqueKeys="0:bgn_valid",
      sequence="bgn"
)
public class Bargain extends Record {

  private static final Logger logger = LoggerFactory.getLogger(Bargain.class);

  /**
   * 有効か
   */
  @Column(desc="有効")
  public boolean bgn_valid = true;

  /**
   * 名前・タイトル
   */
  @Column(size=128, desc="タイトル")
  public String bgn_title = "";

  /**
   * ポイント倍率情報
   */
  @Column(desc="ポイント倍数情報")
  public int bgn_rewards_sale = 1;

  /**
   * 特売データ
   */
  @Column(desc="特売データ", lob=true)
  public byte[] bgn_bargain_data;

  /**
   * 特売データを取得する
   */
  public BargainData getBargainData() {
    // Each call decodes the stored bytes again, so changes to a returned object reach the row only
    // through setBargainData. A null decode result becomes an empty BargainData, and the owning
    // Bargain is attached either way.
    BargainData data = ByteCodec.deserialize(bgn_bargain_data);
    if (data == null) data = new BargainData();
    data.setBargain(this);
    return data;
  }

  /**
   * bargainDataをセットする
   * @param bargainData
   */
  public void setBargainData(BargainData bargainData) {
    bgn_bargain_data = MapCodec.serializeToBytes(bargainData);
  }

  /**
   * 自らを複写してDB保存する.周辺は複写しない。
   */
  public Bargain copy() {
    BargainStore bargainStore = (BargainStore)this.getStore();
    Bargain copy = bargainStore.newRecord();
    copy.bgn_valid = true;
    copy.bgn_title = this.bgn_title;
    copy.bgn_rewards_sale = this.bgn_rewards_sale;
    // The byte array is shared by reference, not cloned, and the copy is written at once, so it is
    // returned already stored.
    copy.bgn_bargain_data = this.bgn_bargain_data;
    copy.write(null);
    return copy;
  }

  public static class BargainStore extends Store<Bargain> {
    public BargainStore(Session session, TableMapping mapping) {
      super(session, mapping);
    }
  }

}
