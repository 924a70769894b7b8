/*
 * Goods counterpart of TradeClipFrame: a single frame, held by holder, with a GoodsClipPanel whose
 * queryRecords turns the selected clip ids into Goods records from the session's goods store.
 * loadGoods queries without going through getInstance, and queryIds2 maps the loaded goods to
 * their f_id values.
 */
package com.cm55.gs.swt.clip;

import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.Icons;
import com.cm55.gs.swt.dialog2.WindowFrame;
import com.cm55.util.ArrayUtil;
import com.cm55.util.Converter;
import com.cm55.util.ProgressInfo;

public class GoodsClipboard extends RecordClipFrame<Goods, GoodsClipPanel> {

  /**
   * コンストラクタ
   */
  private GoodsClipboard() {
    super("商品クリップ", Icons.goodsIcon, new GoodsClipPanel());
  }

  @Override
  public Goods[] queryRecords(Session session) {
    Long[] ids = requireSelection();
    // An empty clip or empty selection has already shown a dialog, so an empty array is returned.
    if (ids == null) return new Goods[0];
    Goods.GoodsStore store = (Goods.GoodsStore) session.getRelated(Goods.class);
    return ArrayUtil.dropNulls(store.getRecords((ProgressInfo) null, ids));
  }


  static WindowFrame.FrameHolder<GoodsClipboard> holder = new WindowFrame.FrameHolder<GoodsClipboard>() {
    @Override
    protected GoodsClipboard createFrame() { return new GoodsClipboard(); }
  };

  public static GoodsClipboard getInstance() {
    return holder.showFrame();
  }

  public static Goods[] loadGoods(Session session) {
    return holder.ensureFrame().queryRecords(session);
  }

  public static Long[] queryIds2(Session session) {
    return new Converter<Goods, Long>(Long.class) {
      @Override public Long convert(Goods goods) { return goods.f_id; }
    }.toTypedArray(loadGoods(session));
  }

}
