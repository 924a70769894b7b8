/*
 * Loads a buying price and buying quantity for each row on top of the common goods-load handling.
 * getTypeName requires both columns in the template. Each PriceQuantityRow reads the price as a
 * trimmed double and the quantity as an integer. If either is null the row becomes INHIBITED;
 * otherwise both are wrapped as GsPrice and GsQuantity. collectErrors adds a message when they are
 * missing.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

public class PriceQuantityImport extends GoodsLoadSheetBase<PriceQuantityImport.PriceQuantityRow> {

  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(PriceQuantityImport.class);

  @Override
  public String getTypeName() {
    // 基本のチェック
    String error = super.getTypeName();
    if (error != null) return error;
    
    // 列ある
    if (template.lacksFunc(GoodsColumnFunc.BuyingPrice.class)
          || template.lacksFunc(GoodsColumnFunc.BuyingQuantity.class)) {
      return "仕入価格及び仕入数量の指定が必要です";
    }
    return null;
  }
  
  @Override
  public PriceQuantityRow[] createRows(int count) {
    return new PriceQuantityRow[count];
  }
  
  @Override
  public PriceQuantityRow createRow(int cols) {
    return new PriceQuantityRow(this, cols);
  }

  public static class PriceQuantityRow extends GoodsLoadRowBase<GoodsLoadSheetBase<?>> {

    public PriceQuantityRow(GoodsLoadSheetBase<?> model, int cols) {
      super(model, cols);
    }
    
    private GsPrice price;
    private GsQuantity quantity;

    /**
     * 仕入価格および仕入数量を手に入れる。
     */
    @Override
    protected void prepareCodes() {
      // The base runs first, so the INHIBITED set below overrides whatever state it chose.
      super.prepareCodes();
      
      Double priceValue = getDoubleTrimmedByClass(GoodsColumnFunc.BuyingPrice.class);
      Integer quantityValue = getIntegerByClass(GoodsColumnFunc.BuyingQuantity.class);
      // Both values are needed together. For example, a price of 120 with a null quantity sets
      // neither field and inhibits the row.
      if (priceValue == null || quantityValue == null) {
        state = LoadState.INHIBITED;
      } else {
        price         = new GsPrice(priceValue);
        quantity      = new GsQuantity(quantityValue);
      }
    }
    
    /**
     * すべてのチェックを行い、エラーがあればそのエラーメッセージの集合を返す。
     */
    @Override
    public List<String> collectErrors(GoodsRegistrar.WriteContext context) {
      List<String> list = super.collectErrors(context);
      // The fields stay null when prepareCodes found either value null, so those rows get this
      // message in addition to the base errors.
      if (this.price == null || this.quantity == null) {
        list.add("※仕入価格あるいは仕入数量が取得できません。");
      }
      return list;
    }
    
    /**
     * Returns null for rows whose price or quantity could not be read.
     */
    public GsPrice getPrice() {
      return price;
    }
    
    public GsQuantity getQuantity() {
      return quantity;
    }
  }
}
