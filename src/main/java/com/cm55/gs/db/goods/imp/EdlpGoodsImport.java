/*
 * Loads a bargain price for each row on top of the common goods-load handling. getTypeName adds to
 * the base check the need for an EDLP1 column in the template. Each BargainPriceRow first runs the
 * base preparation, then reads BargainPrice as an integer. It marks the row INHIBITED when that
 * value is null and otherwise keeps it as GsMoney.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.gs.db.value.GsMoney;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

public class EdlpGoodsImport extends GoodsLoadSheetBase<EdlpGoodsImport.BargainPriceRow> {

  @SuppressWarnings("unused")
  private static final Logger log = LoggerFactory.getLogger(EdlpGoodsImport.class);

  @Override
  public String getTypeName() {
    // 基本のチェック
    String error = super.getTypeName();
    // Base template errors take precedence over the EDLP check.
    if (error != null) return error;
    
    // EDLP列があるか？
    if (!template.hasFunc(GoodsColumnFunc.EDLP1.class)) {
      return "少なくとも一つのEDLP列が必要です";
    }
    return null;
  }
  
  @Override
  public BargainPriceRow[] createRows(int count) {
    return new BargainPriceRow[count];
  }
  
  @Override
  public BargainPriceRow createRow(int cols) {
    return new BargainPriceRow(this, cols);
  }

  public static class BargainPriceRow extends GoodsLoadRowBase<GoodsLoadSheetBase<?>> {

    public BargainPriceRow(GoodsLoadSheetBase<?> model, int cols) {
      super(model, cols);
    }
    
    private GsMoney price;

    /**
     * 価格の設定を手に入れる。
     */
    @Override
    protected void prepareCodes() {
      // The base runs first and sets state, so this override can only turn it into INHIBITED.
      super.prepareCodes();
      
      Integer bargainPriceValue = getIntegerByClass(GoodsColumnFunc.BargainPrice.class);
      if (bargainPriceValue == null) {
        state = LoadState.INHIBITED;
      } else {
        price = new GsMoney(bargainPriceValue);
      }
    }
    
    /**
     * すべてのチェックを行い、エラーがあればそのエラーメッセージの集合を返す。
     */
    @Override
    public List<String> collectErrors(GoodsRegistrar.WriteContext context) {
      // The base error list is returned unchanged.
      return super.collectErrors(context);
    }
  }
}
