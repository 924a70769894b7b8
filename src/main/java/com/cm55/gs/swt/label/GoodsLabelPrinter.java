/*
 * Prints labels for goods master records, filling in each label's code, unit price, quantity and
 * amount from a GoodsLabelInfo. For the design path, the constructor installs a model source whose
 * GoodsLabelBean wraps the info passed as the model's extra object and exposes its non-PLU code,
 * price and quantity. For the plain-printer path, printLabel lays out one 33 mm label with the
 * base class's drawing helpers. GoodsLabelInfo is an inner class, so it reads the outer session
 * and janCoder.
 */
package com.cm55.gs.swt.label;

import com.cm55.gs.db.config.InstoreJan;
import com.cm55.gs.db.goods.Goods;
import com.cm55.gs.db.goods.PriceKind;
import com.cm55.gs.db.goods.PriceSlot;
import com.cm55.gs.db.label.GoodsLabelSource;
import com.cm55.gs.db.label.LabelOutput;
import com.cm55.gs.db.value.GsMoney;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.gs.db.value.Price;
import com.cm55.gs.orm.Session;
import com.cm55.gs.swt.label.design.GoodsLabelModelSource;
import com.cm55.util.EDate;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

/**
 * 商品マスターのラベルを印刷するクラス
 */
public class GoodsLabelPrinter extends LabelPrinter<GoodsLabelPrinter.GoodsLabelInfo> {

  private static final Logger log = LoggerFactory.getLogger(GoodsLabelPrinter.class);

  public GoodsLabelPrinter(Session session) {
    super(session, LabelOutput.Goods.class);

    beanSource = new GoodsLabelModelSource(session) {
      @Override
      protected GoodsLabelSource createGoodsLabel(Session session, Long id, Object extra) {
        if (log.isTraceEnabled()) log.trace("getGoodsLabelBean");
        // The extra argument is the GoodsLabelInfo that printMulti passes to buildModel, so the
        // bean can read its price and quantity.
        return new GoodsLabelBean(session, id, extra);
      }
    };

    // Used by GoodsLabelInfo.getNonpluCode to build the code from the goods code and the amount.
    janCoder = InstoreJan.load(session).getNonpluHeadAccessor();
  }
  private class GoodsLabelBean extends GoodsLabelSource {
    GoodsLabelInfo info;

    private GoodsLabelBean(Session session, Long goodsId, Object info) {
      super(session, goodsId, info);
      this.info = (GoodsLabelInfo)info;
    }

    @Override
    public String getNonpluCode() {
      if (log.isTraceEnabled()) log.trace("getNonpluCode " + info);
      String s = info.getNonpluCode();
      // A null code becomes an empty string before it reaches the design.
      if (s == null) s = "";
      return s;
    }

    @Override
    public String getNonpluPriceStr() {
      if (log.isTraceEnabled()) log.trace("getNonpluPriceStr " + info);
      return info.getPriceStr();
    }

    @Override
    public String getNonpluQuantityStr() {
      if (log.isTraceEnabled()) log.trace("getNonpluQuantityStr " + info);
      return info.getQuantityStr();
    }
  }

  private InstoreJan.NonpluHead janCoder;

  protected String getTitle() {
    return "商品";
  }

  @Override
  public GoodsLabelInfo findInfo(Long id) {
    return new GoodsLabelInfo(id);
  }

  public class GoodsLabelInfo extends LabelInfo {

    /** 単価*/
    private Price unitPrice;

    /** 数量。未設定ならnull*/
    private GsQuantity quantity;

    /** 金額。単価×数量*/
    private GsMoney price;

    public String toString() {
      return "unitPrice:" + unitPrice + ", quantity:" + quantity + ", price:" + price + ", numCopies:" + numCopies;
    }

