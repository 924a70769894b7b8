/*
 * Loads bargain prices onto existing goods identified by their codes. getTypeName adds two
 * template checks: a bargain price column is required, and only as many day-price columns as the
 * configured specialDays may be used. Each row, after the base code matching, reads the bargain
 * price, flyer number and one integer per day-price column. A row with no bargain price is made
 * INHIBITED and reports an extra error.
 */
package com.cm55.gs.db.goods.imp;

import static com.cm55.gs.db.goods.imp.GoodsColumnFunc.SPECIAL_PRICE_FUNCS;

import com.cm55.gs.db.goods.imp.GoodsColumnFunc.BargainPrice;
import com.cm55.gs.db.goods.imp.GoodsColumnFunc.FlyerNumber;
import com.cm55.gs.db.goods.imp.GoodsRegistrar.WriteContext;
import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

/**
 * 特売商品読込シート。
 */
public class SpecialPriceSheet extends GoodsLoadSheetBase<SpecialPriceSheet.SpecialPriceRow> {

  private static final Logger log = LoggerFactory.getLogger(SpecialPriceSheet.class);

  /**
   * Number of leading SPECIAL_PRICE_FUNCS entries the template may use.
   */
  private int specialDays;

  public SpecialPriceSheet(int specialDays) {
    this.specialDays = specialDays;
  }

  @Override
  public String getTypeName() {
    String word = super.getTypeName();
    if (word != null) return word;

    if (template.lacksFunc(BargainPrice.class)) return "特売商品価格の指定が必要です";

    // Any configured day-price column at index specialDays or above is rejected. Example: with
    // specialDays 2, a template using the column at index 2 gets the error message.
    for (int i = 0; i < SPECIAL_PRICE_FUNCS.length; i++) {
      if (!template.hasFunc(SPECIAL_PRICE_FUNCS[i])) continue;
      if (i >= specialDays) return "あらかじめ日替・時間限定日時を指定してください";
    }

    return null;
  }

  @Override
  public SpecialPriceRow[] createRows(int n) {
    return new SpecialPriceRow[n];
  }

  @Override
  public SpecialPriceRow createRow(int rowno) {
    return new SpecialPriceRow(this, rowno);
  }

  /**
   * 特売商品読込シートの各行。
   */
  public static class SpecialPriceRow extends GoodsLoadRowBase<GoodsLoadSheetBase<?>> {

    private Integer bargainPrice;
    private String flyerNumber;
    private Integer[] dayPrices;

    public SpecialPriceRow(GoodsLoadSheetBase<?> dataModel, int rowno) {
      super(dataModel, rowno);
    }

    @Override
    protected void prepareCodes() {
      // Code matching runs first, so the price checks below can still turn an ENABLED row into
      // INHIBITED.
      super.prepareCodes();

      dataModel.getTemplate();

      // A null result inhibits the row and leaves bargainPrice null, which collectErrors reports.
      Integer abPrice = getIntegerByClass(BargainPrice.class);
      if (abPrice == null) {
        state = LoadState.INHIBITED;
      } else {
        this.bargainPrice = abPrice;
      }
      this.flyerNumber = getStringValueByClass(FlyerNumber.class);

      // 特売催事日時の整数を取得
      dayPrices = new Integer[SPECIAL_PRICE_FUNCS.length];
      for (int i = 0; i < SPECIAL_PRICE_FUNCS.length; i++) {
        dayPrices[i] = getIntegerByClass(SPECIAL_PRICE_FUNCS[i]);
      }
    }

    @Override
    public List<String> collectErrors(WriteContext writeContext) {
      // Appends to the resolver's registration messages the error for a missing bargain price.
      List<String> messages = super.collectErrors(writeContext);
      if (bargainPrice == null) {
        messages.add("※特売価格が取得できません");
      }
      return messages;
    }

    public Integer getBargainPrice() {
      return bargainPrice;
    }

    public String getFlyerNumber() {
      return flyerNumber;
    }

    public int getDayCount() {
      return dayPrices.length;
    }

    /**
     * Valid indexes are 0 to getDayCount() - 1, and only after prepareCodes has filled the array.
     */
    public Integer getDayPrice(int i) {
      return dayPrices[i];
    }
  }
}
