/*
 * Sheet model for imported goods rows that carry a stock quantity and a location number. A
 * template without an inventory column is reported through getTypeName, and rows whose inventory
 * cannot be read are set to INHIBITED while their codes are prepared. When a row holds no
 * location, getLocation falls back to 0 or 1 according to the model's zero-based flag. getSubtitle
 * warns when that fallback is 1 and the template has no location column.
 */
package com.cm55.gs.db.goods.imp;

import com.cm55.util.Logger;
import com.cm55.util.LoggerFactory;

import java.util.List;

/**
 * 取り込んだ商品シートに対応する商品シートモデル
 *
 *
 */
public class GoodsImportModel extends GoodsLoadSheetBase<GoodsImportModel.GoodsRow> {

  private static final Logger logger = LoggerFactory.getLogger(GoodsImportModel.class);

  private boolean zeroBasedLocation;

  /**
   * ロケーション番号が０開始かどうかを設定する。
   * これは必要な情報だが、ロケーション列が指定されていない場合は
   * デフォルト値として使用される
   */
  public void setZeroBasedLocation(boolean zeroBasedLocation) {
    this.zeroBasedLocation = zeroBasedLocation;
  }

  @Override
  public String getTypeName() {
    String error = super.getTypeName();
    // The superclass's message, if any, takes precedence; only after it does the inventory column
    // become required.
    if (error != null) return error;
    if (template.lacksFunc(GoodsColumnFunc.Inventory.class)) {
      return "在庫数量の指定が必要です";
    }
    return null;
  }

  @Override
  public String getSubtitle() {
    // No warning is given when the fallback location is 0.
    if (!zeroBasedLocation && template.lacksFunc(GoodsColumnFunc.Location.class)) {
      return "ロケ番号が指定されていません。すべて１とみなされます。";
    }
    return null;
  }

  @Override
  public GoodsRow[] createRows(int size) {
    return new GoodsRow[size];
  }

  @Override
  public GoodsRow createRow(int columns) {
    return new GoodsRow(this, columns);
  }

  /**
   *
   * 取込データの行に対応する商品シートの行
   *
   */
  public static class GoodsRow extends GoodsLoadSheetBase.GoodsLoadRowBase<GoodsImportModel> {

    /** ロケーションコード */
    private Integer location;

    /** 在庫数 */
    private Double inventory;

    public GoodsRow(GoodsImportModel model, int columns) {
      super(model, columns);

    }

    @Override
    protected void prepareCodes() {
      super.prepareCodes();

      dataModel.getTemplate();

      Double locationValue = getDoubleByClass(GoodsColumnFunc.Location.class);
      location = locationValue == null ? null : locationValue.intValue();

      inventory = getDoubleByClass(GoodsColumnFunc.Inventory.class);
      // After marking the row INHIBITED the method stops; the missing inventory is also reported
      // by collectErrors.
      if (inventory == null) {
        state = GoodsLoadSheetBase.LoadState.INHIBITED;
        return;
      }

    }

    @Override
    public List<String> collectErrors(GoodsRegistrar.WriteContext param) {
      List<String> list = super.collectErrors(param);
      /**
       * ロケーション番号が取得できなければ
       */
      if (location == null) {
        list.add("※ロケ番号が取得できません");
      }
      /**
       * 在庫数量が取得できなければ
       */
      if (inventory == null) {
        list.add("※在庫数量が取得できません");
      }
      return list;
    }

    /**
     * 取り込むべきロケーション番号を取得する。
     * ロケーション番号が指定されていなければ、dataModel自体のゼロベースフラグを参照する
     * @return 整数
     */
    public int getLocation() {
      // Example: with no location and zeroBasedLocation false, 1 is returned.
      if (location == null) {
        if (dataModel.zeroBasedLocation) return 0;
        else return 1;
      }
      return location;
    }

    /**
     * 在庫数量を取得する
     */
    public Double getInventory() {
      return inventory;
    }

  }

}
