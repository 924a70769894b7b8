/*
 * Loads sheet rows that carry an order price and an order quantity for each goods. getTypeName
 * rejects a template that lacks either column. Each OrderPriceRow parses both values in
 * prepareCodes and marks itself INHIBITED when either is missing, and collectErrors then adds a
 * warning for it. The parsed values are exposed as GsPrice and GsQuantity.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.value.GsPrice;
import com.cm55.gs.db.value.GsQuantity;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

/**
 * 発注価格・発注数量のアップデータ。
 */
public class OrderPriceUpdater extends GoodsLoadSheetBase<OrderPriceUpdater.OrderPriceRow> {

  private static final Logger log = LoggerFactory.getLogger(OrderPriceUpdater.class);
  
  // 継承したメソッドに最低限の制約を課す。
  @Override
  public String getTypeName() {
    
    // The base check runs first: a non-null result from super is an error message and is returned
    // as is, and null means the template passed.
    String error = super.getTypeName();
    if (error != null) return error;
    
    boolean hasPrice = template.hasFunc(GoodsColumnFunc.OrderPrice.class);
    boolean hasQuantity = template.hasFunc(GoodsColumnFunc.OrderQuantity.class);
    // Both columns must be present; either one alone still gets the error message.
    if (hasPrice && hasQuantity) return null;
    return "発注価格及び発注数量の指定が必要です";
    
  }
  
  @Override
  public OrderPriceRow[] createRows(int rowCount) {
    // Returns an array of nulls of the requested length; each entry is filled separately through
    // createRow.
    return new OrderPriceRow[rowCount];
  }
  
  @Override
  public OrderPriceRow createRow(int colCount) {
    return new OrderPriceRow(this, colCount);
  }
  
  public static class OrderPriceRow extends GoodsLoadSheetBase.GoodsLoadRowBase<GoodsLoadSheetBase<?>> {
    
    private GsPrice price;
    
    private GsQuantity quantity;
    
    public OrderPriceRow(GoodsLoadSheetBase<?> model, int colCount) {
      super(model, colCount);
    }
    
    @Override
    protected void prepareCodes() {
      super.prepareCodes();
      
      // The base codes are prepared first; a cell that is blank or cannot be read yields null
      // here.
      Double price = getDoubleByClass(GoodsColumnFunc.OrderPrice.class);
      Integer quantity = getIntegerByClass(GoodsColumnFunc.OrderQuantity.class);
      if (price == null || quantity == null) {
        // Returning early leaves price and quantity unset, and collectErrors reports that later.
        state = LoadState.INHIBITED;
        return;
      }
      
      this.price = new GsPrice(price);
      this.quantity = new GsQuantity(quantity);
      
    }
    
    @Override
    public List<String> collectErrors(GoodsRegistrar.WriteContext goodsUpdater) {
      List<String> warnings = super.collectErrors(goodsUpdater);
      // The warning is appended to the list built by the base class, so earlier warnings are kept.
      if (price == null || quantity == null) warnings.add("※発注価格あるいは発注数量が取得できません。");
      return warnings;
    }
    
    /**
     * 発注価格を取得
     * @return 発注価格。無いときはnull
     */
    public GsPrice getPrice() {
      return price;
    }

    /**
     * 発注数量を取得
     * @return 発注数量
     */
    public GsQuantity getQuantity() {
      return quantity;
    }
    
  }

}
