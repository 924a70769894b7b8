/*
 * Detects goods whose chosen maker disagrees with the maker derived from their barcode, and can
 * overwrite the chosen maker. findMistakes reads the id, maker id and JAN code of every goods with
 * a positive code. It asks GsMakerBarcodes for the maker of that code without its first character,
 * and keeps each pair that differs as a MakerMismatch. The result is sorted by barcode, stored in
 * mistakes and returned. fixMakers writes realMakerId into the goods of the mismatches passed in.
 */
package com.cm55.gs.bl.goodslist;

import com.cm55.gs.db.br.Group2;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.maker.GsMakerBarcodes;
import com.cm55.gs.db.maker.Maker;
import com.cm55.gs.orm.QueryResult;
import com.cm55.gs.orm.Session;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;
import com.cm55.util.ObjectUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class MakerBarcodeChecker {

  private static class Barcode implements Comparable<Barcode> {

    protected String barcode;

    private Barcode(String barcode) {
      this.barcode = barcode;
    }
    
    public String getBarcode() {
      return barcode;
    }

    /**
     * バーコード長→昇順、バーコード→昇順の順序が得られる。
     */
    public int compareTo(Barcode that) {
      int thisLen = barcode.length();
      int thatLen = that.barcode.length();
      if (thisLen != thatLen) {
        // For example, "49" sorts before "123" because length 2 is less than 3; equal lengths fall
        // back to string order.
        return thisLen - thatLen;
      }
      return barcode.compareTo(that.barcode);
    }
    
  }

  private static final Logger logger = LoggerFactory.getLogger(MakerBarcodeChecker.class);

  protected Session session;
  protected Goods.GoodsStore goodsStore;
  protected Maker.MakerStore makerStore;
  protected Group2.GroupStore brandStore;

  protected MakerMismatch[] mistakes;

  public MakerBarcodeChecker(Session session) {
    this.session = session;
    goodsStore = session.getRelated(Goods.class);
    makerStore = session.getRelated(Maker.class);
    brandStore = session.getRelated(Group2.class);
  }

  public void check() {
    if (logger.isTraceEnabled()) {
      logger.trace("check");
    }

    // The result is kept in the mistakes field, so check only refreshes it.
    findMistakes();

  }

  public MakerMismatch[] findMistakes() {

    if (logger.isTraceEnabled()) {
      logger.trace("checkMaker");
    }
    
    // 商品の中で、メーカーの選択が間違っているものを検出する
    // 商品のメーカーＩＤとバーコードのメーカーＩＤが異なれば、間違っていると判断する
    
    // Operatorを取得
    GsMakerBarcodes operator = GsMakerBarcodes.load(session);
    
    if (logger.isTraceEnabled()) {
      logger.trace("operator ... ");
      logger.trace(operator.toString());
    }

    ArrayList<MakerMismatch> mistakenList = new ArrayList();

    Goods.GoodsStore store = session.getRelated(Goods.class);

    QueryResult qr = session.queryResult("select f_id,gds_maker_id,gds_jan_code " + "from gs_goods " + "where gds_jan_code > 0");
    try {
      while (qr.next()) {
        Long goods_id = qr.getObject(0);
        Long selected_maker_id = qr.getObject(1);
        // The code is read as a long, turned into text, and its first character removed before
        // lookup.
        String barcode = qr.getLong(2) + "";
        barcode = barcode.substring(1); // 先頭を抜いたバーコード

        // 実際のメーカーを得ることができないか
        Long real_maker_id = operator.findMakerId(barcode);
        
        // 等しければパス
        if (ObjectUtil.equals(selected_maker_id, real_maker_id)) continue;

        // 異なっている場合の商品・間違ったＩＤ・正しいＩＤ
        mistakenList.add(new MakerMismatch(barcode, goods_id, selected_maker_id, real_maker_id));
      }
    } finally {
      qr.close();
    }
    
    mistakes = mistakenList.toArray(new MakerMismatch[0]);
    // Sorting uses Barcode.compareTo, which puts the shortest barcodes first and then orders by
    // text.
    Arrays.sort(mistakes);
    return mistakes;
  }

  /**
   * 商品ＩＤとメーカーＩＤの組。
   */
  public class MakerMismatch extends Barcode{
    
    /** 商品ＩＤ。 */
    public final Long goodsId;

    /** 間違って選択されたメーカＩＤ。 */
    public final Long selectedMakerId;
    
    /** バーコードから算出された正しいメーカーＩＤ。 */
    public final Long realMakerId;

    private MakerMismatch(String barcode, Long goodsId, Long selectedMakerId, Long realMakerId) {
      super(barcode);
      this.goodsId = goodsId;
      this.selectedMakerId = selectedMakerId;
      this.realMakerId = realMakerId;
    }
    @Override
    public String toString() {
      // The goods is looked up again on each call.
      return barcode+", "+ goodsStore.findById(goodsId).getFullName();
    }
    public Goods getGoods(){
      return goodsStore.findById(goodsId);
    }
    public Maker getSelectedMaker() {
      return makerStore.findById(selectedMakerId);
    }
    public Maker getRealMaker() {
      return makerStore.findById(realMakerId);
    }
  }
  
  public void fixMakers(MakerMismatch[] mmArray) {
    for (MakerMismatch mm: mmArray) {
      // Each goods is reloaded by id and written with the derived maker id, one write per
      // mismatch.
      Goods goods = session.getById(mm.goodsId);
      goods.gds_maker_id = mm.realMakerId;
      goods.write(null);
    }
  }

}