    /**
     * Loads today's selling price for the goods. A price whose total is zero or negative is
     * treated as no price and stored as null. The label's amount starts as the selling price.
     */
    public GoodsLabelInfo(Long goodsId) {
      super(goodsId);
      this.numCopies = 1;

      // 現在価格をセット
      PriceSlot.PriceSlotDao priceStore = (PriceSlot.PriceSlotDao)session.getRelated(PriceSlot.class);
      unitPrice = priceStore.valueOfKind(getGoods(), PriceKind.Selling, new EDate());
      if (unitPrice!=null) if (unitPrice.getTotal().isNotPositive()) unitPrice = null;
      if (unitPrice != null) price = unitPrice.getTotal().toMoney();
    }

    /**
     * 商品マスターを得る
     */
    public Goods getGoods() {
      return (Goods)session.getById(recordId);
    }

    public void setCopies(int copies) {
      this.numCopies = copies;
    }

    public int getGoodsCode() {
      return getGoods().gds_code;
    }

    public String getGoodsName() {
      return getGoods().getFullName();
    }

    public String getCodeQuantityText() {
      if (quantity == null) return "" + getGoods().gds_code;
      // With a quantity set, this also reads unitPrice, so it needs a positive price from the
      // constructor. The result is code, quantity and "@ unit price".
      return "" + getGoods().gds_code + " " + quantity + " @ " + unitPrice.getTotal();
    }

    public String getNonpluCode() {
      // Needs price to be set first, through setQuantity or setPrice. It builds the in-store code
      // from the goods code and the amount in whole units.
      if (price == null) return null;
      return janCoder.codePriceToJan(getGoods().gds_code, price.toInteger());
    }

    public Price getUnitPrice() {
      return unitPrice;
    }

    public GsQuantity getQuantity() {
      return quantity;
    }

    public String getQuantityStr() {
      if (quantity == null) return "";
      return quantity.toString();
    }

    public String getPriceStr() {
      if (price == null) return "";
      return price.toString();
    }

    public void setQuantity(GsQuantity quantity) {
      this.quantity = quantity;
      // The amount is recomputed from the current unit price, so a null unitPrice makes this fail.
      this.price = calcPrice(quantity);
    }

    public GsMoney calcPrice(GsQuantity quantity) {
      return unitPrice.getTotal().multiply(quantity.getNumber()).toMoney();
    }

    public void setPrice(GsMoney price) {
      this.price = price;
    }

    /**
     * The four lines of the goods label table: name, code with selling price, label price and the
     * label's code. A goods without a price, or with no NON-PLU code set up, shows an empty code.
     */
    @Override
    public String[] getExtraLines() {
      String unit = unitPrice == null ? "" : unitPrice.getTotal().toString();
      if (price == null) return new String[] { getGoodsName(), getGoodsCode() + "-" + unit, "", "" };
      return new String[] { getGoodsName(), getGoodsCode() + "-" + unit, getPriceStr(), java.util.Objects.toString(getNonpluCode(), "") };
    }
  }

  /**
   * ラベル1枚を描画する。
   */
  protected void printLabel(GoodsLabelInfo info) {
    // Lays out five rows from the top in millimetres: name (0–4.4), code and quantity (4.5–7.2),
    // tax-included price (7.5–11.0), barcode (11.0–19.5), then the barcode caption at 20. Text
    // that does not fit a row's height is dropped.
    float labelWidthMm = 33.0f;

    setFont(fontNameMincho, 2.0f);
    drawWrappedText(info.getGoodsName(), 0, 0, labelWidthMm, 4.4f);

    String infoLine = info.getCodeQuantityText();

    setFont(fontNameGothic, 2.5f);
    drawWrappedText(infoLine, 0, 4.5f, labelWidthMm, 2.7f);

    setFont(fontNameGothic, 3.3f);
    drawWrappedText("税込 " + info.getPriceStr(), 0, 7.5f, labelWidthMm, 3.5f);

    infoLine = drawBarcode(info.getNonpluCode(), 0, 11.0f, labelWidthMm, 8.5f);
    // The string returned by drawBarcode becomes the caption. A null return prints a note that the
    // JAN code is invalid.
    if (infoLine==null) infoLine = "JANコード不正";

    setFont(fontNameGothic, 2.4f);
    drawWrappedText(infoLine, 0, 20, labelWidthMm, 2.5f);
  }
}
